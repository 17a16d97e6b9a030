package com.pos.sdk;

import android.util.Log;

/** Stand-in for the vendor terminal SDK's log helper (com.pos.sdk, not on any registry). */
public class PosLog {
    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
