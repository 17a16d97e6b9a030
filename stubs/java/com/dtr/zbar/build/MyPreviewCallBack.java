package com.dtr.zbar.build;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for the ZBar camera demo's preview-frame callback (com.dtr.zbar.build, on no registry): decodes each
 * preview frame (the camera's NV21 luminance plane) with zxing and, on the first code, broadcasts
 * "BarcodeResultAction" (extra "code") and then "finishBarcodeAction", which closes the scan screen.
 */
public class MyPreviewCallBack implements Camera.PreviewCallback {
    private Context context;
    private boolean found;

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (found || context == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            found = true;
            context.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", result.getText()));
            context.sendBroadcast(new Intent("finishBarcodeAction"));
        } catch (NotFoundException e) {
            // no code in this frame: wait for the next one
        }
    }
}
