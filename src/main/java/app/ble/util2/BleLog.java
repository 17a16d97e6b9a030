/*
 * Writes error and warning messages to the Android log under one tag, skipping null messages and
 * everything while enabled is false.
 */
package app.ble.util2;

import android.util.Log;

public final class BleLog {

    private static String TAG = "FastBle";

    public static boolean enabled = true;

    public static void error(final String message) {
        if (enabled && message != null)
            Log.e(TAG, message);
    }

    public static void warn(final String message) {
        if (enabled && message != null)
            Log.w(TAG, message);
    }
}
