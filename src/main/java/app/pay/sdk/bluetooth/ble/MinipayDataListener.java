package app.pay.sdk.bluetooth.ble;

import app.pay.sdk.bluetooth.ble.base.BleListenerBase;

public interface MinipayDataListener extends BleListenerBase {
    void onDataReceived(byte[] data);
}
