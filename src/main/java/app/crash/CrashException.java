/*
 * Exception whose message carries a crash report, so the report can be passed to the logger's
 * exception method.
 */
package app.crash;

import app.base.CrashLogException;

public class CrashException extends CrashLogException {
    public CrashException(String msg) {
        super(msg);
    }


}
