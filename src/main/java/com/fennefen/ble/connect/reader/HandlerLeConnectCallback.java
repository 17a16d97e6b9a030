/*
 * Turns reader status codes posted to this Handler into Flutter messages. handleMessage reads an
 * EnumECode from the message's Bundle under "ECode" and routes it: the three link codes go to the
 * connect channel, while CHARGE_SUCCEED and every other code go to the recharge channel. Each
 * message sent is a map with "code" ("1" for success, "0" otherwise) and "response" holding the
 * code's description. The Activity is held only through a weak reference.
 */
package com.fennefen.ble.connect.reader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.lantafen.utils.Entrance;
import com.lantafen.utilsEnum.EnumECode;

import io.flutter.plugin.common.BasicMessageChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class HandlerLeConnectCallback extends Handler {
    private static String TAG = HandlerLeConnectCallback.class.getSimpleName();
    /**
     * Weak, so the handler does not keep the Activity alive.
     */
    private WeakReference<Activity> mActivity;
    private BasicMessageChannel mMC_Connect = null;
    private BasicMessageChannel mMC_Disconnect = null;
    private BasicMessageChannel mMC_Recharge = null;

    public HandlerLeConnectCallback(Activity activity, BasicMessageChannel mMC_Connect, BasicMessageChannel mMC_Disconnect, BasicMessageChannel mMC_Recharge) {
        super();
        mActivity = new WeakReference<>(activity);
        this.mMC_Connect = mMC_Connect;
        this.mMC_Disconnect = mMC_Disconnect;
        this.mMC_Recharge = mMC_Recharge;
    }

    /**
     * Any code other than CHARGE_SUCCEED is reported as a failure; for example EC_CARD_NO_ERROR
     * yields code "0" with that code's description.
     */
    private void Notify_Flutter_Recharge_Result(EnumECode e) {
        Map<String, String> arguments = new HashMap<String, String>();
        switch (e) {
            case CHARGE_SUCCEED:
                arguments.put("code", "1");
                arguments.put("response", e.getDescription());
                mMC_Recharge.send(arguments);
                break;
            default:
                arguments.put("code", "0");
                arguments.put("response", e.getDescription());
                mMC_Recharge.send(arguments);
                break;
        }
    }

    /**
     * A disconnect is reported on the connect channel with code "0", the same as a failed connect.
     * Codes not listed here are dropped without a message.
     */
    private void Notify_Flutter_leCnnt_Result(EnumECode e) {
        Map<String, String> arguments = new HashMap<String, String>();
        switch (e) {
            case BLE_CNNT_SUCCEED:
                arguments.put("code", "1");
                arguments.put("response", e.getDescription());
                mMC_Connect.send(arguments);
                break;
            case BLE_DISCNNT_SUCCEED:
            case BLE_CNNT_FAILED:
                arguments.put("code", "0");
                arguments.put("response", e.getDescription());
                mMC_Connect.send(arguments);
                break;
            default:
                break;
        }
    }

    /**
     * Runs CloseDevice on a new thread so the calling thread returns at once.
     */
    private void closeDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Entrance.getCardOperation().CloseDevice();
            }
        }).start();
    }

    private void chargeFailed(EnumECode e) {
        Notify_Flutter_Recharge_Result(e);
    }

    private void chargeSucceed(EnumECode e) {
        Notify_Flutter_Recharge_Result(e);
    }

    @Override
    public void handleMessage(Message msg) {
        // The sender must put an EnumECode under the key "ECode"; the cast fails for any other
        // serializable value.
        EnumECode e = (EnumECode) msg.getData().getSerializable("ECode");
        switch (e) {
            case BLE_CNNT_SUCCEED:
            case BLE_DISCNNT_SUCCEED:
            case BLE_CNNT_FAILED:
                Notify_Flutter_leCnnt_Result(e);
                break;
            case CHARGE_SUCCEED://充值成功
                chargeSucceed(e);
                break;
            // Everything that is not a link code or CHARGE_SUCCEED is sent to Flutter as a failed
            // recharge, including EC_CARD_NO_ERROR from device init.
            default:
                chargeFailed(e);
                break;
        }
    }
}
