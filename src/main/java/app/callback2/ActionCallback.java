/*
 * Callback with one notification that an action has finished, carrying no data.
 */
package app.callback2;

public interface ActionCallback {
    public void onDone();
}
