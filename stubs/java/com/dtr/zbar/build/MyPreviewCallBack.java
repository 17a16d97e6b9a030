package com.dtr.zbar.build;

import android.hardware.Camera;

/** Stand-in for the ZBar camera demo's preview-frame callback. */
public class MyPreviewCallBack implements Camera.PreviewCallback {
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }
}
