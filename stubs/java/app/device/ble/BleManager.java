// Stand-in for FastBle's BleManager, as the code names it in app.device.ble (FastBle is served by no
// registry): one GATT link per BleDevice, opened on first use, that enables notifications and
// writes data in 20-byte packets, one operation at a time, over Android's BLE API.
package app.device.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.clj.fastble.data.BleDevice;

import app.ble.exception.BleOperationException;
import app.ble.util2.BleLog;
import app.device.ble.callback.BleCallback;
import app.device.ble.callback.BleCommandBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BleManager {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET_SIZE = 20;
    private static final long TIMEOUT_MS = 5000;
    private static BleManager instance;
    private final Map<String, Link> links = new HashMap<>();

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void startNotify(BleDevice device, final String service, final String characteristic,
                            final BleCommandBase callback) {
        final Link link = link(device);
        link.queue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    link.enableNotify(UUID.fromString(service), UUID.fromString(characteristic), callback);
                } catch (IOException e) {
                    BleLog.error("notify: " + e.getMessage());
                }
            }
        });
    }

    public void write(BleDevice device, final String service, final String characteristic, final byte[] data,
                      final BleCallback callback) {
        final Link link = link(device);
        link.queue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    link.write(UUID.fromString(service), UUID.fromString(characteristic), data);
                } catch (IOException e) {
                    callback.onFailure(new BleOperationException(e.getMessage()));
                }
            }
        });
    }

    public synchronized void disconnect(BleDevice device) {
        Link link = links.remove(device.getMac());
        if (link != null) {
            link.close();
        }
    }

    private synchronized Link link(BleDevice device) {
        Link link = links.get(device.getMac());
        if (link == null) {
            link = new Link(device.getDevice());
            links.put(device.getMac(), link);
        }
        return link;
    }

    /**
     * One device's GATT connection. Operations run in order on the queue thread; each waits for its
     * callback's status in results.
     */
    private static class Link extends BluetoothGattCallback {
        final ExecutorService queue = Executors.newSingleThreadExecutor();
        final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        final Map<UUID, BleCommandBase> notifiers = new ConcurrentHashMap<>();
        final BluetoothDevice device;
        BluetoothGatt gatt;
        volatile boolean ready;

        Link(BluetoothDevice device) {
            this.device = device;
        }

        void open() throws IOException {
            if (ready) {
                return;
            }
            if (gatt != null) {
                gatt.close();
            }
            results.clear();
            gatt = device.connectGatt(null, false, this);
            await("connect");
            results.clear();
            if (!gatt.discoverServices()) {
                throw new IOException("service discovery did not start");
            }
            await("service discovery");
            ready = true;
        }

        void enableNotify(UUID service, UUID uuid, BleCommandBase callback) throws IOException {
            open();
            BluetoothGattCharacteristic characteristic = characteristic(service, uuid);
            notifiers.put(uuid, callback);
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                throw new IOException("notification refused for " + uuid);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                results.clear();
                if (!gatt.writeDescriptor(descriptor)) {
                    throw new IOException("descriptor write refused for " + uuid);
                }
                await("descriptor write");
            }
        }

        void write(UUID service, UUID uuid, byte[] data) throws IOException {
            if (data == null || data.length == 0) {
                throw new IOException("no data to write");
            }
            open();
            BluetoothGattCharacteristic characteristic = characteristic(service, uuid);
            for (int i = 0; i < data.length; i += PACKET_SIZE) {
                characteristic.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
                results.clear();
                if (!gatt.writeCharacteristic(characteristic)) {
                    throw new IOException("write refused for " + uuid);
                }
                await("write");
            }
        }

        void close() {
            queue.shutdownNow();
            ready = false;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) throws IOException {
            BluetoothGattService gattService = gatt.getService(service);
            BluetoothGattCharacteristic characteristic = gattService == null ? null : gattService.getCharacteristic(uuid);
            if (characteristic == null) {
                throw new IOException("no characteristic " + uuid + " in service " + service);
            }
            return characteristic;
        }

        private void await(String what) throws IOException {
            Integer status;
            try {
                status = results.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new IOException(what + " interrupted");
            }
            if (status == null) {
                throw new IOException(what + " timed out");
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException(what + " failed with status " + status);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                results.add(status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ready = false;
                results.add(-1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            results.add(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            results.add(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            results.add(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleCommandBase callback = notifiers.get(characteristic.getUuid());
            if (callback != null) {
                callback.onCharacteristicChanged(characteristic.getValue());
            }
        }
    }
}
