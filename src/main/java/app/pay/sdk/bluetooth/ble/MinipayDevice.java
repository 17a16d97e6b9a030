/*
 * Drives a BLE device through one GATT service that has a write characteristic and a notify
 * characteristic. send wraps a command through SecureChannel, then sendNextChunk writes it in
 * slices of at most 20 bytes, each write-completion callback triggering the next slice. Incoming
 * notifications are reassembled into one frame whose size comes from its header, and the complete
 * frame goes to the listener. GattOperations resolves the characteristics after discovery, queues
 * the notification setup and clears the characteristics on disconnect.
 */
package app.pay.sdk.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import app.pay.sdk.bluetooth.ble.base.BleDeviceBase;
import app.apdu.SecureChannel;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class MinipayDevice extends BleDeviceBase<MinipayDataListener> {

    /**
     *UUID
     */
    public static final UUID SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    final static UUID WRITE_CHAR_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    final static UUID NOTIFY_CHAR_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");


    /**
     * 蓝牙通信
     * 1.数据发送特性值
     * 2.数据接收特性值
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;


    private final Operations operations = new GattOperations();

    public MinipayDevice(Context ctx) {
        super(ctx);
    }

    /**
     * Outbound state shared by send and the write callback: the whole framed command and the index
     * of its next unsent byte.
     */
    private byte[] pendingData;
    private int sendOffset;

    /**
     * 发送数据
     */
    final synchronized void sendNextChunk() {
        // Example: 45 bytes go out as 20, 20 and 5, and the write callback after the last slice
        // reaches the else branch, which clears the state.
        if (pendingData.length - sendOffset > 0) {

            int length = 20;
            if (pendingData.length - sendOffset > 20) {
                length = 20;
            } else {
                length = pendingData.length - sendOffset;
            }

            byte[] chunk = new byte[length];
            System.arraycopy(pendingData, sendOffset, chunk, 0, chunk.length);
            FileLogger.log("MinipayDevice", "每次发送:" + HexUtil.toHex(chunk));
            writeCharacteristic.setValue(chunk);
            sendOffset += chunk.length;
            writeGatt(writeCharacteristic);
        } else {
            pendingData = null;
            sendOffset = 0;
        }
    }

    /**
     * Inbound state: the frame being assembled and the number of bytes received so far; a null
     * buffer means no frame is in progress.
     */
    byte[] receiveBuffer;
    int receivedLength;

    /**
     * Drops any partial frame, so the next notification must start a new one.
     */
    public void reset() {
        receiveBuffer = null;
        receivedLength = 0;
    }

    /**
     * 普通指令发送
     * 1.构造指令
     * 2.发送数据
     * @param data
     */
    public void send(byte[] data) {
        byte[] res = SecureChannel.buildSecureCommand(HexUtil.toHex(data));
        pendingData = new byte[res.length];
        System.arraycopy(res, 0, pendingData, 0, res.length);
        FileLogger.log("MinipayDevice", "发送 data " + HexUtil.toHex(pendingData));
        // Sending restarts at offset 0 with the new array, replacing any unfinished earlier
        // command.
        sendOffset = 0;
        sendNextChunk();
    }

    @Override
    protected Operations createOperations() {
        return operations;
    }


    /**
     * 蓝牙连接后的GATT操作
     */
    class GattOperations extends Operations {
        @Override
        protected Queue<Operation> createQueue(BluetoothGatt gatt) {
            /**
             * 开启Notify接口
             * 1.需要一个写特性值
             * 2.需要一个接收特性值
             */
            LinkedList<Operation> ops = new LinkedList<>();
            // Enabling notifications on the receive characteristic is the only setup step, and it
            // needs discoverServices to have resolved that characteristic first.
            ops.push(Operation.enableNotification(notifyCharacteristic));
            return ops;
        }

        @Override
        public boolean discoverServices(BluetoothGatt gatt) {
            for (BluetoothGattService ser : gatt.getServices()) {
                FileLogger.log("MinipayDevice", "ser.UUID:" + ser.getUuid().toString());
            }

            // Discovery fails unless the service and both characteristics are present.
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service == null)
                return false;
            writeCharacteristic = service.getCharacteristic(WRITE_CHAR_UUID);
            if (writeCharacteristic == null)
                return false;
            notifyCharacteristic = service.getCharacteristic(NOTIFY_CHAR_UUID);
            if (notifyCharacteristic == null)
                return false;

            return true;
        }

    /**
     * 蓝牙所有响应都会在这里
     * @param gatt
     * @param characteristic
     */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_CHAR_UUID.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                FileLogger.log("MinipayDevice", "接收 data : " + HexUtil.toHex(data));
                if (data.length == 0)
                    return;

                if (receiveBuffer == null) {
                    receivedLength = 0;
                    // A new frame must start with 0x5b and carry at least four bytes; anything
                    // else that arrives while idle is dropped.
                    if (data[0] == 0x5b && data.length >= 4) {
                        // Body length is byte 2 plus the low nibble of byte 3 shifted up eight
                        // bits, and four header bytes are added: bytes 0x10 and 0x21 give 16 + 256
                        // = 272, so 276 bytes are expected.
                        int bodyLength = ((data[2] & 0xff) << 0) + ((data[3] & 0xff & 0x0f) << 8);
                        receiveBuffer = new byte[bodyLength + 4];
                        int copyLength = Math.min(data.length, receiveBuffer.length);
                        System.arraycopy(data, 0, receiveBuffer, 0, copyLength);
                        receivedLength += copyLength;
                    } else {
                        return;
                    }
                } else {
                    // Continuation packets are appended, and bytes beyond the expected total are
                    // discarded.
                    int copyLength = Math.min(data.length, receiveBuffer.length - receivedLength);
                    System.arraycopy(data, 0, receiveBuffer, receivedLength, copyLength);
                    receivedLength += copyLength;
                }
                // Once the buffer is full it is delivered and cleared, so the next notification
                // must carry a fresh header.
                if (receivedLength >= receiveBuffer.length) {
                    // 数据接收完整后通知listener
                    listener.onDataReceived(receiveBuffer);
                    receiveBuffer = null;
                    receivedLength = 0;
                }
            }
        }

        @Override
        protected void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each confirmed write sends the next slice, so only one write is outstanding at a
            // time.
            if (WRITE_CHAR_UUID.equals(characteristic.getUuid())) {
                sendNextChunk();
            }
        }

        @Override
        protected void onDisconnected() {
            writeCharacteristic = null;
            notifyCharacteristic = null;
        }

    }

}
