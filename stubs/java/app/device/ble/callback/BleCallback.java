// Stand-in for FastBle's write callback, as the code names it in app.device.ble (FastBle is served
// by no registry): told when a write to the device fails.
package app.device.ble.callback;

import app.ble.exception.BleException;

public abstract class BleCallback {
    public abstract void onFailure(BleException exception);
}
