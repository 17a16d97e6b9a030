/*
 * Connects to a card reader through a CommandClient taken from the device library after
 * DeviceInit, and reports results to the window Handler. LeCreateObject must run first: it
 * initialises the device for FTY_HANGTIANXINXI and copies the shared proxy, which the connect,
 * disconnect and status calls use. LeConnectToDevice reuses a ready link to the same address and
 * closes one to another address. It then connects on a background thread, marking the matching
 * entry of the shared scan list as connected and posting BLE_CNNT_SUCCEED, or posting
 * BLE_CNNT_FAILED.
 */
package com.fennefen.ble.connect.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.lantafen.BaseDevice.DeviceOfHTXX;
import com.lantafen.utils.Entrance;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.fennefen.ble.basic.ILeBase;
import com.fennefen.ble.basic.UtilsMessage;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import app.bluetooth.command.CommandClient;

import java.util.List;
import java.util.Map;

public class hxBLEReaderCallback implements ILeBase {
    private static String TAG = hxBLEReaderCallback.class.getSimpleName();
    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * Shared scan list: each entry is a map with the device address under "identifier" and a
     * display status under "state".
     */
    private List<Map<String, Object>> mLeList;
    private CommandClient mPeripheralProxy;
    private ScanDeviceBean mConnectedDev = null;

    public hxBLEReaderCallback(Context context, Handler handler, List<Map<String, Object>> leScanList) {
        mContext = context;
        mHandler = handler;
        mLeList = leScanList;
        mPeripheralProxy = null;
    }

    @Override
    public void LeConnectToDevice(ScanDeviceBean sb) {
        final String devAddr = sb.getDevice().getAddress();
        // An open link to the requested address is kept as it is. A link to another address is
        // closed first.
        if (mPeripheralProxy != null && mPeripheralProxy.isReady()) {
            if (devAddr.equals(mPeripheralProxy.getAddress()))
                return;
            // 断开连接
            mPeripheralProxy.close();
        }
        // 开始连接
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread so the caller returns at once; the result reaches the
                // window only through the Handler.
                if (mPeripheralProxy.connectDevice(devAddr)) {
                    // If the address is not in the scan list, no success message is posted even
                    // though connectDevice succeeded.
                    for (int i = 0; i < mLeList.size(); i++) {
                        String macAddress = mLeList.get(i).get("identifier").toString();
                        // 匹配成功
                        if (devAddr.equals(macAddress)) {
                            mLeList.get(i).put("state", "已连接");
                            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_SUCCEED);
                            break;
                        }
                    }
                } else {
                    UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_FAILED);
                }
            }
        }).start();
    }

    @Override
    public void LeCreateObject(Activity activity) {
        if (!Entrance.DeviceInit(EnumFactory.FTY_HANGTIANXINXI, activity)) {
            // An init failure is posted as EC_CARD_NO_ERROR, but the proxy is still copied below
            // whatever the result.
            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.EC_CARD_NO_ERROR);
        }
        // Read after DeviceInit so it picks up the proxy that the initialisation left in
        // DeviceOfHTXX.
        mPeripheralProxy = DeviceOfHTXX.mPeripheralProxy;
    }

    @Override
    public void LeDisconnect() {
        // Does nothing when no proxy exists or the link is not ready.
        if (mPeripheralProxy != null && mPeripheralProxy.isReady()) {
            // 断开连接
            mPeripheralProxy.close();
            mConnectedDev = null;
        }
    }

    @Override
    public void LeFree() {
        LeDisconnect();
    }

    @Override
    public ScanDeviceBean LeGetConnectedDev() {
        return mConnectedDev;
    }

    @Override
    public EnumFactory LeGetFactory() {
        return EnumFactory.FTY_HANGTIANXINXI;
    }

    @Override
    public boolean LeIsConnected() {
        // Connected means a proxy exists and reports ready.
        return mPeripheralProxy != null && mPeripheralProxy.isReady();
    }

    @Override
    public void LeResume(Activity activity) {
    }

    @Override
    public String LeGetVersion() {
        // A fixed string, not read from the device.
        return "htxx";
    }
}
