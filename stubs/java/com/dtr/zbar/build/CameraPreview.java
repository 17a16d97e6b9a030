package com.dtr.zbar.build;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

/** Stand-in for the ZBar camera demo's preview surface: shows the camera and hands frames to the callback. */
public class CameraPreview extends SurfaceView {
    public CameraPreview(Context context, Camera camera, MyPreviewCallBack previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }
}
