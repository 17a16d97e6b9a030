// Start: stand-in for the Flutter app that loads the plug-in (the host program is not rebuilt).
// Its activity attaches the plug-in to the stand-in engine as a Flutter activity does, and hands
// new intents, resume and pause to the plug-in's NFC object as the app's MainActivity does. The
// test plays the Dart side: it sends each method call with arguments and prints every reply and
// every channel message. The devices in range are the stand-in ZR reader, two HTXX readers named
// BJ, a W1982 reader that only advertises, the gas meter and a contactless gas card; the back end
// is CardBackend on 127.0.0.1.
package com.fennefen.flutter_bluetooth_plugin_example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;

import app.bluetooth.peer.ReaderPeer;

import com.fennefen.flutter_bluetooth_plugin.FlutterBluetoothPlugin;
import com.fennefen.nfc.NfcCardObject;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;

import f.o.a.ble.GasMeterPeer;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import com.lantafen.backend.CardBackend;
import com.lantafen.backend.GasCpuCard;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcCard.class)
public class FlutterHostExample {
    /** The contactless gas card (a ZR CPU card) the user holds to the phone. */
    public static final String NFC_CARD = "2024000400001234";
    public static final String ZR = "8C:DE:52:00:00:01", BJ = "00:11:22:33:44:02", W1982 = "00:11:22:33:44:03",
            METER = "00:11:22:33:44:04", BJ2 = "00:11:22:33:44:05";
    static FlutterEngine engine;
    private static int mark;
    /** Every message the plug-in sent to the Dart side: channel and decoded value. */
    public static final List<Object[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(FlutterHostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host app's activity. */
    public static class HostActivity extends Activity {
        private final FlutterBluetoothPlugin plugin = new FlutterBluetoothPlugin();
        private FlutterPluginBinding binding;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            binding = new FlutterPluginBinding(getApplicationContext(), engine);
            plugin.onAttachedToEngine(binding);
            plugin.onAttachedToActivity(() -> this);
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            NfcCardObject nfc = FlutterBluetoothPlugin.getNfcCardObject();
            if (nfc != null) {
                nfc.onNewIntent(intent);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            NfcCardObject nfc = FlutterBluetoothPlugin.getNfcCardObject();
            if (nfc != null) {
                nfc.onResume();
            }
        }

        @Override
        protected void onPause() {
            NfcCardObject nfc = FlutterBluetoothPlugin.getNfcCardObject();
            if (nfc != null) {
                nfc.onPause();
            }
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            plugin.onDetachedFromActivity();
            plugin.onDetachedFromEngine(binding);
            super.onDestroy();
        }
    }

    public static ActivityController<HostActivity> host;
    public static ZrReaderPeer zrReader;
    public static ReaderPeer bjReader;
    public static GasMeterPeer meter;
    public static GasCpuCard nfcCard;
    /** The back end at 127.0.0.1 on a free port: host:port as the Dart side passes it in serviceUrl. */
    public static String server;
    public static CardBackend backend;

    /** Bluetooth and NFC on this phone, the devices in range, and the host activity with the plug-in. */
    public static void startHost() {
        messages.clear();
        Context context = RuntimeEnvironment.getApplication();
        ZrReaderPeer.prepareHost();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        zrReader = new ZrReaderPeer(ZR, true, new ZrCard(ZrCard.CPU));
        bjReader = new ReaderPeer();
        bjReader.attachLe(BJ);
        shadowOf(device(BJ)).setName("BJ-HTXX01");
        new ReaderPeer().attachLe(BJ2);
        shadowOf(device(BJ2)).setName("BJ-HTXX02");
        shadowOf(device(W1982)).setName("W1982-0001");
        shadowOf(device(W1982)).setType(BluetoothDevice.DEVICE_TYPE_LE);
        meter = new GasMeterPeer("000000000001", "0000001234567890", 12345);
        meter.attach(device(METER));
        shadowOf(device(METER)).setName("WXchinagas0001");
        shadowOf(device(METER)).setType(BluetoothDevice.DEVICE_TYPE_LE);

        engine = new FlutterEngine();
        engine.getDartExecutor().setDartListener((channel, message) -> {
            Object value = StandardMessageCodec.INSTANCE.decodeMessage(message);
            System.out.println("  [" + channel + "] " + value);
            messages.add(new Object[]{channel, value});
        });
        host = Robolectric.buildActivity(HostActivity.class).setup();
        if (backend != null) {
            backend.stop();
        }
        try {
            backend = CardBackend.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server = backend.serviceUrl();
        backend.add(new CardBackend.Card(NFC_CARD, "2800", "M002"));
        nfcCard = new GasCpuCard(GasCpuCard.ZR, "1234", 0x0A, 0x100, 0x15, 32, 0x08, 16)
                .put(0x0A, 0x0C, NFC_CARD).put(0x15, 8, "12");
        ShadowNfcCard.card = null;
    }

    @Test
    public void start() {
        startHost();
        Context context = RuntimeEnvironment.getApplication();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(nfcAdapter).setEnabled(false);

        call("getPlatformVersion", null);
        call("isSupportNFC", null);
        call("askNfcPermission", null);
        call("openMIUIPermissionPage", null);
        call("enableNFC", null);
        System.out.println("host: the user switches NFC on");
        shadowOf(nfcAdapter).setEnabled(true);
        context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        pump(0);
        call("nfcCheckState", null);
        System.out.println("host: the gas card is held to the phone");
        presentNfcCard();
        call("nfcCheckState", null);
        Map<String, Object> nfcRecharge = recharge(server, "0");
        nfcRecharge.put("cardNo", NFC_CARD);
        nfcRecharge.put("meterSeq", "M002");
        call("startNfcRecharge", nfcRecharge);
        waitFor("nfc_recharge_result", 10000);
        System.out.println("host: card balance " + nfcCard.balance + " fen, back end orders " + backend.orders);

        for (String reader : new String[]{ZR, BJ, W1982}) {
            call("startLeScan", null);
            pump(1000);
            zrReader.advertise();
            advertise(BJ, W1982, METER);
            waitFor("le_scan_reslut", 2000);
            call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", reader)));
            if (waitFor("le_device_connect", 8000) != null) {
                call("leRecharge", recharge(server, null));
                waitFor("le_recharge_result", 5000);
                call("leDisconnect", null);
                pump(500);
            }
        }

        // switching BJ readers: leConnect closes the linked one first
        call("startLeScan", null);
        pump(1000);
        advertise(BJ, BJ2);
        waitFor("le_scan_reslut", 2000);
        for (String reader : new String[]{BJ, BJ2, BJ, BJ2}) {
            call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", reader)));
            waitFor("le_device_connect", 8000);
        }
        call("leDisconnect", null);
        pump(500);

        call("startLeScanMeter", null);
        pump(1000);
        zrReader.advertise();
        advertise(BJ, METER);
        waitFor("le_scan_reslut", 2000);
        call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", METER)));
        waitFor("le_device_connect", 8000);
        Map<String, Object> meterRecharge = recharge(server, null);
        meterRecharge.put("buyGas", "10");
        call("leMeterRecharge", meterRecharge);
        waitFor("le_meter_recharge_result", 10000);
        call("leDisconnect", null);
        pump(500);

        call("askBlePermisson", null);
        System.out.println("host: permissions asked "
                + Arrays.toString(shadowOf(host.get()).getLastRequestedPermission().requestedPermissions));
        call("compressImage", null);
        call("noSuchMethod", null);
        call("leConnect", new HashMap<>());
        host.pause().stop().destroy();
    }

    /** The card comes to the antenna: the phone hands its tag to the activity as a new intent. */
    public static void presentNfcCard() {
        ShadowNfcCard.card = nfcCard;
        host.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcCard.tag(new byte[]{4, 0x12, 0x34, 0x56})));
        pump(0);
    }

    /** Arguments of leRecharge, leMeterRecharge and startNfcRecharge as the Dart side sends them. */
    public static Map<String, Object> recharge(String server, String subCardType) {
        Map<String, Object> args = new HashMap<>();
        args.put("serviceUrl", server);
        args.put("custCode", "10000001");
        args.put("compcode", "0001");
        args.put("cardNo", ZrCard.CARD_NO);
        args.put("cardType", "2800");
        if (subCardType != null) {
            args.put("subCardType", subCardType);
        }
        args.put("buyGas", 10);
        args.put("totalMoney", 25.5);
        args.put("envir", "1");
        args.put("meterSeq", "M001");
        args.put("oldPwd", "");
        args.put("sid", "host-session");
        return args;
    }

    public static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Devices without an advertising peer of their own answer the running LE scans once. */
    public static void advertise(String... addresses) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (String address : addresses) {
                callback.onLeScan(device(address), -50, new byte[]{2, 1, 6});
            }
        }
    }

    /** The Dart side's invokeMethod: prints the reply, if one comes, and any activity started. */
    public static Object call(String method, Object arguments) {
        mark = messages.size();
        while (shadowOf(host.get()).getNextStartedActivity() != null) {
            // activities started before this call are no news
        }
        System.out.println("dart: invokeMethod " + method + " " + arguments);
        Object[] reply = {"no reply"};
        engine.getDartExecutor().dispatch("flutter_bluetooth_plugin", StandardMessageCodec.INSTANCE.encodeMessage(Arrays.asList(method, arguments)), bytes -> {
            reply[0] = bytes == null ? null : StandardMessageCodec.INSTANCE.decodeMessage(bytes);
            System.out.println("  reply " + (bytes == null ? "notImplemented" : reply[0]));
        });
        Intent started = shadowOf(host.get()).peekNextStartedActivity();
        if (started != null) {
            System.out.println("  host: activity started " + started);
        }
        pump(0);
        return reply[0];
    }

    /** Runs the main looper, with its clock, for about ms milliseconds of its time. */
    public static void pump(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until a message has arrived on the channel since the last call, for at
     * most ms of its time, and returns the message (null if none came).
     */
    public static Object waitFor(String channel, long ms) {
        for (long t = 0; t <= ms; t += 10) {
            synchronized (messages) {
                for (Object[] m : messages.subList(mark, messages.size())) {
                    if (m[0].equals(channel)) {
                        return m[1];
                    }
                }
            }
            pump(10);
        }
        System.out.println("  (no message on " + channel + ")");
        return null;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
