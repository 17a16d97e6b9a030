/*
 * Callbacks for Bluetooth LE events: connection state, service discovery, RSSI reads,
 * characteristic changes, OTA results and a parameter change that returns an int.
 */
package app.ble.util;

public interface BleCallback {   
    public int onChangeBLEParameter();
	public void onConnectGatt(int state, Object newValue);
	public void onServicesDiscovered(int status, Object newValue);
	public void onReadRemoteRssi(int rssi);
	public void onCharacteristicChanged(int status, Object tel);
	public void onOTA(int err,Object tel);
}
