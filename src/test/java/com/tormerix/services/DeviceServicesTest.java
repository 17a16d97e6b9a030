package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.pos.sdk.accessory.PosAccessoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callback.MessageListener;
import app.callback.RemoteCallback;
import app.terminal.GpsSource;

/** Beeper, LEDs, device information, GPS, serial port and the scan service, called as a host calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PosAccessoryManager device = PosAccessoryManager.getDefault();
    private final ServiceManager services = ServiceManager.getInstence();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        services.forceinit(app, () -> heard.add("rebuilt"));
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static void expectFailure(ThrowingRunnable call) {
        try {
            call.run();
            fail();
        } catch (Exception expected) {
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void forceinitRebuildsEveryServiceAndCallsBack() throws Exception {
        CardService card = services.getCard();
        services.forceinit(app, () -> heard.add("again"));
        assertNotSame(card, services.getCard());
        assertEquals(Arrays.asList("rebuilt", "again"), heard);
    }

    @Test
    public void beeperAndLedsDriveTheDevice() throws Exception {
        services.getBeeper().beep(500, 1500, 1);
        assertArrayEquals(new int[]{1500, 500}, device.lastBeep);
        expectFailure(() -> services.getBeeper().beep(-1, 1500, 1));
        assertTrue(services.getLed().enableLedIndex(32, true));
        assertEquals(1, (int) device.leds.get(32));
        assertTrue(services.getLed().enableLedIndex(64, 200, 300));
        assertArrayEquals(new int[]{200, 300}, device.ledFlashes.get(64));
        expectFailure(() -> services.getLed().enableLedIndex(8, true));
    }

    @Test
    public void deviceInfoReadsTheDevice() throws Exception {
        DeviceInfo info = services.getDeviceinfo();
        assertEquals(device.getVersion(7), info.getSN());
        assertEquals(device.getVersion(8), info.getKSN());
        assertEquals(device.getVersion(1), info.getSpVersion());
        assertEquals(device.getVersion(3), info.getSystemVersion());
        assertEquals(Build.MANUFACTURER, info.getVName());
        assertEquals("1.0", info.getVersion());
        assertEquals("2.0.21", info.getSDKVersion());
        assertTrue(info.isSupportIcCard() && info.isSupportRFCard() && info.isSupportPrint());
        byte[] time = {0x24, 0x12, 0x31, 0x23, 0x59, 0x00};
        info.setSpTime(time);
        assertArrayEquals(Arrays.copyOf(time, 4), Arrays.copyOf(info.getSpTime(), 4));
    }

    @Test
    public void gpsListensToTheLocationAppUntilClosed() throws Exception {
        List<String> fixes = new ArrayList<>();
        MessageListener listener = new MessageListener() {
            public void onText(String text) {
                fixes.add(text);
            }

            public void onData(GpsSource gps) {
                fixes.add(gps.toString());
            }
        };
        GpsService gps = services.getGPS();
        assertEquals("com.mdm.location", shadowOf(app).getNextStartedService().getPackage());
        gps.startGPS(listener);
        assertEquals("bd.start.location", lastBroadcast().getAction());
        Intent fix = new Intent("bd.request.location").putExtra("latitude", "22.54").putExtra("lontitude", "114.05")
                .putExtra("time", "12:00").putExtra("radius", "30").putExtra("msg", "ok");
        app.sendBroadcast(fix);
        shadowOf(Looper.getMainLooper()).idle();
        gps.closeGPS();
        assertEquals("bd.stop.location", lastBroadcast().getAction());
        app.sendBroadcast(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GpsSource [latitude=22.54, lontitude=114.05, time=12:00, radius=30, msg=ok]"), fixes);
    }

    @Test
    public void serialPortSendsAndReadsBackOnTheLine() throws Exception {
        TtyPort port = services.getSerialPort();
        assertTrue(port.open());
        assertTrue(port.init(115200, (byte) 8, (byte) 1, (byte) 0, false));
        assertTrue(port.sendData("hello".getBytes()));
        assertEquals("hello", new String(port.readData(100)));
        expectFailure(() -> port.readData(30));
        assertTrue(port.close());
        expectFailure(() -> port.sendData("x".getBytes()));
        expectFailure(port::close);
    }

    @Test
    public void systemScanServiceAnswersByBroadcast() throws Exception {
        List<String> codes = new ArrayList<>();
        RemoteCallback callback = new RemoteCallback() {
            public void onFinish() {
                codes.add("finish");
            }

            public void onMessage(String message) {
                codes.add(message);
            }
        };
        ShadowSystemProperties.override("ro.scan.ifscanservicesupport", "true");
        services.getScan().startScan(10, callback);
        assertEquals("android.intent.action.ZXING_SCAN", lastBroadcast().getAction());
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", "6901234567892"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemProperties.override("ro.scan.ifusespecialscan", "true");
        ShadowSystemProperties.override("ro.scan.specialscantype", "2");
        services.getScan().startScan(10, callback);
        assertEquals("2", lastBroadcast().getStringExtra("ro.scan.specialscantype"));
        app.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("6901234567892", "finish"), codes);
    }
}
