/*
 * Holds one process-wide Context: init stores it and getInstance returns it, throwing
 * NullPointerException with a hint when init hasn't run yet.
 */
package com.sollanex.tkb.btjar.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Objects;

public class AppContextUtil {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    public static Context getInstance() {
        Objects.requireNonNull(sContext, "the context is null,please init AppContextUtil in Application first.");
        return sContext;
    }

    public static void init(Context context) {
        sContext = context;
    }
}
