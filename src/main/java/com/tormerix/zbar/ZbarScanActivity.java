/*
 * A portrait barcode-scan screen. onCreate loads its layout by name, sets the timeout, registers
 * the finish receiver and starts the camera with a preview, repeating autofocus and an animated
 * scan line. Its result leaves as a "BarcodeResultAction" broadcast, limited to this package and
 * carrying a "code" extra, after which the screen closes. A timeout or a missing camera sends an
 * empty code. onPause stops the camera, and onResume starts it again only if stopCamera cleared
 * autoFocusEnabled.
 */
package com.tormerix.zbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.emv2.PosSettings;
import app.emv2.ResourceIdLookup;
import app.log.Logger;

import com.tormerix.base.application.BaseActivity;
import com.tormerix.zxing.support.ScanHelper;
import com.dtr.zbar.build.CameraManager;
import com.dtr.zbar.build.CameraPreview;
import com.dtr.zbar.build.MyPreviewCallBack;

import java.io.IOException;

public class ZbarScanActivity extends BaseActivity{
    private FrameLayout previewContainer;
    private Camera camera;

    private CameraPreview cameraPreview;
    private CameraManager cameraManager;


    /**
     * Also marks whether the camera is running: stopCamera clears it, and onResume restarts the
     * camera when it is false.
     */
    private boolean autoFocusEnabled = true;
    MyPreviewCallBack previewCallback = new MyPreviewCallBack() {
    };

    private ScanHelper scanHelper;
    //动画扫描条
    private ImageView scanLine;

    private Handler autoFocusHandler;
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Each completed focus schedules the next one a second later, so the loop continues
            // until autoFocusEnabled is cleared.
            autoFocusHandler.postDelayed(autoFocusRunnable, 1000);   //每1秒自动聚焦
        }
    };
    private Runnable autoFocusRunnable = new Runnable() {
        public void run() {
            // Checked when the runnable runs, so an attempt already queued does nothing once the
            // camera has been stopped.
            if (autoFocusEnabled) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    private void closeActivity() {
        Logger.logInfo(getClass(),"关闭扫描Activity");
        // The field is nulled after unregistering so that onDestroy does not unregister the same
        // receiver a second time.
        unregisterReceiver(finishReceiver);
        finishReceiver = null;
        finish();
    }

    private void startCamera() {
        autoFocusHandler = new Handler();
        cameraManager = new CameraManager(this);
        try {
            // A failure to open is printed; without a camera the scan ends with an empty code.
            cameraManager.openDriver();
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera = cameraManager.getCamera();
        // Without a camera, the empty result is sent and the screen closes before any preview or
        // animation is set up.
        if (camera == null) {
            sendResultBroadcast("");
            return;
        }
        cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
        previewContainer.addView(cameraPreview);
        // The line moves from its place down to 80% of the parent's height.
        TranslateAnimation mAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.8f);
        mAnimation.setDuration(3000);//动画持续时间
        // -1 is Animation.INFINITE, and REVERSE runs each other pass backwards, so the line sweeps
        // down and up for as long as the view is shown.
        mAnimation.setRepeatCount(-1);//重复次数
        mAnimation.setRepeatMode(Animation.REVERSE);//反方向执行
        scanLine.startAnimation(mAnimation);
    }

    private void bindViews() {
        RelativeLayout container = (RelativeLayout) findViewById(ResourceIdLookup.getResourceId(getApplication(),"id", "capture_container"));
        previewContainer = (FrameLayout) findViewById(ResourceIdLookup.getResourceId(getApplication(),"id", "capture_preview"));
        RelativeLayout cropLayout = (RelativeLayout) findViewById(ResourceIdLookup.getResourceId(getApplication(),"id", "capture_crop_view"));
        scanLine = (ImageView) findViewById(ResourceIdLookup.getResourceId(getApplication(),"id", "capture_scan_line"));
    }

    private void stopCamera() {
        if (camera != null) {
            // Clearing the flag stops the autofocus loop and tells onResume that the camera must
            // be restarted.
            autoFocusEnabled = false;
            cameraManager.closeDriver();
        }
    }

    private void sendResultBroadcast(String code) {
        Logger.logInfo(getClass(),"发送广播BarcodeResultAction");
        Intent intent = new Intent("BarcodeResultAction");
        intent.putExtra("code", code);
        // Naming this package means the result is delivered only to this app's receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        closeActivity();
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
        // A timeout reports an empty code, the same as having no camera.
        sendResultBroadcast("");
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // This also unregisters the finish receiver.
        closeActivity();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIdLookup.getResourceId(getApplication(),"layout", "activity_zbar"));
        // The timeout length in seconds comes from PosSettings; when it expires, BaseActivity
        // calls onTimeout.
        setTimeoutSec(PosSettings.getInstance().timeoutSeconds);
        finishReceiver = new finishBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("finishBarcodeAction");
        // Another component of this app can close this screen by sending "finishBarcodeAction".
        ContextCompat.registerReceiver(this, finishReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        scanHelper = new ScanHelper(this);
        bindViews();
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is reopened in onResume.
        stopCamera();
        scanHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the flag is still true then, so the camera
        // is not started twice.
        if (!autoFocusEnabled) {
            autoFocusEnabled = true;
            // The pending focus attempt and the old preview are removed before a new preview is
            // added for the reopened camera.
            autoFocusHandler.removeCallbacks(autoFocusRunnable);
            previewContainer.removeView(cameraPreview);
            startCamera();
        }
    }

    @Override
    protected void onDestroy() {
        // closeActivity may already have unregistered the receiver and set this field to null.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        super.onDestroy();
    }

    private finishBroadcastReceiver finishReceiver = null;

    /**
     * 通过广播接收完成页面广播
     *
     */
    public class finishBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(getClass(),"进入finishBroadcastReceiver");
            Logger.logInfo(getClass(),"接收广播finishBarcodeAction");
            closeActivity();
        }
    }
}
