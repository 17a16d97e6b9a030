/*
 * Declares start, finish and error notifications, the error carrying an integer code and a string.
 */
package app.callback;

public interface LifecycleCallback {

    void onStart();

    void onFinish();

    void onError(int errorCode, String m);
}
