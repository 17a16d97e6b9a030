package f.o.a.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import f.o.a.meter.ByteUtils2;
import f.o.a.meter.CommandBuilder;

/**
 * Stand-in for the prepaid gas meter (a device) that BluetoothClient talks to, as a GATT peer on
 * Robolectric's Bluetooth shadows. It lists four services in handle order (1800, 1801, 180A, FF12
 * with write FF01 and notify FF02), reads the command frames written to FF01, and, once FF02's 2902
 * descriptor enables notifications, answers each with a reply frame in notifications of up to 20
 * bytes: flag 0x80|request flag, or 0xC0|request flag with an error code. GATT callbacks arrive on
 * the main looper, as through a Handler. It has no ESAM: MAC1 is random and MAC2 is not checked.
 */
public class GasMeterPeer implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private final String meterNo;
    private final byte[] userNo;
    private byte[] lastRandom = new byte[6];
    private int total, remaining, lastCharge, pending, serial;
    private byte valve = 0x01;
    private boolean notifying, silent;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** meterNo: 12 hex digits; userNo: 16 hex digits; remaining in 0.01 units. */
    public GasMeterPeer(String meterNo, String userNo, int remaining) {
        this.meterNo = meterNo;
        this.userNo = ByteUtils2.hexToBytes(userNo);
        this.remaining = remaining;
        this.total = remaining;
        random.nextBytes(lastRandom);
    }

    public void attach(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** A silent meter (out of range) reads what it is sent but never answers. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getRemaining() {
        return remaining;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt sg = shadowOf(gatt);
        ReflectionHelpers.setField(sg, "discoverableServices", new LinkedHashSet<BluetoothGattService>());
        for (String s : new String[]{"1800", "1801", "180a"}) {
            sg.addDiscoverableService(new BluetoothGattService(uuid(s), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        BluetoothGattService meter = new BluetoothGattService(uuid("ff12"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        meter.addCharacteristic(new BluetoothGattCharacteristic(uuid("ff01"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(uuid("ff02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        meter.addCharacteristic(notify);
        sg.addDiscoverableService(meter);
        sg.allowCharacteristicNotification(notify);
        app = sg.getGattCallback();
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                deliver(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                deliver(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue());
            }
        });
        gatt.connect();
    }

    /** A closed gatt gets no more callbacks, as on a device. */
    private void deliver(Runnable r) {
        main.post(() -> {
            if (!shadowOf(gatt).isClosed()) {
                r.run();
            }
        });
    }

    private synchronized void receive(byte[] chunk) {
        inbox.write(chunk, 0, chunk.length);
        byte[] in = inbox.toByteArray();
        int start = 0;
        while (start < in.length && in[start] != 0x68) {
            start++;
        }
        if (in.length - start < 11) {
            return;
        }
        int len = (in[start + 9] & 0xff) + ((in[start + 10] & 0xff) << 8) + 13;
        if (in.length - start < len) {
            return;
        }
        inbox.reset();
        inbox.write(in, start + len, in.length - start - len);
        byte[] frame = Arrays.copyOfRange(in, start, start + len);
        if (frame[len - 1] == 0x16 && ByteUtils2.checksum(Arrays.copyOf(frame, len - 2)) == frame[len - 2] && !silent) {
            answer(frame);
        }
    }

    private void answer(byte[] frame) {
        int flag = frame[8] & 0x0f;
        String order = String.format("%02X%02X", frame[19], frame[18]);
        byte[] data = Arrays.copyOfRange(frame, 21, frame.length - 2);
        ByteBuffer out = ByteBuffer.allocate(44);
        byte error = 0;
        switch (order) {
            case "A011":
                out.order(ByteOrder.LITTLE_ENDIAN).putInt(total).putInt(remaining).putInt(lastCharge)
                        .put(ByteUtils2.currentTimeBcd()).putShort((short) 360).put(valve).put((byte) 0);
                break;
            case "A001":
                out.put(userNo).put(lastRandom);
                break;
            case "A005":
                byte[] states = {(byte) 0xAA, 0x06, 0x55, 0x07, (byte) 0x99, 0x01};
                byte state = 0x05;
                for (int i = 0; i < states.length; i += 2) {
                    if (data[0] == states[i]) {
                        state = valve = states[i + 1];
                    }
                }
                out.put(state);
                break;
            case "A002":
                int amount = ByteBuffer.wrap(data).getInt();
                if (amount <= 0) {
                    error = 0x04;
                } else if ((long) remaining + amount > 99999999) {
                    error = 0x07;
                } else {
                    pending = amount;
                    byte[] r1 = new byte[4], mac1 = new byte[4];
                    random.nextBytes(r1);
                    random.nextBytes(mac1);
                    out.putInt(remaining).putShort((short) serial).put((byte) 1).put((byte) 0).put(r1).put(mac1)
                            .put(userNo).put(ByteUtils2.hexToBytes(meterNo)).put(userNo).put(lastRandom);
                }
                break;
            case "A003":
                if (pending == 0) {
                    error = 0x02;
                } else if (!Arrays.equals(Arrays.copyOfRange(data, 11, 17), lastRandom)) {
                    error = 0x05;
                } else {
                    remaining += pending;
                    total += pending;
                    lastCharge = pending;
                    pending = 0;
                    serial++;
                    lastRandom = new byte[6];
                    System.arraycopy(data, 7, lastRandom, 2, 4);
                    out.order(ByteOrder.LITTLE_ENDIAN).putInt(remaining);
                }
                break;
            default:
                error = 0x01;
        }
        if (error != 0) {
            out.clear();
            out.put(error);
        }
        Map<String, String> map = new HashMap<>();
        map.put("dataOrder", order);
        map.put("sendOrAccept", Integer.toHexString((error != 0 ? 0xC0 : 0x80) | flag));
        map.put("meterCode", meterNo);
        try {
            byte[] reply = CommandBuilder.buildFrame(Arrays.copyOf(out.array(), out.position()), map);
            for (int pos = 0; notifying && pos < reply.length; pos += 20) {
                byte[] part = Arrays.copyOfRange(reply, pos, Math.min(pos + 20, reply.length));
                deliver(() -> {
                    notify.setValue(part);
                    app.onCharacteristicChanged(gatt, notify, part);
                });
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
