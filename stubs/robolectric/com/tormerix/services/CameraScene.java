package com.tormerix.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.zrhsh.R;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the terminal's back camera and what it sees (a device, on Robolectric's camera shadow): the scan
 * screen's preview surface comes up, then the camera delivers one NV21 preview frame showing a printed barcode.
 */
public final class CameraScene {
    private CameraScene() {
    }

    public static void show(Activity screen, BarcodeFormat format, String text) throws WriterException {
        ViewGroup container = screen.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) container.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height * 3 / 4);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xE0);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0x10;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
