package com.sollanex.tkb.btjar.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan. A device from an LE scan is a BLE device; one from classic discovery
 * is not, until BleUtil.isBleDev says otherwise.
 */
public class ScanDeviceBean {
	private BluetoothDevice device;
	private int rssi;
	private byte[] scanRecord;
	private boolean isBle;

	public ScanDeviceBean(BluetoothDevice device) {
		this.device = device;
	}

	public ScanDeviceBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.isBle = true;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public int getRssi() {
		return rssi;
	}

	public byte[] getScanRecord() {
		return scanRecord;
	}

	public boolean isBle() {
		return isBle;
	}

	public void setIsBle(boolean isBle) {
		this.isBle = isBle;
	}
}
