package com.tormerix.zxing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.emv2.PosSettings;
import app.emv2.ResourceIdLookup;
import app.log.Logger;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.base.application.BaseActivity;
import com.tormerix.zxing.support.ScanHelper;

import java.io.IOException;

/**
 * 扫码界面 (zxing): the scan screen that ScanService opens. It shows the back camera, decodes each preview frame
 * with zxing and broadcasts "BarcodeResultAction" (extra "code", empty on timeout) as ZbarScanActivity does.
 */
public class MipcaActivityCapture extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private Camera camera;
    private ScanHelper scanHelper;
    private boolean decoded = false;
    private SurfaceView preview;
    private boolean hasSurface = false;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(getClass(), "接收广播finishBarcodeAction");
            closeActivity();
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIdLookup.getResourceId(getApplication(), "layout", "activity_zbar"));
        setTimeoutSec(PosSettings.getInstance().timeoutSeconds);
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("finishBarcodeAction"), ContextCompat.RECEIVER_NOT_EXPORTED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        scanHelper = new ScanHelper(this);
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.logError(getClass(), "打开相机失败" + e);
        }
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        FrameLayout container = (FrameLayout) findViewById(ResourceIdLookup.getResourceId(getApplication(), "id", "capture_preview"));
        container.addView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            Logger.logError(getClass(), "预览失败" + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoded) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String code = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            decoded = true;
            sendResultBroadcast(code);
        } catch (NotFoundException e) {
            // 本帧无码，等下一帧
        }
    }

    private void sendResultBroadcast(String code) {
        Logger.logInfo(getClass(), "发送广播BarcodeResultAction");
        Intent intent = new Intent("BarcodeResultAction");
        intent.putExtra("code", code);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        closeActivity();
    }

    private void closeActivity() {
        Logger.logInfo(getClass(), "关闭扫描Activity");
        unregisterReceiver(finishReceiver);
        finish();
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
        sendResultBroadcast("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        scanHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera released in onPause is opened again; a surface still shown gets its preview back here.
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Logger.logError(getClass(), "打开相机失败" + e);
            }
            if (hasSurface) {
                surfaceCreated(preview.getHolder());
            }
        }
    }
}
