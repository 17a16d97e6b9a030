package com.tormerix.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.callback.RemoteCallback;

/**
 * Start of the barcode-scan job: the app (BaseApplication) is up, ServiceManager.getScan() opens the zxing and
 * the zbar scan screens in turn, the stand-in camera shows each a code, and the callback prints what arrives;
 * the last screen is left to time out.
 * Run: mvn -B -q test-compile exec:exec -Dstart=com.tormerix.services.ScanStart
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ScanStart.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final RemoteCallback callback = new RemoteCallback() {
        @Override
        public void onFinish() {
            System.out.println("callback onFinish()");
        }

        @Override
        public void onMessage(String message) {
            System.out.println("callback onMessage(\"" + message + "\")");
        }
    };

    private Activity openedScreen() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("screen opened: " + intent.getComponent().getClassName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        ScanService scan = ServiceManager.getInstence().getScan();
        scan.startScan(30, callback);
        Activity screen = openedScreen();
        System.out.println("camera shows a QR code of \"https://127.0.0.1/pay?id=42\"");
        CameraScene.show(screen, BarcodeFormat.QR_CODE, "https://127.0.0.1/pay?id=42");
        System.out.println("screen closed: " + screen.isFinishing());

        scan.startScanZbar(30, callback);
        screen = openedScreen();
        System.out.println("camera shows a Code 128 bar code of \"6901234567892\"");
        CameraScene.show(screen, BarcodeFormat.CODE_128, "6901234567892");
        System.out.println("screen closed: " + screen.isFinishing());

        scan.startScanZbar(5, callback);
        screen = openedScreen();
        System.out.println("nothing in front of the camera for 5 s");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("screen closed: " + screen.isFinishing());
    }
}
