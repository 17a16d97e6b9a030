// Stand-in for the BRT BLE card reader (a device) on Robolectric's Bluetooth shadows: the GATT peer that
// ble.command.BleCommander talks to. It serves the Nordic-UART service, accepts the connection, joins the
// packets written to ...0002 into frames, checks each frame's count, CRC-16 (0x8005) and XOR, keeps the
// frame's body (what follows the 12-byte 12 00..00 prefix) and answers it by notifications on ...0003
// with what the reader's answer function gives for that body (null: no answer).
package ble.command;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class BrtReaderPeer {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Hex body of each good frame, or "bad:" and the whole frame when a check fails. */
    public final List<String> frames = new CopyOnWriteArrayList<>();
    private final Function<String, String> answer;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public BrtReaderPeer(BluetoothDevice device, Function<String, String> answer) {
        this.answer = answer;
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    private void attach(final BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] reply = received(c.getValue());
                app.onCharacteristicWrite(g, c, status);
                if (reply != null) {
                    notifyLater(app, gatt, notify, reply);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(50);
                gatt.connect();
            }
        }).start();
    }

    /** Adds one written packet; once a frame is whole, checks it and returns the answer to send, if any. */
    private synchronized byte[] received(byte[] packet) {
        pending.write(packet, 0, packet.length);
        byte[] frame = pending.toByteArray();
        int length = (frame[0] & 0xff) + 1;
        if (frame.length < length) {
            return null;
        }
        pending.reset();
        int crc = 0xffff;
        int xor = 0;
        for (int i = 0; i < length - 1; i++) {
            if (i < length - 3) {
                crc = crc16(crc, frame[i]);
            }
            xor ^= frame[i] & 0xff;
        }
        boolean good = length >= 16 && crc == ((frame[length - 3] & 0xff) << 8 | (frame[length - 2] & 0xff))
                && xor == (frame[length - 1] & 0xff);
        if (!good) {
            frames.add("bad:" + hex(frame, 0, frame.length));
            return null;
        }
        String body = hex(frame, 13, length - 3);
        frames.add(body);
        String reply = answer.apply(body);
        return reply == null ? null : bytes(reply);
    }

    /** Sends the answer as the reader does, a moment after the request, in notifications of 20 bytes at most. */
    private static void notifyLater(final BluetoothGattCallback app, final BluetoothGatt gatt,
                                    final BluetoothGattCharacteristic notify, final byte[] reply) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(200);
                for (int i = 0; i < reply.length; i += 20) {
                    notify.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                    app.onCharacteristicChanged(gatt, notify);
                }
            }
        }).start();
    }

    private static int crc16(int crc, byte b) {
        for (int bit = 0; bit < 8; bit++) {
            boolean top = (((crc >> 15) ^ (b >> (7 - bit))) & 1) != 0;
            crc = ((crc << 1) ^ (top ? 0x8005 : 0)) & 0xffff;
        }
        return crc;
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
