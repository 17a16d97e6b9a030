package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.callback.RemoteCallback;

@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final RemoteCallback callback = new RemoteCallback() {
        @Override
        public void onFinish() {
            calls.add("onFinish");
        }

        @Override
        public void onMessage(String message) {
            calls.add(message);
        }
    };
    private ScanService scan;

    @Before
    public void scanServiceOfThisApp() throws Exception {
        // ServiceManager is a static singleton: drop the ScanService an earlier test's application built.
        ReflectionHelpers.setField(ServiceManager.getInstence(), "scanner", null);
        scan = ServiceManager.getInstence().getScan();
    }

    private <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void zxingScreenReadsAQrCode() throws Exception {
        scan.startScan(30, callback);
        Activity screen = opened(MipcaActivityCapture.class).get();
        CameraScene.show(screen, BarcodeFormat.QR_CODE, "pay:6225880123456789");
        assertEquals(List.of("pay:6225880123456789"), calls);
        assertTrue(screen.isFinishing());
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void zbarScreenReadsAOneDimensionCode() throws Exception {
        scan.startScanZbar(30, callback);
        Activity screen = opened(ZbarScanActivity.class).get();
        CameraScene.show(screen, BarcodeFormat.CODE_128, "6901234567892");
        assertEquals(List.of("6901234567892"), calls);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void zxingScreenReadsAgainWhenResumed() throws Exception {
        scan.startScan(30, callback);
        ActivityController<MipcaActivityCapture> screen = opened(MipcaActivityCapture.class);
        screen.pause().resume();
        CameraScene.show(screen.get(), BarcodeFormat.QR_CODE, "pay:6225880123456789");
        assertEquals(List.of("pay:6225880123456789"), calls);
    }

    @Test
    public void timeoutReachesOnFinish() throws Exception {
        scan.startScanZbar(10, callback);
        Activity screen = opened(ZbarScanActivity.class).get();
        assertEquals(List.of(), calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("onFinish"), calls);
        assertTrue(screen.isFinishing());
        assertEquals(app.getPackageName(), lastBroadcast().getPackage());
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        scan.startScan(30, callback);
        ActivityController<MipcaActivityCapture> screen = opened(MipcaActivityCapture.class);
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void systemScanServiceAnswersThroughTheBroadcast() throws Exception {
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        scan.startScan(30, callback);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.ZXING_SCAN", sent.get(sent.size() - 1).getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "A-1001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("A-1001"), calls);
    }
}
