/*
 * Contract for sending an APDU string over BLE and reading a GATT characteristic; write may throw
 * CardException.
 */
package com.sollanex.tkb.btjar.base;

import android.bluetooth.BluetoothGattCharacteristic;

import com.sollanex.tkb.btjar.exception.CardException;

public interface OperateCardBLEInterface {
	public String write(String apduStr,int delay,boolean isNeedReturn,boolean isWrite) throws CardException;
	public String read(BluetoothGattCharacteristic readChar);
}
