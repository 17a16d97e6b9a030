package com.fennefen.flutter_bluetooth_plugin;

import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.BJ;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.BJ2;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.METER;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.W1982;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.ZR;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.advertise;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.call;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.pump;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterBluetoothPluginLeTest {
    @Before
    public void attach() {
        FlutterHostExample.startHost();
    }

    /** Scans in one mode with every device in range and returns the names in the last list sent. */
    private static List<Object> scan(String method) {
        call(method, null);
        pump(1000);
        FlutterHostExample.zrReader.advertise();
        advertise(BJ, W1982, METER);
        pump(100);
        Map<?, ?> last = (Map<?, ?>) waitFor("le_scan_reslut", 2000);
        for (Object[] m : FlutterHostExample.messages) {
            last = m[0].equals("le_scan_reslut") ? (Map<?, ?>) m[1] : last;
        }
        assertEquals("1", last.get("code"));
        return ((List<?>) last.get("response")).stream().map(d -> ((Map<?, ?>) d).get("name")).collect(Collectors.toList());
    }

    private static Object connect(String method, String address) {
        scan(method);
        call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", address)));
        return waitFor("le_device_connect", 8000);
    }

    @Test
    public void startLeScanListsTheReadersAndStartLeScanMeterTheMeter() {
        assertEquals(List.of("ZR-BT01", "BJ-HTXX01", "W1982-0001"), scan("startLeScan"));
        assertEquals(List.of("WXchinagas0001"), scan("startLeScanMeter"));
    }

    @Test
    public void aScanThatFindsNothingEndsWithAnEmptyList() {
        call("startLeScan", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Map.of("code", "0", "response", List.of()), waitFor("le_scan_reslut", 0));
    }

    @Test
    public void leConnectLinksAZrReaderAndLeDisconnectDropsItWithoutAMessage() {
        assertEquals(Map.of("code", "1", "response", "连接蓝牙设备成功"), connect("startLeScan", ZR));
        assertTrue(FlutterBluetoothPlugin.getLeReaderObject().isLeConnected());
        call("leDisconnect", null);
        pump(500);
        assertFalse(FlutterBluetoothPlugin.getLeReaderObject().isLeConnected());
        assertNull(waitFor("le_device_connect", 0));
    }

    @Test
    public void leConnectLinksABjReaderThroughCommandClientAndLeDisconnectDropsItAfterARecharge() {
        assertEquals(Map.of("code", "1", "response", "连接蓝牙设备成功"), connect("startLeScan", BJ));
        assertTrue(FlutterBluetoothPlugin.getLeReaderObject().isLeConnected());
        call("leRecharge", FlutterHostExample.recharge(FlutterHostExample.server, null));
        assertNull(waitFor("le_recharge_result", 2000));
        call("leDisconnect", null);
        pump(500);
        assertFalse(FlutterBluetoothPlugin.getLeReaderObject().isLeConnected());
    }

    @Test
    public void leConnectSwitchingBetweenTwoBjReadersAnswersCode1EveryTime() {
        call("startLeScan", null);
        pump(1000);
        advertise(BJ, BJ2);
        waitFor("le_scan_reslut", 2000);
        for (int i = 0; i < 16; i++) {
            call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", i % 2 == 0 ? BJ : BJ2)));
            assertEquals("connect " + i, Map.of("code", "1", "response", "连接蓝牙设备成功"), waitFor("le_device_connect", 8000));
        }
        call("leDisconnect", null);
        pump(500);
    }

    @Test
    public void leMeterRechargeLoadsTheMeterWithTheServersLoadData() {
        assertEquals(Map.of("code", "1", "response", "连接蓝牙设备成功"), connect("startLeScanMeter", METER));
        Map<String, Object> load = FlutterHostExample.recharge(FlutterHostExample.server, null);
        load.put("buyGas", "10");
        call("leMeterRecharge", load);
        assertEquals(Map.of("code", "1", "response", "133.45"), waitFor("le_meter_recharge_result", 10000));
        assertEquals(13345, FlutterHostExample.meter.getRemaining());
    }
}
