package com.tormerix.zxing.support;

import android.app.Activity;
import android.view.WindowManager;

/** The scan screens' helper, made when a screen starts and closed when it ends: keeps the screen on meanwhile. */
public class ScanHelper {
    private final Activity activity;

    public ScanHelper(Activity activity) {
        this.activity = activity;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void close() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
