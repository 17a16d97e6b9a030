/*
 * Receives each complete, reassembled frame from the BLE device.
 */
package app.pay.sdk.bluetooth.ble;

import app.ble.service.events.BleListenerBase;

public interface MinipayDataListener extends BleListenerBase {
    void onDataReceived(byte[] data);
}
