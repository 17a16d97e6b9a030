/*
 * Receives the Bluetooth library's scan callbacks and keeps the matching BLE devices in one static
 * list. It posts a message to the given handler after each addition, or when a scan ends with
 * nothing found. The mode flag, which the subclass sets before scanning, picks which name prefixes
 * count.
 */
package com.fennefen.ble.scan;

import android.os.Handler;
import android.text.TextUtils;

import com.lantafen.utilsEnum.EnumECode;
import com.fennefen.ble.basic.UtilsMessage;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class bleBaseScan implements IScanBlueTooth {

    private static String TAG = "bleBaseScan";

    /**
     * Static, so every instance and HandlerLeScanCallback share one list. Each constructor
     * replaces it with a new empty list.
     */
    public static List<Map<String, Object>> mLeList;
    public Handler mHandler = null;//处理器

    public boolean isScanLeMeter = false;

    public bleBaseScan(Handler handler) {
        mHandler = handler;
        mLeList = new ArrayList<Map<String, Object>>();
    }

    public static List<Map<String, Object>> getDeviceList() {
        return mLeList;
    }

    @Override
    public void scanBlueTooth(List<ScanDeviceBean> list, ScanDeviceBean single, BTException e) {
        // Ignores callbacks that carry an error, no single device or an empty list. It also
        // ignores devices with an empty name or that are not BLE.
        if (e == null && single != null && list != null && list.size() > 0) {
            String name = single.getDevice().getName();
            if (!TextUtils.isEmpty(name) && single.isBle()) {
                // Meter mode accepts only the meter name prefix; otherwise names starting with
                // "ZR", "BJ" or "W1982" are kept. Each entry stores the bean under "device" so
                // leConnect can find it by address.
                if(isScanLeMeter){
                    String wname = "WXchinagas";
                    if (name.startsWith(wname)) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("name", single.getDevice().getName());
                        map.put("identifier", single.getDevice().getAddress());
                        map.put("state", "未连接");
                        map.put("device", single);
                        mLeList.add(map);

                        UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_SCH_DEVICES);
                    }
                }
                else{
                    if (name.startsWith("ZR") || name.startsWith("BJ") || name.startsWith("W1982")) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("name", single.getDevice().getName());
                        map.put("identifier", single.getDevice().getAddress());
                        map.put("state", "未连接");
                        map.put("device", single);
                        mLeList.add(map);

                        UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_SCH_DEVICES);
                    }
                }
            }
        }
    }

    @Override
    public void scanTimeCallBack(int i) {
        // A count of zero or less is taken as the end of the scan. Only if nothing was collected
        // does the handler get BLE_SCH_DEVICES_NULL.
        if (i <= 0) {
            if (null == mLeList || mLeList.size() <= 0) {
                UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_SCH_DEVICES_NULL);
            }
        }
    }
}
