/*
 * Callback for exceptions from failed service discovery and failed writes.
 */
package f.o.a.ble;

public abstract class ErrorHandler {

    public abstract void onError(Exception e);
}
