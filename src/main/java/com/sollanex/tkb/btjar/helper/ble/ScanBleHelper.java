/*
 * Runs Bluetooth LE discovery through one shared instance. scan stores the listener, initData
 * checks LE support, gets the adapter and checks that it is enabled, and then the adapter's LE
 * scan starts with a single callback object. A failed check reaches the listener as a BTException
 * with code 1000, 1001 or 1002 and null device arguments. Each scan result is wrapped in a
 * ScanDeviceBean and dropped if BleUtil already reports it as found; otherwise it goes to the
 * listener along with BleUtil.devs. stopScan passes the same callback object, which lets the
 * adapter match it to the running scan.
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.utils.AppContextUtil;
import com.sollanex.tkb.btjar.utils.BleUtil;

@SuppressLint("NewApi")
public class ScanBleHelper {
    /**
     * Set only in initData, so it stays null if the first check fails on the first scan; scan and
     * stopScan skip adapter calls while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private static ScanBleHelper scanBleHelper;
    /**
     * Replaced on every scan call and read later by the scan callback, so results go to whichever
     * listener was passed last.
     */
    public IScanBlueTooth iScanBlueTooth;

    private ScanBleHelper() {
    }

    /**
     * Creates the instance on first use; later calls return the same object, so every caller
     * shares its adapter and listener.
     */
    public static ScanBleHelper getInstrance() {
        if (scanBleHelper == null) {
            scanBleHelper = new ScanBleHelper();
        }
        return scanBleHelper;
    }

    private void initData() {
        //检查设备是否支持蓝牙ble
        if (!AppContextUtil.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (iScanBlueTooth != null)
                iScanBlueTooth.scanBlueTooth(null, null, new BTException("\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259ble", 1000));
            return;
        }
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) AppContextUtil.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        //判断是否支持蓝牙
        if (mBluetoothAdapter == null) {
            if (iScanBlueTooth != null)
                iScanBlueTooth.scanBlueTooth(null, null, new BTException("\u624b\u673a\u4e0d\u652f\u6301\u84dd\u7259", 1001));
            return;
        }
        //判断是否开启蓝牙
        if (!mBluetoothAdapter.isEnabled()) {
            if (iScanBlueTooth != null) {
                iScanBlueTooth.scanBlueTooth(null, null, new BTException("\u84dd\u7259\u672a\u5f00\u542f", 1002));
            }
        }

    }

    /**
     * 开始扫描
     */
    public void scan(IScanBlueTooth iScanBlueTooth) {
        this.iScanBlueTooth = iScanBlueTooth;
        initData();
        if (mBluetoothAdapter!=null){
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * 扫描回调，过滤掉重复
     */
    private LeScanCallback mLeScanCallback =
            new LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bt, final int rssi, byte[] scanRecord) {
                    ScanDeviceBean scanDeviceBean = new ScanDeviceBean(bt, rssi, scanRecord);
                    // A device that BleUtil already reports as found is not passed to the listener
                    // again.
                    if( BleUtil.isDevFinded(scanDeviceBean)) {
                        return;
                    }

                    if (iScanBlueTooth != null) {
                        // The listener receives the whole BleUtil.devs list together with the
                        // device that triggered this call.
                        iScanBlueTooth.scanBlueTooth(BleUtil.devs, scanDeviceBean, null);
                    }

                }
            };

    public void stopScan() {
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

}
