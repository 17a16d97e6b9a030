/*
 * Callbacks that report a Bluetooth connection's progress (connecting, connected, disconnected,
 * failures), plus one that passes a BluetoothDevice along.
 */
package f.o.a.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener {
    /**
     * 当蓝牙连接上之后，回调此方法
     */
    void onBluetoothConnected();

    void onBluetoothDeliverPrepare(BluetoothDevice bluetoothDevice);

    /**
     * 连接异常
     */
    void onException(Exception exception);

    /**
     * 连接
     */
    void onConnecting();

    /**
     * 连接断开
     */
    void onDisconnected();
}
