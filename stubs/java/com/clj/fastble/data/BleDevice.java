// Stand-in for FastBle's com.clj.fastble.data.BleDevice (FastBle is served by no registry): the BLE
// device a caller hands to ble.command.BleCommander, wrapping Android's BluetoothDevice.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }
}
