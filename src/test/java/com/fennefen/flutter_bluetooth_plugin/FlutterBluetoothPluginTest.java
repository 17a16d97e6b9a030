package com.fennefen.flutter_bluetooth_plugin;

import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.call;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.host;
import static com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Process;
import android.provider.Settings;

import com.fennefen.flutter_bluetooth_plugin_example.FlutterHostExample;
import com.fennefen.flutter_bluetooth_plugin_example.ShadowNfcCard;
import com.fennefen.nfc.NfcCardObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcCard.class)
public class FlutterBluetoothPluginTest {
    @Before
    public void attach() {
        FlutterHostExample.startHost();
    }

    private static List<Object> sent() {
        return messages.stream().map(m -> Arrays.asList(m[0], m[1])).collect(Collectors.toList());
    }

    @Test
    public void repliesToKnownCallsAndLeavesOthersNotImplemented() {
        assertEquals(Collections.singletonList("Android 15"), call("getPlatformVersion", null));
        assertEquals("no reply", call("compressImage", null));
        assertNull(call("noSuchMethod", null));
        // a leConnect without its device argument fails in the handler: the engine answers an error
        assertEquals("error", ((List<?>) call("leConnect", new HashMap<>())).get(0));
    }

    @Test
    public void nfcStateFollowsTheIntentsTheHostHandsOn() {
        NfcCardObject nfc = FlutterBluetoothPlugin.getNfcCardObject();
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals(Collections.singletonList(true), call("nfcCheckState", null));
        nfc.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(Collections.singletonList(false), call("nfcCheckState", null));
        assertEquals(Arrays.asList(
                Arrays.asList("nfc_state_result", Map.of("code", "1", "response", "NFC已连接")),
                Arrays.asList("nfc_state_result", Map.of("code", "0", "response", "NFC未连接"))), sent());
    }

    @Test
    public void startNfcRechargeLoadsTheCardOnTheAntennaAndASecondFindsTheGasNotYetInTheMeter() {
        FlutterHostExample.presentNfcCard();
        Map<String, Object> args = FlutterHostExample.recharge(FlutterHostExample.server, "0");
        args.put("cardNo", FlutterHostExample.NFC_CARD);
        args.put("buyGas", 33);
        call("startNfcRecharge", args);
        assertEquals(Map.of("code", "1", "response", "充值成功"), FlutterHostExample.waitFor("nfc_recharge_result", 10000));
        assertEquals(3300, FlutterHostExample.nfcCard.balance);
        assertEquals(FlutterHostExample.NFC_CARD, FlutterHostExample.backend.orders.get(0).optString("cardNo"));
        call("startNfcRecharge", args);
        assertEquals(Map.of("code", "0", "response", "卡内有余量，请上表后再购气"), FlutterHostExample.waitFor("nfc_recharge_result", 10000));
        assertEquals(1, FlutterHostExample.backend.orders.size());
    }

    @Test
    public void startNfcRechargeWithoutASubCardTypeLoadsTheCard() {
        FlutterHostExample.presentNfcCard();
        Map<String, Object> args = FlutterHostExample.recharge(FlutterHostExample.server, null);
        args.put("cardNo", FlutterHostExample.NFC_CARD);
        call("startNfcRecharge", args);
        assertEquals(Map.of("code", "1", "response", "充值成功"), FlutterHostExample.waitFor("nfc_recharge_result", 10000));
    }

    @Test
    public void nfcPermissionIsTheMiuiOperationOnlyOnMiui() {
        AppOpsManager appOps = (AppOpsManager) host.get().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(10016, Process.myUid(), host.get().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(Collections.singletonList(true), call("askNfcPermission", null));
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(Collections.singletonList(false), call("askNfcPermission", null));
        call("openMIUIPermissionPage", null);
        Intent editor = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(host.get().getPackageName(), editor.getStringExtra("extra_pkgname"));
    }

    @Test
    public void enableNfcOpensTheSettingsOnlyWhileNfcIsOff() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertEquals(Collections.singletonList(true), call("isSupportNFC", null));
        shadowOf(adapter).setEnabled(true);
        call("enableNFC", null);
        assertNull(shadowOf(host.get()).getNextStartedActivity());
        shadowOf(adapter).setEnabled(false);
        call("enableNFC", null);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void askBlePermissonRequestsCoarseLocationOnlyWhileItIsMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("askBlePermisson", null);
        assertNull(shadowOf(host.get()).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("askBlePermisson", null);
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(host.get()).getLastRequestedPermission().requestedPermissions));
    }
}
