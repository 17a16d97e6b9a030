/*
 * Drives a reader through the BleReader singleton, registering itself as its callback and turning
 * link events into status codes posted to the window Handler. LeCreateObject must run first to set
 * the application, turn off auto-reconnect, register this object and initialise the device for
 * FTY_WQBLE. A connect request only starts a GATT connection. Success is reported later: when
 * onServicesDiscovered sees state 30 with a true result, wqRunnable runs after 1200 ms and looks
 * for the connected address in the shared scan list. bActiveDisc marks disconnects requested here,
 * so only disconnects not requested here reach Flutter.
 */
package com.fennefen.ble.connect.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.lantafen.utils.Entrance;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.fennefen.ble.basic.ILeBase;
import com.fennefen.ble.basic.UtilsMessage;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import app.ble.util.BleCallback;
import app.ble.util.BleReader;
import app.ble.util.GattResult;

import java.util.List;
import java.util.Map;

public class wqBLEReaderCallback implements BleCallback, ILeBase {
    private static String TAG = wqBLEReaderCallback.class.getSimpleName();
    private Context mContext = null;
    private Handler mHandler = null;
    private List<Map<String, Object>> mLeList = null;
    /**
     * Set by LeDisconnect and cleared by each new connect, so a disconnect event after a requested
     * disconnect posts no message.
     */
    private boolean bActiveDisc = false;
    private ScanDeviceBean mConnectedDev = null;
    /**
     * Delay in milliseconds between a successful service discovery and the connected message.
     */
    private final int WQ_BLE_CONNECT_INIT_TIME = 1200;

    public wqBLEReaderCallback(Context context, Handler handler, List<Map<String, Object>> leScanList) {
        super();
        mContext = context;
        mHandler = handler;
        mLeList = leScanList;
        bActiveDisc = false;
    }

    @Override
    public void LeConnectToDevice(ScanDeviceBean sb) {
        // Cleared here so a drop on the new link is reported.
        bActiveDisc = false;
        // Only this result's device address is used for the connection.
        GattResult result = new GattResult(sb.getDevice(), sb.getRssi(), sb.getScanRecord());
        BleReader.getInstance().connectGattByAddress(result.device.getAddress());
    }

    @Override
    public void LeCreateObject(Activity activity) {
        BleReader.getInstance().setApplication2(activity.getApplication());
        // With auto-reconnect off, a dropped link stays down until a new connect request.
        BleReader.getInstance().setAutoReconnect(false);
        BleReader.getInstance().setCallback(this);
        // Uses the Context given to the constructor; a failure is posted as EC_CARD_NO_ERROR.
        if (!Entrance.DeviceInit(EnumFactory.FTY_WQBLE, mContext)) {
            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.EC_CARD_NO_ERROR);
        }
    }

    @Override
    public void LeDisconnect() {
        if (BleReader.getInstance() != null) {
            // Set before the reset so the resulting disconnect event is not forwarded.
            bActiveDisc = true;
            BleReader.getInstance().resetConnection();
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
        return EnumFactory.FTY_WQBLE;
    }

    @Override
    public String LeGetVersion() {
        // String.valueOf turns whatever value the library returns into text.
        return String.valueOf(BleReader.getInstance().getFirmwareVersion2());
    }

    @Override
    public boolean LeIsConnected() {
        return BleReader.getInstance().isServiceConnected2();
    }

    @Override
    public void LeResume(Activity activity) {
    }

    @Override
    public void onCharacteristicChanged(int i, Object o) {
    }

    @Override
    public int onChangeBLEParameter() {
        // Only this one device model gets preset 2; every other model returns 0.
        if (Build.MODEL.equals("SM-C9000")) {
            return BleReader.getInstance().setBleParameterPreset(2);
        }
        return 0;
    }

    @Override
    public void onConnectGatt(int state, Object o) {

        // The callback passes the device address as its object.
        String mac = (String) o;

        // Only state 1 is handled. The matching scan entry is marked not connected, and
        // BLE_DISCNNT_SUCCEED is posted unless LeDisconnect requested it; the flag stays set until
        // the next LeConnectToDevice.
        if (state == 1) {
            for (int i = 0; i < mLeList.size(); i++) {
                String macAddress = mLeList.get(i).get("identifier").toString();
                // 匹配成功
                if (mac.equals(macAddress)) {
                    mLeList.get(i).put("state", "未连接");
                    if (!bActiveDisc)
                        UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_DISCNNT_SUCCEED);
                    break;
                }
            }
        }
    }

    public void onLeScan(List<GattResult> list) {
    }

    @Override
    public void onOTA(int i, Object o) {
    }

    @Override
    public void onReadRemoteRssi(int i) {
    }

    // 查找服务完成响应事件
    @Override
    public void onServicesDiscovered(int state, Object obj) {
        // Any other state is ignored.
        if (state == 30) {
            // 匹配服务成功
            if ((Boolean) obj) {
                // 等待初始化完毕后发送连接成功的消息
                mHandler.postDelayed(wqRunnable, WQ_BLE_CONNECT_INIT_TIME);
            } else {
                // A false discovery result reports failure at once, without the delay.
                UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_FAILED);
            }
        }
    }

    /**
     * Compares each scan entry with the address BleReader currently holds; if none matches,
     * nothing is sent.
     */
    Runnable wqRunnable = new Runnable() {
        @Override
        public void run() {
            // 遍历查找当前连接的设备
            for (int i = 0; i < mLeList.size(); i++) {
                String macAddress = mLeList.get(i).get("identifier").toString();
                // 匹配成功
                if (BleReader.getInstance().getDevice().device.getAddress().equals(macAddress)) {
                    mLeList.get(i).put("state", "已连接");
                    UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_SUCCEED);
                    break;
                }
            }
        }
    };
}
