package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens RFCOMM sockets to a classic device.
 */
public class ImprovedBluetoothDevice {
	private final BluetoothDevice mDevice;

	public ImprovedBluetoothDevice(BluetoothDevice device) {
		mDevice = device;
	}

	public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return mDevice.createRfcommSocketToServiceRecord(uuid);
	}

	public BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
	}
}
