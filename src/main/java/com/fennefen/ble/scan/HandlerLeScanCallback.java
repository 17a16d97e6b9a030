/*
 * Turns scan events posted as handler messages into replies on a Flutter basic message channel.
 * handleMessage reads the "ECode" serializable from the message bundle and passes it on. The reply
 * is rebuilt from the whole shared bleBaseScan device list each time, so every message resends all
 * devices found so far.
 */
package com.fennefen.ble.scan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lantafen.utilsEnum.EnumECode;

import io.flutter.plugin.common.BasicMessageChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerLeScanCallback extends Handler {

    private static String TAG = "HandlerLeScanCallback";
    private WeakReference<Activity> mActivity;
    private BasicMessageChannel mMessageChannel = null;


    public HandlerLeScanCallback(Activity context,BasicMessageChannel messageChannel) {
        mActivity = new WeakReference<>(context);
        mMessageChannel = messageChannel;
    }

    /**
     * Only the name, identifier and state strings are copied, because the standard codec cannot
     * encode the "device" bean. All three keys must be non-null.
     */
    private void Notify_Flutter_leScan_Result(EnumECode ECode) {
        List<Map<String,String>> scanResultList = new ArrayList<>();
        for (int i=0;i< bleBaseScan.getDeviceList().size();i++) {
            Map<String,Object> element = bleBaseScan.getDeviceList().get(i);
            Map<String,String> mapData = new HashMap();
            mapData.put("name",element.get("name").toString());
            mapData.put("identifier", element.get("identifier").toString());
            mapData.put("state", element.get("state").toString());
            scanResultList.add(mapData);
        }

        // BLE_SCH_DEVICES sends code "1". Any other code, such as the empty-scan one, sends "0"
        // with the current list. A null code throws here.
        switch (ECode) {
            case BLE_SCH_DEVICES: {
                Map<String,Object> replyMap = new HashMap();
                replyMap.put("code","1");
                replyMap.put("response",scanResultList);
                mMessageChannel.send(replyMap);
            }
            break;

            default: {
                Map<String,Object> replyMap = new HashMap();
                replyMap.put("code","0");
                replyMap.put("response",scanResultList);
                mMessageChannel.send(replyMap);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        EnumECode ECode = (EnumECode) data.getSerializable("ECode");
        Notify_Flutter_leScan_Result(ECode);
    }
}
