// Stand-in for FastBle's notify callback, as the code names it in app.device.ble (FastBle is served
// by no registry): receives each notification of the characteristic it is registered for.
package app.device.ble.callback;

public abstract class BleCommandBase {
    public abstract void onCharacteristicChanged(byte[] data);
}
