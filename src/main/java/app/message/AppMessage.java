/*
 * Checked message type that passes its text straight to CrashLogException.
 */
package app.message;

import app.base.CrashLogException;

public class AppMessage extends CrashLogException {
    public AppMessage(String message) {
        super(message);
    }
}
