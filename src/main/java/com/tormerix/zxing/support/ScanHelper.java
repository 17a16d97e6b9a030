package com.tormerix.zxing.support;

import android.app.Activity;

/** The scan screens' helper, made when a screen starts and closed when it ends. */
public class ScanHelper {
    private final Activity activity;

    public ScanHelper(Activity activity) {
        this.activity = activity;
    }

    public void close() {
    }
}
