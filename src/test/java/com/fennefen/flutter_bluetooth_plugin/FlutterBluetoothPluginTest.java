package com.fennefen.flutter_bluetooth_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Process;

import com.fennefen.nfc.NfcCardObject;

import io.flutter.b.a.n_2;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.g.a;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class FlutterBluetoothPluginTest {
    private final FlutterEngine engine = new FlutterEngine();
    private final List<Map.Entry<String, Object>> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void attach() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        engine.h().setDartListener((channel, message) ->
                messages.add(new SimpleEntry<>(channel, n_2.a.decodeMessage(message))));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterBluetoothPlugin plugin = new FlutterBluetoothPlugin();
        plugin.onAttachedToEngine(new a.b(activity.getApplicationContext(), engine));
        plugin.onAttachedToActivity(() -> activity);
    }

    private Object call(String method) {
        Object[] reply = {"no reply"};
        engine.h().dispatch("flutter_bluetooth_plugin", n_2.a.encodeMessage(Arrays.asList(method, null)),
                bytes -> reply[0] = n_2.a.decodeMessage(bytes));
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    @Test
    public void repliesToKnownCallsAndLeavesOthersNotImplemented() {
        assertEquals(Collections.singletonList("Android 15"), call("getPlatformVersion"));
        assertNull(call("noSuchMethod"));
    }

    @Test
    public void nfcStateFollowsTheIntentsTheHostHandsOn() {
        NfcCardObject nfc = FlutterBluetoothPlugin.getNfcCardObject();
        nfc.onResume();
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals(Collections.singletonList(true), call("nfcCheckState"));
        nfc.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(Collections.singletonList(false), call("nfcCheckState"));
        assertEquals(Arrays.asList(
                new SimpleEntry<>("nfc_state_result", Map.of("code", "1", "response", "NFC已连接")),
                new SimpleEntry<>("nfc_state_result", Map.of("code", "0", "response", "NFC未连接"))), messages);
    }

    @Test
    public void nfcPermissionIsTheMiuiOperationOnlyOnMiui() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(10016, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(Collections.singletonList(true), call("askNfcPermission"));
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(Collections.singletonList(false), call("askNfcPermission"));
    }
}
