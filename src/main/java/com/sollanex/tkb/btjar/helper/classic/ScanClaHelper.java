/*
 * Runs classic Bluetooth discovery through one shared instance. scan registers a single broadcast
 * receiver on the application context for device-found, connection-state, ACL connect/disconnect
 * and bond-state broadcasts, then starts discovery on the default adapter. The filter fields act
 * as flags, so repeated scans register each group once. unregisterReceiver clears those flags so
 * the next scan registers again, and AppContextUtil must be initialised first.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.utils.AppContextUtil;

public class ScanClaHelper {
    /**
     * Null on devices without a Bluetooth adapter, in which case startScan and stopScan do
     * nothing.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    private ScanClaHelper() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private static ScanClaHelper scanClaHelper;

    /**
     * Built lazily on first call, so the adapter lookup happens once per process.
     */
    public static ScanClaHelper getInstrance() {
        if (scanClaHelper == null) {
            scanClaHelper = new ScanClaHelper();
        }
        return scanClaHelper;
    }

    private MyBluetoothReceiver receiver;
    private IntentFilter filter = null;
    private IntentFilter filter_changed = null;
    private IntentFilter filter_acl = null;

    /**
     * A receiver that already exists is reused with only its scan callback replaced; the connect
     * callback from its first creation stays in place.
     */
    private void initData(IScanBlueTooth callBack, IConnectCallBack iConnectCallBack) {
        if (receiver == null) {
            receiver = new MyBluetoothReceiver(callBack, iConnectCallBack);
        } else {
            receiver.setCallBack(callBack);
        }
        if (filter == null) {
            filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            AppContextUtil.getInstance().registerReceiver(receiver, filter);//注册广播
        }
        if (filter_changed == null) {
            filter_changed = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            AppContextUtil.getInstance().registerReceiver(receiver, filter_changed);//注册广播
        }
        // Built on every call but registered only while filter_acl is null; filter_acl keeps the
        // connect filter purely as that flag.
        IntentFilter intentConnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter intentDisConnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter intentBondStateChangedFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (filter_acl == null) {
            filter_acl = intentConnectFilter;
            AppContextUtil.getInstance().registerReceiver(receiver, intentConnectFilter);
            AppContextUtil.getInstance().registerReceiver(receiver, intentDisConnectFilter);
            AppContextUtil.getInstance().registerReceiver(receiver, intentBondStateChangedFilter);
        }
    }

    public void scan(IScanBlueTooth callBack, IConnectCallBack iConnectCallBack) {
        initData(callBack, iConnectCallBack);
        startScan();
    }

    public void startScan() {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    public void stopScan() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    public void unregisterReceiver() {
        if (AppContextUtil.getInstance() != null && receiver != null) {
            try {
                // One call removes the receiver from every filter it was registered with; the
                // exception thrown when it isn't registered is printed and ignored.
                AppContextUtil.getInstance().unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Resetting the flags makes the next initData register all broadcasts again on the same
        // receiver.
        if (filter_changed != null) {
            filter_changed = null;
        }
        if (filter != null) {
            filter = null;
        }
        filter_acl = null;
    }
}
