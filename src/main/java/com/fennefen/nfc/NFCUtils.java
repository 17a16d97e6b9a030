package com.fennefen.nfc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * NFC adapter checks, the system NFC settings page, and a receiver that reports the adapter being
 * switched on or off.
 */
public class NFCUtils {
    public interface implNfcStateListener {
        void onNfcState(boolean bEnabled);
    }

    // One receiver for each registered activity.
    private static final Map<Activity, BroadcastReceiver> mStateReceivers = new WeakHashMap<>();

    public static boolean isNFCSupport(Activity activity) {
        return NfcAdapter.getDefaultAdapter(activity) != null;
    }

    public static boolean isNfcEnable(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled();
    }

    public static void OpenNFC(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    // Only the final states are reported: STATE_ON as true, STATE_OFF as false.
    public static void RegisterNFC(Activity activity, final implNfcStateListener listener) {
        unRegisterNFC(activity);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
                    listener.onNfcState(state == NfcAdapter.STATE_ON);
                }
            }
        };
        mStateReceivers.put(activity, receiver);
        activity.registerReceiver(receiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    }

    public static void unRegisterNFC(Activity activity) {
        BroadcastReceiver receiver = mStateReceivers.remove(activity);
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }
}
