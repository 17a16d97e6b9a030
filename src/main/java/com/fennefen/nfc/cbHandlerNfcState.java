/*
 * Handler that reports NFC tag connection state to Flutter, sending a code and a fixed message
 * chosen by msg.what.
 */
package com.fennefen.nfc;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class cbHandlerNfcState extends Handler {
    /**
     * Used as Message.what values by NfcCardObject.onNewIntent.
     */
    public static final int NFC_STATE_NOT_CONNECTED = 0;
    public static final int NFC_STATE_CONNECTED = 1;

    private WeakReference<Activity> mActivity = null;
    private BasicMessageChannel mMessageChannel = null;
    private static String TAG = "cbHandlerNfcState";
    public cbHandlerNfcState(Activity activity,BasicMessageChannel channel)
    {
        mActivity = new WeakReference<Activity>(activity);
        mMessageChannel = channel;
    }


    @Override
    public void handleMessage(Message msg) {
        Map<String, Object> data = new HashMap();
        // Only NFC_STATE_CONNECTED maps to code "1"; 0 and any other value fall to the default
        // branch and map to "0".
        switch (msg.what) {
            case NFC_STATE_CONNECTED:
                data.put("code", "1");
                data.put("response", "NFC已连接");
                mMessageChannel.send(data);
                Log.d(TAG, "NFC已连接 : ---------------------------");
                break;
            default:
                data.put("code", "0");
                data.put("response", "NFC未连接");
                mMessageChannel.send(data);
                Log.d(TAG, "NFC未连接 : ---------------------------");
                break;
        }
    }
}
