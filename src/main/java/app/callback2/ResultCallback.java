/*
 * Callback that reports an integer success code, or an error code with a message.
 */
package app.callback2;

public interface ResultCallback {
    void onSuccess(int resultCode);
    void onError(int errorCode, String errorMessage);
}
