package com.dtr.zbar.build;

import android.content.Context;
import android.hardware.Camera;

import java.io.IOException;

/** Stand-in for the ZBar camera demo's camera manager (com.dtr.zbar.build, on no registry): opens the back camera. */
public class CameraManager {
    private Camera camera;

    public CameraManager(Context context) {
    }

    public void openDriver() throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) throw new IOException("no camera");
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
