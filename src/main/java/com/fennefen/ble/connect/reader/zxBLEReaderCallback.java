/*
 * Drives a reader through a BlueToothHelper, built with the scan object and with this class as the
 * connection callback, and reports link events to the window Handler. LeCreateObject must run
 * first: it builds the helper, publishes it in DeviceOfZXBLE.bthHelper for the device library, and
 * initialises the device for FTY_ZHEXING. LeConnectToDevice skips a request for the address
 * already connected; otherwise it drops the current link, stops scanning and connects. gattConnect
 * and gattDisconnect update "state" in the scan list shared with bleScanObject, and bActiveDisc
 * keeps disconnects requested through LeDisconnect from being reported.
 */
package com.fennefen.ble.connect.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lantafen.BaseDevice.DeviceOfZXBLE;
import com.lantafen.utils.Entrance;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.fennefen.ble.basic.ILeBase;
import com.fennefen.ble.basic.UtilsMessage;
import com.fennefen.ble.scan.bleScanObject;
import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.helper.ble.BlueToothBleHelper;

import java.util.List;
import java.util.Map;

public class zxBLEReaderCallback implements IConnectCallBack, ILeBase {
    private static String TAG = zxBLEReaderCallback.class.getSimpleName();
    private Context mContext = null;
    private Handler mHandler = null;
    private BlueToothHelper mBTHelper = null;
    private bleScanObject mScanCallback = null;
    /**
     * Taken from the scan object at construction, so scan results and connect states share one
     * list.
     */
    private List<Map<String, Object>> mLeList = null;
    /**
     * Set by LeDisconnect and cleared by the next gattDisconnect that matches a listed device, so
     * that event posts no message.
     */
    private boolean bActiveDisc = false;
    private ScanDeviceBean mConnectedDev = null;
    /**
     * Milliseconds to wait after a successful GATT connection before reporting it.
     */
    private final int BLE_CONNECT_INIT_TIME = 1200;

    public zxBLEReaderCallback(Context context, Handler handler, bleScanObject cb) {
        super();
        mContext = context;
        mHandler = handler;
        mScanCallback = cb;
        mLeList = cb.getLeScanDeviceList();
        bActiveDisc = false;
    }

    @Override
    public void LeConnectToDevice(ScanDeviceBean sb) {
        // A request for the device already connected returns without touching the link or the
        // scan.
        if (mBTHelper != null && mBTHelper.isConnected()) {
            ScanDeviceBean dev = mBTHelper.getConnectedDev();
            if (sb.getDevice().getAddress().equals(dev.getDevice().getAddress()))
                return;
            mBTHelper.disConnected();
        }
        // 连接前关闭扫描
        mBTHelper.stopScan();
        mBTHelper.connect(sb);
    }

    @Override
    public void LeCreateObject(Activity activity) {
        // 蓝牙接口对象
        mBTHelper = BlueToothHelper.getInstrance().build(activity, mScanCallback, this);
        // Published statically so the device library works with this same helper instance.
        DeviceOfZXBLE.bthHelper = mBTHelper;
        // 设备初始化
        if (!Entrance.DeviceInit(EnumFactory.FTY_ZHEXING, mContext)) {
            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.EC_CARD_NO_ERROR);
        }
    }

    @Override
    public void LeDisconnect() {
        if (mBTHelper != null && mBTHelper.isConnected()) {
            // Set before disConnected so the gattDisconnect that follows sees it and posts
            // nothing.
            bActiveDisc = true;
            mBTHelper.disConnected();
        }
    }

    @Override
    public void LeFree() {
        // The link is dropped first, then the service is unbound and both receivers are
        // unregistered, and finally build is called with nulls to clear the helper's references.
        LeDisconnect();
        if (mBTHelper != null) {
            mBTHelper.unbindService();
            mBTHelper.unregisterReceiver();
        }
        BlueToothBleHelper.getInstance().unregisterReceiver();
        // 清空对象
        mBTHelper.build(null, null, null);
    }

    @Override
    public ScanDeviceBean LeGetConnectedDev() {
        return mConnectedDev;
    }

    @Override
    public EnumFactory LeGetFactory() {
        return EnumFactory.FTY_ZHEXING;
    }

    @Override
    public String LeGetVersion() {
        try {
            // getDevVer may throw; any exception is printed and null is returned.
            return mBTHelper.getDevVer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean LeIsConnected() {
        return (mBTHelper != null && mBTHelper.isConnected());
    }

    @Override
    public void LeResume(Activity activity) {
        // Rebuilds the helper with the new activity, keeping the same scan object and callback.
        if (mBTHelper != null) {
            mBTHelper.build(activity, mScanCallback, this);
        }
    }

    @Override
    public void devBondNone(ScanDeviceBean scanDeviceBean) {
    }

    @Override
    public void devBonding(ScanDeviceBean scanDeviceBean) {
    }

    @Override
    public void devBonded(ScanDeviceBean scanDeviceBean) {
    }

    @Override
    public void connectError(BTException e) {
        // Connection errors are only logged; no status is posted to the Handler.
        if (e != null) {
            Log.i(TAG, "BlueTooth Exception : " + e.getMessage());
        }
    }

    @Override
    public void writeDescriptorStatus(boolean b) {
    }

    // 连接完成响应事件
    @Override
    public void gattConnect(final ScanDeviceBean dev) {
        // A gattConnect while the helper reports no connection is posted at once as
        // BLE_CNNT_FAILED.
        if (mBTHelper.isConnected()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 遍历查找当前连接的设备
                    for (int i = 0; i < mLeList.size(); i++) {
                        String macAddress = mLeList.get(i).get("identifier").toString();
                        // 匹配成功
                        if (dev.getDevice().getAddress().equals(macAddress)) {
                            mLeList.get(i).put("state", "已连接");
                            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_SUCCEED);
                            break;
                        }
                    }
                }
            }, BLE_CONNECT_INIT_TIME);
        } else {
            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_FAILED);
        }
    }

    // 连接断开响应事件
    @Override
    public void gattDisconnect(ScanDeviceBean dev) {
        // Only the first entry with the same address is updated. bActiveDisc is cleared only when
        // a match is found, so a disconnect of an unlisted device leaves it set.
        for (int i = 0; i < mLeList.size(); i++) {
            String macAddress = mLeList.get(i).get("identifier").toString();
            // 匹配成功
            if (dev.getDevice().getAddress().equals(macAddress)) {
                mLeList.get(i).put("state", "未连接");
                if (!bActiveDisc)
                    UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_DISCNNT_SUCCEED);
                bActiveDisc = false;
                return;
            }
        }
    }
}
