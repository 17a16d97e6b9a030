package com.sollanex.tkb.btjar.base.inf;

import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

/**
 * Hands the connected RFCOMM socket of a classic reader to its helper.
 */
public interface IClaConnectCallBack {
	void connectSocket(ScanDeviceBean scanDeviceBean, BluetoothSocket socket);
}
