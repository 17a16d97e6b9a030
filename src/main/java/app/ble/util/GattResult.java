/*
 * Holds one GATT outcome: the device, a status code and a private copy of any data bytes.
 */
package app.ble.util;

import android.bluetooth.BluetoothDevice;

public class GattResult {
	public int status;
	public byte[] data ;
	public BluetoothDevice device;
	public GattResult(BluetoothDevice device, int status, byte [] data){
		this.device = device;
		setStatus(status);
		setData(data);
	}
	
	public void setStatus(int status){
		this.status = status;
	}
	
	public void setData(byte [] data){
		// Copies only non-null, non-empty arrays; otherwise the earlier data stays, which is null
		// right after construction.
		if ((data != null) && (data.length > 0)){
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
		}
	}
}
