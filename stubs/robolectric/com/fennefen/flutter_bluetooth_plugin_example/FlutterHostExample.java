// Start: stand-in for the Flutter app that loads the plug-in (the host program is not rebuilt).
// Its activity attaches the plug-in to the stand-in engine as a Flutter activity does, and hands
// new intents, resume and pause to the plug-in's NFC object as the app's MainActivity does. The
// test plays the Dart side: it sends each method call with arguments and prints every reply and
// every channel message. The back end is reached at -Dhost.server (default 127.0.0.1:8080).
package com.fennefen.flutter_bluetooth_plugin_example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;

import com.fennefen.flutter_bluetooth_plugin.FlutterBluetoothPlugin;
import com.fennefen.nfc.NfcCardObject;

import io.flutter.b.a.n_2;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.g.a;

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
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    static FlutterEngine engine;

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
        private a.b binding;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            binding = new a.b(getApplicationContext(), engine);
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

    private ActivityController<HostActivity> host;

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(nfcAdapter).setEnabled(false);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        engine = new FlutterEngine();
        engine.h().setDartListener((channel, message) ->
                System.out.println("  [" + channel + "] " + n_2.a.decodeMessage(message)));
        host = Robolectric.buildActivity(HostActivity.class).setup();
        String server = System.getProperty("host.server", "127.0.0.1:8080");

        call("getPlatformVersion", null);
        call("isSupportNFC", null);
        call("askNfcPermission", null);
        call("openMIUIPermissionPage", null);
        call("enableNFC", null);
        System.out.println("host: the user switches NFC on");
        shadowOf(nfcAdapter).setEnabled(true);
        context.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
                .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        idle(0);
        call("nfcCheckState", null);
        System.out.println("host: an NFC tag is presented");
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        host.newIntent(tag);
        idle(0);
        call("nfcCheckState", null);
        call("startNfcRecharge", recharge(server, "1"));

        String[][] readers = {{"ZR0001", "00:11:22:33:44:01"}, {"BJ0001", "00:11:22:33:44:02"},
                {"W19820001", "00:11:22:33:44:03"}};
        for (String[] reader : readers) {
            call("startLeScan", null);
            advertise(adapter, readers);
            idle(11);
            call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", reader[1])));
            idle(3);
            call("leRecharge", recharge(server, null));
            idle(3);
            call("leDisconnect", null);
        }

        String[][] meters = {{"WXchinagas0001", "00:11:22:33:44:04"}};
        call("startLeScanMeter", null);
        advertise(adapter, meters);
        idle(11);
        call("leConnect", Collections.singletonMap("device", Collections.singletonMap("identifier", meters[0][1])));
        idle(3);
        Map<String, Object> meterRecharge = recharge(server, null);
        meterRecharge.put("buyGas", "10");
        call("leMeterRecharge", meterRecharge);
        idle(10);
        call("leDisconnect", null);

        call("askBlePermisson", null);
        System.out.println("host: permissions asked "
                + Arrays.toString(shadowOf(host.get()).getLastRequestedPermission().requestedPermissions));
        call("compressImage", null);
        call("noSuchMethod", null);
        call("leConnect", new HashMap<>());
        host.pause().stop().destroy();
    }

    /** Arguments of leRecharge, leMeterRecharge and startNfcRecharge as the Dart side sends them. */
    private static Map<String, Object> recharge(String server, String subCardType) {
        Map<String, Object> args = new HashMap<>();
        args.put("serviceUrl", server);
        args.put("custCode", "10000001");
        args.put("compcode", "0001");
        args.put("cardNo", "1234567890");
        args.put("cardType", "1");
        if (subCardType != null) {
            args.put("subCardType", subCardType);
        }
        args.put("buyGas", 10);
        args.put("totalMoney", 25.5);
        args.put("envir", "1");
        args.put("meterSeq", "1");
        args.put("oldPwd", "");
        args.put("sid", "host-session");
        return args;
    }

    /** Each device in range answers the running LE scan once. */
    private static void advertise(BluetoothAdapter adapter, String[][] devices) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            for (String[] device : devices) {
                BluetoothDevice remote = adapter.getRemoteDevice(device[1]);
                shadowOf(remote).setName(device[0]);
                shadowOf(remote).setType(BluetoothDevice.DEVICE_TYPE_LE);
                callback.onLeScan(remote, -50, new byte[0]);
            }
        }
    }

    private void call(String method, Object arguments) {
        System.out.println("dart: invokeMethod " + method + " " + arguments);
        List<Object> call = Arrays.asList(method, arguments);
        engine.h().dispatch("flutter_bluetooth_plugin", n_2.a.encodeMessage(call), reply ->
                System.out.println("  reply " + (reply == null ? "notImplemented" : n_2.a.decodeMessage(reply))));
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        if (started != null) {
            System.out.println("  host: activity started " + started);
        }
        idle(0);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
