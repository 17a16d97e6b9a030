package app.pay.sdk.bluetooth.ble.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.ble.service.events.BleListenerBase;

import java.util.Queue;
import java.util.UUID;

/**
 * GATT client of one LE device. After the link comes up it discovers the services, lets the
 * subclass pick its characteristics, runs the subclass's queue of set-up operations one by one and
 * then reports the device connected and ready, so a command can be sent as soon as the listener
 * hears of it. A device without the subclass's services is reported missing and handed back
 * through onReadyCallback.
 */
public abstract class BleDeviceBase<L extends BleListenerBase> {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    protected L listener;
    private BluetoothGatt gatt;
    private Operations operations;
    private Queue<Operation> queue;
    private boolean userDisconnected;

    public BleDeviceBase(Context context) {
        this.context = context;
    }

    public void setDataListener(L listener) {
        this.listener = listener;
    }

    /** The subclass's view of the GATT link. */
    protected abstract Operations createOperations();

    public void connect(BluetoothDevice device) {
        disconnect();
        operations = createOperations();
        userDisconnected = false;
        gatt = device.connectGatt(context, false, callback);
    }

    /** Drops the link; the listener hears onDisconnected when it is down. */
    public void close() {
        userDisconnected = true;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Releases the link at once, with no further events. */
    public void disconnect() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    protected boolean writeGatt(BluetoothGattCharacteristic characteristic) {
        return gatt != null && gatt.writeCharacteristic(characteristic);
    }

    private void nextOperation(BluetoothGatt gatt) {
        Operation op = queue.poll();
        if (op == null) {
            listener.onConnected();
            listener.onDeviceReady();
            return;
        }
        gatt.setCharacteristicNotification(op.characteristic, true);
        BluetoothGattDescriptor descriptor = op.characteristic.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                operations.onDisconnected();
                disconnect();
                if (userDisconnected) {
                    listener.onDisconnected();
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onConnectionLost();
                } else {
                    listener.onError("Error on connection state change", status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("Error on discovering services", status);
            } else if (operations.discoverServices(gatt)) {
                listener.onServicesDiscovered(false);
                queue = operations.createQueue(gatt);
                nextOperation(gatt);
            } else {
                listener.onServicesMissing();
                listener.onReadyCallback();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                nextOperation(gatt);
            } else {
                listener.onError("Error on writing descriptor", status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            operations.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                operations.onCharacteristicWritten(gatt, characteristic);
            } else {
                listener.onError("Error on writing characteristic", status);
            }
        }
    };

    /** What the subclass does on the link. */
    protected abstract static class Operations {
        /** The set-up operations, run in order once the services are found. */
        protected abstract Queue<Operation> createQueue(BluetoothGatt gatt);

        /** Picks the characteristics; false when the device lacks them. */
        public abstract boolean discoverServices(BluetoothGatt gatt);

        public abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        protected abstract void onDisconnected();
    }

    /** One set-up operation: turning on the notifications of a characteristic. */
    protected static final class Operation {
        private final BluetoothGattCharacteristic characteristic;

        private Operation(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        public static Operation enableNotification(BluetoothGattCharacteristic characteristic) {
            return new Operation(characteristic);
        }
    }
}
