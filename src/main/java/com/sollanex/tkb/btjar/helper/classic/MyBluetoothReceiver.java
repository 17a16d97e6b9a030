/*
 * Turns system Bluetooth broadcasts into calls on a scan listener and a connection listener. Each
 * intent's device is wrapped in a ScanDeviceBean and logged before the action is examined. A
 * discovery result is dropped if BleUtil already reports it as found, or, below SDK 18, if BleUtil
 * classes it as an LE device; otherwise the listener receives BleUtil.devs and the new device. ACL
 * disconnects go to gattDisconnect. Bond-state changes for named devices go to devBondNone,
 * devBonding or devBonded, chosen from the device's current bond state.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.utils.BleUtil;
import com.sollanex.tkb.btjar.utils.L;
import com.sollanex.tkb.btjar.utils.Utils;

public class MyBluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = MyBluetoothReceiver.class.getSimpleName();
    private static String the_name = "";
    private IScanBlueTooth iScanBlueTooth;
    private IConnectCallBack iConnectCallBack;

    public MyBluetoothReceiver(IScanBlueTooth iScanBlueTooth, IConnectCallBack iConnectCallBack) {
        this.iScanBlueTooth = iScanBlueTooth;
        this.iConnectCallBack = iConnectCallBack;
    }

    public static String get_dev_name() {
        return the_name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        ScanDeviceBean scanBlueToothDevBean = new ScanDeviceBean(mDevice);
        L.e(TAG + ":" + mDevice.getName() + ":" + mDevice.getAddress());
        if (BluetoothDevice.ACTION_FOUND.equals(action)) { // 找到设备
            if (null != iScanBlueTooth) {
                // Discovery is deduplicated through the same BleUtil state that the LE scanner
                // uses.
                if (BleUtil.isDevFinded(scanBlueToothDevBean)) return;
                // On SDK levels below 18, devices that BleUtil classes as LE are not reported to
                // the listener.
                if (Utils.getSDK() < 18) {
                    if (BleUtil.isBleDev(scanBlueToothDevBean)) {
                        return;
                    }
                }
                // Only reached when a scan listener is set; with no listener, found devices are
                // not checked against or passed through BleUtil here.
                iScanBlueTooth.scanBlueTooth(BleUtil.devs, scanBlueToothDevBean, null);
            }

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {


            if (mDevice == null) {
                return;
            }
            if (iConnectCallBack != null) {
                iConnectCallBack.gattDisconnect(scanBlueToothDevBean);
            }

        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // Bond changes for devices without a name are ignored, and the state is read from the
            // device itself rather than from the intent's extras.
            if (mDevice != null && mDevice.getName() != null) {
                int dev_state = mDevice.getBondState();
                // A bond state outside the three handled values falls through with no callback.
                switch (dev_state) {
                    case BluetoothDevice.BOND_NONE:    //10
                        if (iConnectCallBack != null) {
                            iConnectCallBack.devBondNone(scanBlueToothDevBean);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDING:    //11
                        if (iConnectCallBack != null) {
                            iConnectCallBack.devBonding(scanBlueToothDevBean);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:    //12
                        if (iConnectCallBack != null) {
                            iConnectCallBack.devBonded(scanBlueToothDevBean);
                        }
                        break;
                }
            }

        }

    }

    /**
     * Replaces only the scan listener; the connection listener can be set only through the
     * constructor.
     */
    public void setCallBack(IScanBlueTooth iScanBlueTooth) {
        this.iScanBlueTooth = iScanBlueTooth;
    }
}
