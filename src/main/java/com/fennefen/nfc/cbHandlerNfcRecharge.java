/*
 * Handler that turns recharge result messages into maps sent to Flutter over a
 * BasicMessageChannel. Each message carries an EnumECode in its Bundle, and the enum's description
 * becomes the "response" entry. The activity reference is weak and is not read anywhere in this
 * class.
 */
package com.fennefen.nfc;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lantafen.utilsEnum.EnumECode;

import io.flutter.plugin.common.BasicMessageChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class cbHandlerNfcRecharge extends Handler {
    private WeakReference<Activity> mActivity = null;
    private BasicMessageChannel mMessageChannel = null;
    private static String TAG = "HandlerNfcCallback";
    public cbHandlerNfcRecharge(Activity activity,BasicMessageChannel channel)
    {
        mActivity = new WeakReference<Activity>(activity);
        mMessageChannel = channel;
    }

    /**
     * 通知flutter 充值结果
     *
     */
    private void Notify_Flutter_Nfc_Recharge_Result(EnumECode enumECode) {
        Map<String, Object> data = new HashMap();
        // Only CHARGE_SUCCEED yields code "1"; every other code, for example
        // EC_DEVICE_INIT_FAILED, yields code "0" together with that enum's own description.
        switch(enumECode)
        {
            case CHARGE_SUCCEED:
                data.put("code", "1");
                data.put("response", enumECode.getDescription());
                mMessageChannel.send(data);
                Log.d(TAG, "NFC卡充值成功 : ---------------------------");
                break;
            default:
                data.put("code", "0");
                data.put("response", enumECode.getDescription());
                mMessageChannel.send(data);
                Log.d(TAG, "NFC卡充值失败 : ---------------------------");
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bData = msg.getData();
        // Reads the Bundle key "ECode"; if the key is absent the value is null, and switching on a
        // null enum throws NullPointerException.
        EnumECode enumECode = (EnumECode) bData.getSerializable("ECode");

        Notify_Flutter_Nfc_Recharge_Result(enumECode);
    }


}
