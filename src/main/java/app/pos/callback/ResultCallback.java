/*
 * Receives an operation's outcome: a success code, or an error code with a message.
 */
package app.pos.callback;

/**
 * Result callback.
 */
public interface ResultCallback {
    public void onSuccess(int retValue);
    public void onError(int retValue, String message);
}
