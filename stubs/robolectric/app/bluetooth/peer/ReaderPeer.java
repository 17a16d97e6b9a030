package app.bluetooth.peer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import app.bluetooth.BluetoothManager2;
import app.util.crypto.ByteUtil2;
import app.util.crypto.HexUtil;

/**
 * Stand-in for the "HTXX" Bluetooth card reader (a device), on Robolectric's Bluetooth shadows.
 * It holds one card of each kind (AT88SC102, SLE4442, AT88SC1608, 24Cxx EEPROM, and a CPU card
 * that knows SELECT and GET CHALLENGE) and answers the reader frames
 * {@code 5A 5B len command CRC} with {@code 5B 5A len payload status CRC}, the status 9000 when
 * the reader did the command. It talks over an SPP socket (attachClassic) or over the transparent
 * UART GATT service in 20-byte parts (attachLe).
 */
public class ReaderPeer {
    private static final UUID SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String OK = "9000";
    private static final String NO_PERMISSION = "6f04";
    private static final String NO_CARD = "6f06";
    private static final String NOT_SUPPORTED = "6d00";
    /** Addresses of the 102 keys by type: security code, erase keys of zones 1 and 2. */
    private static final int[] KEY102 = {0x0A, 0x56, 0x9C};

    public final byte[] card102 = filled(192);
    public final byte[] card4442 = filled(256);
    public byte[] psc4442 = filled(3);
    public final byte[][] card1608 = new byte[8][];
    public final byte[][] keys1608 = new byte[16][];
    public final byte[] card24 = filled(2048);
    public final Set<String> cpuFiles = new HashSet<>(Arrays.asList("3f00", "df01"));
    public volatile boolean cardInserted = true;
    /** When set, frames are taken in and never answered. */
    public volatile boolean silent;
    /** Classic link: largest piece written to the socket at once (0: the whole frame). */
    public volatile int pieceSize;
    /** Every frame received, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    private boolean pscVerified;
    /** The peer that serves the classic link; an earlier one stops. */
    private static volatile ReaderPeer classic;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    public ReaderPeer() {
        for (int i = 0; i < 8; i++) {
            card1608[i] = filled(256);
        }
        for (int i = 0; i < 16; i++) {
            keys1608[i] = filled(3);
        }
    }

    private static byte[] filled(int size) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    /** Turns Bluetooth on with the permissions granted and returns the remote device. */
    public static BluetoothDevice device(String mac, int type) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setType(type);
        shadowOf(device).setName("HTXX reader");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /**
     * Runs a blocking job on a worker thread, as a caller of CommandClient does, while this (main)
     * thread runs the main looper with its clock.
     */
    public static <T> T run(java.util.concurrent.Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task, "caller").start();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!task.isDone()) {
            // the looper's clock runs at most twice as fast as the peer's threads
            main.idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        main.idle();
        return task.get();
    }

    /** Serves the SPP socket that the app opens to this device. */
    public void attachClassic(String mac) {
        device(mac, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        classic = this;
        Thread pump = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (classic == this) {
                try {
                    BluetoothSocket socket = appSocket();
                    InputStream in = socket == null ? null
                            : ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
                    int n = in == null ? 0 : in.available();
                    if (n == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    byte[] reply = receive(Arrays.copyOf(buffer, in.read(buffer, 0, Math.min(n, buffer.length))));
                    OutputStream out = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
                    int piece = pieceSize == 0 || reply == null ? Integer.MAX_VALUE : pieceSize;
                    for (int i = 0; reply != null && i < reply.length; i += piece) {
                        out.write(reply, i, Math.min(piece, reply.length - i));
                        out.flush();
                        Thread.sleep(pieceSize == 0 ? 0 : 20);
                    }
                } catch (Exception e) {
                    // the link went down: wait for the next one
                }
            }
        }, "reader-peer");
        pump.setDaemon(true);
        pump.start();
    }

    private static BluetoothSocket appSocket() {
        Object manager = ReflectionHelpers.getStaticField(BluetoothManager2.class, "instance");
        Object service = manager == null ? null : ReflectionHelpers.getField(manager, "connection");
        Object thread = service == null ? null : ReflectionHelpers.getField(service, "connectedThread");
        return thread == null ? null : ReflectionHelpers.getField(thread, "socket");
    }

    /** Offers the GATT service; the link comes up when the app connects. */
    public void attachLe(String mac) {
        BluetoothDevice device = device(mac, BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            BluetoothGattCallback app = shadow.getGattCallback();
            Handler main = new Handler(Looper.getMainLooper());
            BluetoothGattCallback peer = new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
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
                    byte[] reply = receive(c.getValue());
                    if (reply != null) {
                        main.post(() -> {
                            for (int i = 0; i < reply.length; i += 20) {
                                byte[] part = Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length));
                                notify.setValue(part);
                                app.onCharacteristicChanged(g, notify, part);
                            }
                        });
                    }
                    app.onCharacteristicWrite(g, c, status);
                }
            };
            shadow.setGattCallback(peer);
            main.post(gatt::connect);
        });
    }

    /** Takes in bytes from the link; returns the reply once a whole frame is in, else null. */
    private synchronized byte[] receive(byte[] data) {
        incoming.write(data, 0, data.length);
        byte[] in = incoming.toByteArray();
        if (in.length < 4 || in.length < 4 + ((in[2] & 0xff) | (in[3] & 0x0f) << 8)) {
            return null;
        }
        incoming.reset();
        frames.add(in);
        byte[] crc = ByteUtil2.crc16(Arrays.copyOf(in, in.length - 2));
        if (silent || in[0] != 0x5A || in[1] != 0x5B || crc[1] != in[in.length - 2] || crc[0] != in[in.length - 1]) {
            return null;
        }
        byte[] payload = HexUtil.fromHex(answer(Arrays.copyOfRange(in, 4, in.length - 2)));
        int len = payload.length + 2;
        byte[] head = ByteUtil2.concat(new byte[]{0x5B, 0x5A, (byte) len, (byte) (0x80 | len >> 8)}, payload);
        crc = ByteUtil2.crc16(head);
        return ByteUtil2.concat(head, new byte[]{crc[1], crc[0]});
    }

    /** What the reader answers to one command: data (hex) and a status word. */
    private String answer(byte[] c) {
        if (!cardInserted) {
            return NO_CARD;
        }
        if ((c[0] & 0xff) != 0xF1) {
            return cpu(c) + OK;
        }
        int op = c[2] & 0xff;
        switch (c[1]) {
            case 2: // AT88SC102: read, erase, write, verify
                if (op == 0) {
                    return HexUtil.toHex(Arrays.copyOfRange(card102, c[3] & 0xff, (c[3] & 0xff) + (c[4] & 0xff))) + OK;
                } else if (op == 1) {
                    Arrays.fill(card102, c[3] & 0xff, (c[3] & 0xff) + (c[4] & 0xff), (byte) 0xFF);
                    return OK;
                } else if (op == 2) {
                    System.arraycopy(c, 4, card102, c[3] & 0xff, c.length - 4);
                    return OK;
                } else if (op == 3) {
                    int at = KEY102[c[3]];
                    return Arrays.equals(Arrays.copyOfRange(c, 4, c.length),
                            Arrays.copyOfRange(card102, at, at + c.length - 4)) ? OK : NO_PERMISSION;
                }
                break;
            case 3: // SLE4442: read, write, verify PSC, update PSC
                if (op == 0x30) {
                    return HexUtil.toHex(Arrays.copyOfRange(card4442, c[3] & 0xff, 256)) + OK;
                } else if (op == 0x33) {
                    pscVerified = Arrays.equals(psc4442, Arrays.copyOfRange(c, 4, 7));
                    return pscVerified ? OK : NO_PERMISSION;
                } else if (!pscVerified) {
                    return NO_PERMISSION;
                } else if (op == 0x38) {
                    System.arraycopy(c, 4, card4442, c[3] & 0xff, c.length - 4);
                    return OK;
                } else if (op == 0x39) {
                    psc4442 = Arrays.copyOfRange(c, 4, 7);
                    return OK;
                }
                break;
            case 4: // AT88SC1608: read zone, write zone, verify key
                if (op == 0xB1) {
                    return HexUtil.toHex(card1608[c[3]]) + OK;
                } else if (op == 0xB0) {
                    System.arraycopy(c, 5, card1608[c[3]], c[4] & 0xff, c.length - 5);
                    return OK;
                } else if (op == 0xB3) {
                    return Arrays.equals(keys1608[c[3]], Arrays.copyOfRange(c, 4, c.length)) ? OK : NO_PERMISSION;
                }
                break;
            case 5: // 24Cxx: read, write
                int addr = (c[4] & 0xff) << 8 | (c[5] & 0xff);
                if (op == 0) {
                    return HexUtil.toHex(Arrays.copyOfRange(card24, addr, addr + ((c[6] & 0xff) << 8 | (c[7] & 0xff)))) + OK;
                } else if (op == 1) {
                    System.arraycopy(c, 6, card24, addr, c.length - 6);
                    return OK;
                }
                break;
            default:
                break;
        }
        return NOT_SUPPORTED;
    }

    /** The CPU card's answer to an APDU, with its own status word. */
    private String cpu(byte[] apdu) {
        if (apdu.length > 5 && apdu[1] == (byte) 0xA4) {
            return cpuFiles.contains(HexUtil.toHex(Arrays.copyOfRange(apdu, 5, 5 + apdu[4]))) ? OK : "6a82";
        } else if (apdu.length == 5 && apdu[1] == (byte) 0x84) {
            byte[] challenge = new byte[apdu[4]];
            new Random().nextBytes(challenge);
            return HexUtil.toHex(challenge) + OK;
        }
        return NOT_SUPPORTED;
    }
}
