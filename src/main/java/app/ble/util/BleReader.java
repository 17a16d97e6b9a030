package app.ble.util;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.ixreno.pos.sdk.utils.ByteCodec;
import com.ixreno.pos.sdk.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BleReader {
    private static final String LOGTAG = "BLEReader";
    /**
     * Holder for the object returned by getInstance; the constructor is public, so other code can
     * still create separate instances that share none of this state.
     */
    private static BleReader instance = null;
    /**
     * Action of the local broadcast sent from onReadRemoteRssi, carrying the reported RSSI in the
     * "value" extra whether or not the read succeeded.
     */
    private static String BLE_ACTION_RSSI_READ = "com.bluetooth.ble.ACTION_RSSI_READ";
    /**
     * Target of the current or last connection attempt; the GATT callback and the service timer
     * reconnect to device.device, so reconnection is possible only while this is non-null.
     */
    private GattResult device;
    private int rssi;
    /**
     * Set during service discovery: 0 when nothing matches, 2 when the secondary service has the
     * write characteristic, otherwise from the default service 4 for both read and notification
     * characteristics, 3 for read only and 1 for notification only.
     */
    private int flashType;
    private BluetoothGatt gatt;
    /**
     * Selects the reader protocol variant. Mode 3 sends a 0x12 instruction header with a trailing
     * checksum and uses its own APDU layouts, mode 2 makes most card methods return -101, and
     * modes 1, 5 and 6 need the protocol handshake in prepareDevice and both GATT services before
     * the link counts as ready.
     */
    private int g_ProtocolMode = 1;
    private boolean autoReconnect = true; //if auto reconnect to device when disconnected.
    private boolean ready = true;
    private String[] UID = {""};
    //if set this flag true, it will disconnect first, then connect again.
    //if set this flag false, then only call connect without disconnect
    private boolean DISCONNECT_BEFORE_CONNECT = true;

    private final UUID UUID_CHAR_FOR_READ = UUID.fromString("");
    private final UUID UUID_SERVICE_SECONDARY = UUID.fromString("");
    private final UUID UUID_CHAR_FOR_WRITE = UUID.fromString("");
    private final UUID UUID_SERVICE_DEFAULT = UUID.fromString("");
    private final UUID UUID_WRITE_NOTIFICATION_DEFAULT = UUID.fromString("");
    private final UUID UUID_NOTIFICATION_DEFAULT = UUID.fromString("");

    /**
     * Service and characteristics used by sendBleData and by onServicesDiscovered when enabling
     * reply notifications; they start from the default UUIDs.
     */
    private UUID UUID_SERVICE = UUID_SERVICE_DEFAULT;
    private UUID UUID_WRITE_NOTIFICATION = UUID_WRITE_NOTIFICATION_DEFAULT;
    private UUID UUID_NOTIFICATION = UUID_NOTIFICATION_DEFAULT;

    /**
     * Fixed command frames sent by the handshake, battery, mode-switch, reset and version routines
     * through sendReadApdu or transmitRawApduTimed.
     */
    private final byte[] mCmdBattery = {};
    private final byte[] mCmdSetProtocolVersion = {};
    private final byte[] mCmdSetBLEParam = {};
    private final byte[] mCmdReset = {0x00, 0x12, 0x00, 0x00, 0x00, 0x00};
    private final byte[] mCmdSetCardToBleMode = {0x4D, 0x4F, 0x44, 0x45, 0x00};
    private final byte[] mCmdSetBleToCardMode = {};
    private final byte[] mCmdGetVersion = {0x12, 0x00, 0x05, 0x00, 0x19, 0x00, 0x00, 0x00};
    private final byte[] mCmdCardReset = {0x00, 0x12, 0x00, 0x00, 0x00};
    /**
     * Filled by checkBleEnabled; connectGattByAddress and getDeviceByAddress2 skip adapter-based
     * checks and lookups while it is null.
     */
    private BluetoothAdapter mBTAdapter = null;
    /**
     * Searched by address in getDeviceByAddress2 when the adapter cannot supply a device object.
     */
    private List<GattResult> lstScannedDevices = null;
    private List<GattResult> lstBondedDevices = null;
    private String mDeviceName = null;
    /**
     * True from onServiceReady until the next disconnect, failed status or disconnectGatt2;
     * sendDataAsync refuses to write while it is false, so card commands fail with -20 until
     * discovery has finished.
     */
    private boolean isServiceConnected = false;
    /**
     * Cached by readBatteryInfo or readFirmwareVersionNumber; -1 means unknown, and
     * readFirmwareVersion trusts the cache only for values above 0.
     */
    private int g_FirmwareVersion = -1;
    private String g_FirmwareVersionString = null;
    private String g_MacAddress = null;
    /**
     * One-time flags checked by prepareDevice; clearCacheValues resets both on each connection
     * change, and some card errors in mode 5 reset protoVersionSetted so the mode switch is sent
     * again.
     */
    private boolean protoVersionSetted = false;
    private boolean isBleParameterSetted = false;
    /**
     * Copy of the last reset answer, cut to 128 bytes, with its length in g_IccInfoLen.
     */
    private byte[] g_IccInfo = new byte[128];
    private int g_IccInfoLen = 0;
    private Context mContext = null;
    private Application mApp = null;
    /**
     * Hand-off between the GATT callback and the thread blocked in transmitRawApdu: flag 1 on
     * mEvent_readable means a complete reply is buffered, flag 1 on mEvent_writable means the last
     * slice write was acknowledged.
     */
    private EventFlags mEvent_readable = new EventFlags("BLEReader_Readable");
    private EventFlags mEvent_writable = new EventFlags("BLEReader_Writable");
    /**
     * Copied from the protocol_mode of the current transmitRawApdu call; onCharacteristicChanged
     * reads it to choose how notified bytes are framed, so it has to be set before the first slice
     * is written.
     */
    private int g_TransmitLevel = 3;
    /**
     * Optional listener; every use is null-checked, and prepareDevice also asks it once per
     * connection to apply the BLE connection parameters.
     */
    private BleCallback mCallback = null;
    private int g_Send_state = 0;//0 means send data to the device  1 means to read data from the device
    /**
     * Chooses the firmware-update variant in handleOtaResponse: 0 and 1 send 15-byte addressed
     * packets, 2 sends 20-byte chunks grouped into checked 5120-byte sections.
     */
    private int OTA_Version = 1;

    private final UUID UUID_SERVICE_Flash_8771 = UUID.fromString("");
    private final UUID UUID_CHAR_FOR_READ_Flash_8771 = UUID.fromString("");
    private final UUID UUID_SERVICE_Flash_24K = UUID.fromString("");
    private final UUID UUID_CHAR_FOR_WRITE_Flash_24K = UUID.fromString("");
    private final UUID UUID_CHAR_FOR_READ_Flash_24K = UUID.fromString("");
    private final UUID UUID_CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR = UUID.fromString("");

    /**
     * Update-service handles filled in onServicesDiscovered; readOtaCharacteristic needs
     * mBLECharacteristicOTAUpdate, and onCharacteristicRead forwards only reads of that same
     * characteristic object.
     */
    private BluetoothGattService mBLEServiceOTAUpdate = null;
    private BluetoothGattCharacteristic mBLECharacteristicOTAUpdate = null;
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    private BluetoothGattService mBLEServiceOTA = null;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristicWrite = null;
    /**
     * Counts update writes in sendOtaData; at every 100th write it wraps to 0 and
     * otaElapsedSeconds is zeroed.
     */
    private int charWriteCount = 0;
    /**
     * Service timer limits: after timeOutTime one-second ticks without discovery finishing, the
     * connection is closed and reopened, until serviceRetryCount reaches retryTimes.
     */
    private int timeOutTime = 2;
    private int retryTimes = 10;
    /**
     * Receives every GATT event for connections opened here; the same object is passed to every
     * connectGatt call, so reconnections report through the same handlers.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Index of the current notification slice within one reply; used only for logging.
        private int rcv_count = 0;

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic) {
            Log.d(LOGTAG, "   >> onCharacteristicChanged()");
            // Notifications from the update characteristic are not card replies: they are
            // rebroadcast as ACTION_DATA_CHANGED and kept out of the receive buffer.
            if (characteristic.getUuid().compareTo(UUID_NOTIFICATION) != 0
                    && characteristic.getUuid().compareTo(UUID_CHAR_FOR_READ_Flash_8771) == 0) {
                Log.v("", "" + HexUtils.toHex(characteristic.getValue()));
                broadcastData("com.bluetooth.ble.ACTION_DATA_CHANGED", 0,
                        characteristic.getValue());
                return;
            }
            byte[] buf = null;
            try {
                buf = characteristic.getValue();
                Log.v(LOGTAG, "" + HexUtils.toHex(buf));
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.v(LOGTAG, "      __c__ error");
            }

            // Level 2 carries no length header: each notification is appended whole and the reply
            // is marked readable at once, so the waiting caller can wake after the first
            // notification and returns whatever has been buffered by then.
            if (g_TransmitLevel == 2) {
                appendUartBuffer(buf, 0);
                mEvent_readable.setFlags(1);

                if (mCallback != null) {
                    mCallback.onCharacteristicChanged(20, buf);
                }
                return;
            }

            // An empty buffer means this notification starts a reply, so its header gives the
            // total length. With first byte 0x21 (or 0x02 in mode 3) the length is the short at
            // offset 1 and the payload starts at index 3; otherwise the length is the short at
            // offset 0 and the payload starts at index 2. In mode 3 one extra byte is expected for
            // the trailing checksum. Example: a declared length of 30 in a 20-byte first slice
            // buffers 17 bytes, and a 13-byte second slice completes it.
            if (getReadableLength() == 0) { //first slice, check the length field
                rcv_count = 0;
                if (buf[0] == (byte) 0x21) {
                    if (g_ProtocolMode == 3) {
                        short expected_len = ByteUtils2.readShort(buf, 1);
                        setExpectedLength(expected_len + 1);
                        Log.d(LOGTAG, "      first slice(Memory), expected_len="
                                + (int) expected_len);
                        if (buf.length > 3) {
                            appendUartBuffer(buf, 3);
                        }
                    } else {
                        short expected_len = ByteUtils2.readShort(buf, 1);
                        setExpectedLength(expected_len);
                        Log.d(LOGTAG, "      first slice(Memory), expected_len="
                                + (int) expected_len);
                        if (buf.length > 3) {
                            appendUartBuffer(buf, 3);
                        }
                    }
                } else if (buf[0] == (byte) 0x02 && g_ProtocolMode == 3) {
                    short expected_len = ByteUtils2.readShort(buf, 1);
                    setExpectedLength(expected_len + 1);
                    Log.d(LOGTAG, "      first slice(Memory), expected_len="
                            + (int) expected_len);
                    if (buf.length > 3) {
                        appendUartBuffer(buf, 3);
                    }
                } else {
                    short expected_len = ByteUtils2.readShort(buf, 0);
                    setExpectedLength(expected_len);
                    Log.d(LOGTAG, "      first slice(CPU), expected_len="
                            + (int) expected_len);
                    if (buf.length > 2) {
                        appendUartBuffer(buf, 2);
                    }
                }
            } else {
                // Later notifications have no header and are appended whole.
                rcv_count++;
                appendUartBuffer(buf, 0); //other slice, only save data without length field.
            }

            int expected = getExpectedLength();
            int rcv = getReadableLength();
            Log.d(LOGTAG, "      slice #" + rcv_count + " (" + rcv + ","
                    + expected + ")");
            // Readable is signalled once the buffered count reaches the declared length; bytes
            // beyond that length stay in the buffer and are returned to the caller as well.
            if (rcv >= expected) {
                Log.d(LOGTAG, "      all data ready, set event readable");
                mEvent_readable.setFlags(1);
            }

            // The callback gets every raw notification with code 20, partial slices included.
            if (mCallback != null) {
                mCallback.onCharacteristicChanged(20, buf);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.d(LOGTAG, "   >> onCharacteristicRead(), status=" + status);
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only reads of the update characteristic are rebroadcast as ACTION_DATA_READ, where
            // gattUpdateReceiver moves the update state machine forward with the status and value.
            if (characteristic == mBLECharacteristicOTAUpdate)
                broadcastData("com.bluetooth.ble.ACTION_DATA_READ", status,
                        characteristic.getValue());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOGTAG, "      value(1): "
                        + HexUtils.toHex(characteristic.getValue()));
            } else {
                Log.e(LOGTAG, "      err(1): " + describeGattError(status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOGTAG, "   >> onCharacteristicWrite(), status=" + status);
                Log.d(LOGTAG, "      value(2): "
                        + HexUtils.toHex(characteristic.getValue()));

                // A successful write on the command characteristic releases the sender waiting on
                // mEvent_writable so it can send the next slice. A successful write on the update
                // characteristic becomes ACTION_DATA_WRITE, the event that drives the update state
                // machine. Failed writes set no flag and send no broadcast.
                if (characteristic.getUuid().compareTo(UUID_WRITE_NOTIFICATION) == 0) {
                    mEvent_writable.setFlags(1);
                } else if (characteristic.getUuid().compareTo(
                        UUID_CHAR_FOR_READ_Flash_8771) == 0) {
                    broadcastIntValue("com.bluetooth.ble.ACTION_DATA_WRITE", status);
                }
            } else {
                Log.e(LOGTAG, "   >> onCharacteristicWrite(), status=" + status);
                Log.e(LOGTAG,
                        "      err(2): " + describeGattError(status));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(LOGTAG, "   >> onConnectionStateChange: status=" + status + " ,newState=" + newState);

            // Any non-success status is treated as a lost link whatever newState says: the cached
            // handshake state is cleared, both the stored and the passed GATT handles are closed,
            // and listeners get GATT_DISCONNECTED and callback code 2.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                isServiceConnected = false;
                clearCacheValues();

                Log.w(LOGTAG, "@@@ isServiceConnected --> false(1)");
                String errString = "Cannot connect device with error status: "
                        + status;
                Log.w(LOGTAG, "      err(5): " + describeGattError(status));
                Log.w(LOGTAG, "      gatt.close()");
                if (BleReader.this.gatt != null) {
                    BleReader.this.gatt.disconnect();
                    BleReader.this.gatt.close();
                    BleReader.this.gatt = null;
                }
                if (gatt != null) {
                    gatt.close();
                }
                broadcastAction("com.bluetooth.ble.GATT_DISCONNECTED"); //send disconnected action
                if (mCallback != null)
                    mCallback.onConnectGatt(2, errString);

                // Status 133 reconnects to the stored device even when autoReconnect is false; any
                // other failed status reconnects only when autoReconnect is set. The retry counter
                // is reset so the service timer starts a new retry budget for the new attempt.
                if (status == 133 && device != null) {
                    Log.i(LOGTAG, "      auto connect(133)");
                    serviceRetryCount.set(0);
                    BleReader.this.gatt = device.device.connectGatt(mContext, false, mGattCallback);
                } else if (autoReconnect && device != null) {
                    Log.i(LOGTAG, "      auto connect(1)");
                    serviceRetryCount.set(0);
                    BleReader.this.gatt = device.device.connectGatt(mContext, false, mGattCallback);
                }
                return;
            }

            // On connect the cached state is cleared and the service timer starts before
            // discovery, so a discovery that never completes still leads to a retry. Callback code
            // 0 goes out at once, before the services are usable; the ready signal is
            // onServicesDiscovered code 30.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                clearCacheValues();

                startServiceTimer();
                if (BleReader.this.gatt.discoverServices()) {
                    Log.d(LOGTAG,
                            "      STATE_CONNECTED: remote service discovery has been started");
                } else {
                    Log.e(LOGTAG,
                            "      STATE_CONNECTED: remote service discovery not started !!!");
                }
                broadcastAction("com.bluetooth.ble.GATT_CONNECTED");
                if (mCallback != null) {
                    mCallback.onConnectGatt(0, mDeviceName);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect closes the handles like the failure path but reports code 1,
                // and reconnects only when autoReconnect is set.
                isServiceConnected = false;
                clearCacheValues();

                Log.w(LOGTAG, "@@@ isServiceConnected --> false(2)");
                Log.w(LOGTAG, "      STATE_DISCONNECTED");
                Log.w(LOGTAG, "      gatt.close()");
                if (BleReader.this.gatt != null) {
                    BleReader.this.gatt.disconnect();
                    BleReader.this.gatt.close();
                    BleReader.this.gatt = null;
                }
                if (gatt != null) {
                    gatt.close();
                }
                broadcastAction("com.bluetooth.ble.GATT_DISCONNECTED");
                if (mCallback != null) {
                    mCallback.onConnectGatt(1, "");
                }
                if (autoReconnect && device != null) {
                    Log.i(LOGTAG, "      auto connect(2)");
                    serviceRetryCount.set(0);
                    BleReader.this.gatt = device.device.connectGatt(mContext, false, mGattCallback);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Log.d(LOGTAG, "   >> onDescriptorRead(), status=" + status);
            super.onDescriptorRead(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOGTAG, "      value(4): "
                        + HexUtils.toHex(descriptor.getValue()));
            } else {
                Log.e(LOGTAG, "      err(4): " + describeGattError(status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.d(LOGTAG, "   >> onDescriptorWrite(), status=" + status);
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOGTAG, "      value(3): "
                        + HexUtils.toHex(descriptor.getValue()));
            } else {
                Log.e(LOGTAG, "      err(3): " + describeGattError(status));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int mrssi, int status) {
            super.onReadRemoteRssi(gatt, mrssi, status);
            Log.d(LOGTAG, "   >> onReadRemoteRssi: status=" + status + ", rssi="
                    + mrssi);
            // Only a successful read updates rssi and notifies the callback; the broadcast goes
            // out either way with whatever value was reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(LOGTAG, "      will update the rssi=" + mrssi);
                rssi = mrssi;
                if (mCallback != null) {
                    mCallback.onReadRemoteRssi(mrssi);
                }
            } else {
                Log.e(LOGTAG, "      won't update the rssi");
            }
            broadcastIntValue(BLE_ACTION_RSSI_READ, mrssi);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(LOGTAG, "   >> onServicesDiscovered(), status=" + status);
            // A failed discovery is only logged; the service timer started on connect is what
            // eventually closes and retries the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleReader.this.gatt != null) {
                    BluetoothGattService gattService = BleReader.this.gatt
                            .getService(UUID_SERVICE);
                    boolean serviceFound_uuid;
                    // Replies arrive as notifications, which under GATT need both the local
                    // setCharacteristicNotification call and the enable value written to the
                    // characteristic's descriptors. serviceFound_uuid becomes true once the
                    // service exists, even if the notification characteristic is missing.
                    if (gattService != null) {
                        BluetoothGattCharacteristic gattCharacteristic = gattService
                                .getCharacteristic(UUID_NOTIFICATION);

                        if (gattCharacteristic != null) {
                            if (BleReader.this.gatt.setCharacteristicNotification(
                                    gattCharacteristic, true)) {
                                for (BluetoothGattDescriptor descriptor : gattCharacteristic
                                        .getDescriptors()) {
                                    if (descriptor
                                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                        BleReader.this.gatt
                                                .writeDescriptor(descriptor);
                                    }
                                }
                                Log.d(LOGTAG,
                                        "      set characteristic successful");
                            }
                        } else {
                            Log.e(LOGTAG,
                                    "      no characteristic with the given UUID was found. UUID_NOTIFICATION="
                                            + String.valueOf(UUID_NOTIFICATION));
                        }

                        serviceFound_uuid = true;
                    } else {
                        Log.e(LOGTAG,
                                "      the requested service is not offered by the remote device. UUID_SERVICE="
                                        + String.valueOf(UUID_SERVICE));
                        serviceFound_uuid = false;
                    }

                    // The optional 24K update service supplies a write characteristic and a notify
                    // characteristic; its notify descriptor is looked up by UUID and enabled
                    // before the local notification switch is turned on.
                    mBLEServiceOTA = BleReader.this.gatt
                            .getService(UUID_SERVICE_Flash_24K);
                    if (mBLEServiceOTA != null) {
                        mBluetoothGattCharacteristicWrite = mBLEServiceOTA
                                .getCharacteristic(UUID_CHAR_FOR_WRITE_Flash_24K);
                        if (mBluetoothGattCharacteristicWrite == null) {
                            Log.e(LOGTAG, "GattCallback characteristic_uart_write is null");
                        }
                        mNotifyCharacteristic = mBLEServiceOTA.getCharacteristic(UUID_CHAR_FOR_READ_Flash_24K);
                        if (mNotifyCharacteristic != null) {
                            BluetoothGattDescriptor descriptor = mNotifyCharacteristic.getDescriptor(UUID_CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                BleReader.this.gatt.writeDescriptor(descriptor);
                            }
                            BleReader.this.gatt.setCharacteristicNotification(
                                    mNotifyCharacteristic, true);
                            Log.d(LOGTAG, "      set ota_characteristic successful");
                        } else {
                            Log.e(LOGTAG,
                                    "      no ota_characteristic with the given UUID was found. OTA_UART_CHARACTERISTIC_NOTIFY_UUID="
                                            + String.valueOf(UUID_CHAR_FOR_READ_Flash_24K));
                        }
                    }

                    // The 8771 update service supplies the characteristic used for all
                    // firmware-update reads and writes; serviceFound_ota only records whether the
                    // service exists.
                    mBLEServiceOTAUpdate = BleReader.this.gatt
                            .getService(UUID_SERVICE_Flash_8771);
                    boolean serviceFound_ota;
                    if (mBLEServiceOTAUpdate != null) {
                        mBLECharacteristicOTAUpdate = mBLEServiceOTAUpdate
                                .getCharacteristic(UUID_CHAR_FOR_READ_Flash_8771);
                        serviceFound_ota = true;
                    } else {
                        serviceFound_ota = false;
                    }

                    // The secondary service takes precedence: the default-service checks run only
                    // when the secondary service is absent.
                    flashType = 0;
                    if (BleReader.this.gatt.getService(UUID_SERVICE_SECONDARY) != null) {
                        if (BleReader.this.gatt.getService(UUID_SERVICE_SECONDARY).getCharacteristic(UUID_CHAR_FOR_WRITE) != null) {
                            flashType = 2;
                        }
                    } else if (BleReader.this.gatt.getService(UUID_SERVICE_DEFAULT) != null) {
                        BluetoothGattCharacteristic characteristic_read = gattService.getCharacteristic(UUID_CHAR_FOR_READ);
                        BluetoothGattCharacteristic characteristic_notify = gattService.getCharacteristic(UUID_NOTIFICATION_DEFAULT);
                        if (characteristic_read != null && characteristic_notify != null) {
                            flashType = 4;
                        } else if (characteristic_read != null) {
                            flashType = 3;
                        } else if (characteristic_notify != null) {
                            flashType = 1;
                        }
                    }

                    // Modes 1, 5 and 6 need both the command service and the 8771 update service
                    // before the link is ready; other modes need only the command service. Without
                    // readiness the service timer keeps running and forces a reconnect.
                    int mode = g_ProtocolMode;
                    if ((mode != 1) && (mode != 5) && (mode != 6)) {
                        if (serviceFound_uuid) {
                            onServiceReady();
                        } else {
                            Log.w(LOGTAG, "serviceFound_uuid=" + serviceFound_uuid);
                            Log.w(LOGTAG, "serviceFound_ota=" + serviceFound_ota);
                        }
                    } else if (serviceFound_uuid && serviceFound_ota) {
                        onServiceReady();
                    } else {
                        Log.w(LOGTAG, "serviceFound_uuid=" + serviceFound_uuid);
                        Log.w(LOGTAG, "serviceFound_ota=" + serviceFound_ota);
                    }
                }
            } else {
                Log.e(LOGTAG, "      err(6): " + describeGattError(status));
            }
        }

        // Marks the link usable and stops the retry timer before informing the callback; the 200
        // ms pause blocks the GATT callback thread and only delays the callback, which gets code
        // 30 with true.
        private void onServiceReady() {
            isServiceConnected = true;
            Log.i(LOGTAG, "@@@ isServiceConnected --> true");
            stopServiceTimer();
            if (mCallback != null) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mCallback.onServicesDiscovered(30, isServiceConnected);
            }
        }
    };
    /**
     * Reassembly buffer for notified replies: RecvLen counts buffered bytes, expected_len holds
     * the length from the first slice, and resetUartCounters empties both before each command.
     * Bytes beyond 1024 are dropped by appendUartBuffer.
     */
    private byte[] RecvBuffer = new byte[1024];
    private int RecvLen = 0;
    private int expected_len = 0;
    /**
     * Filled by storeResponse from the last parsed reply: firmwareVersion holds that reply's data
     * bytes, whatever the command was, and lastStatusWord its status word; iccReset reads
     * firmwareVersion as the reset answer.
     */
    private byte[] firmwareVersion = null;
    private byte[] lastStatusWord = null;
    /**
     * Firmware-update state: actionType selects what handleOtaResponse does with the next echoed
     * write or read, packetId and packetNum count packets sent and in total, SectionId, crc32 and
     * SendDataNum describe the current section, and ConfirmUpdate marks an update the device
     * confirmed so a later disconnect reports status 12.
     */
    private int actionType = 0;
    private long starttime = 0;
    private boolean ConfirmUpdate = false;
    private int packetId = 0;
    private int packetNum = 0;
    private int SectionId = 0;
    private int crc = 0;
    private int crc32 = 0;
    private int SendDataNum = 0;
    /**
     * Receives this class's own broadcasts and turns connection changes and update-characteristic
     * echoes into update state machine steps.
     */
    private BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A new connection clears ConfirmUpdate. A disconnect after a confirmed update reports
            // status 12, and every disconnect resets the update counters.
            if ("com.bluetooth.ble.GATT_CONNECTED".equals(action)) {
                ConfirmUpdate = false;
                onDeviceStateChanged();
            } else if ("com.bluetooth.ble.GATT_DISCONNECTED".equals(action)) {
                if (ConfirmUpdate) {
                    notifyOtaStatus(12, "");
                    ConfirmUpdate = false;
                }
                resetOtaState();
                onDeviceStateChanged();
            } else if (BLE_ACTION_RSSI_READ.equals(action)) {
                intent.getStringExtra("value");
            } else if ("com.bluetooth.ble.ACTION_DATA_WRITE".equals(action)) {
                // With g_Send_state 0 the write echo itself moves the state machine. With 1 the
                // device's answer must be read, so the characteristic is read 800 ms later and the
                // ACTION_DATA_READ branch continues. The write broadcast carries no "data" extra,
                // so olddata is null here.
                final int status = intent.getIntExtra("value", 0);
                final byte[] olddata = intent.getByteArrayExtra("data");
                if (g_Send_state == 0) {
                    Log.d("", "Send PacketID:" + packetId + "  AllNum:" + packetNum);
                    handleOtaResponse(status, olddata);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readOtaCharacteristic();
                        }
                    }, 800L);
                }
            } else if ("com.bluetooth.ble.ACTION_DATA_READ".equals(action)) {
                Log.d("", "ACTION_DATA_READ");
                // Reads are acted on only while g_Send_state is 1; a read arriving in state 0 is
                // ignored.
                if (g_Send_state == 1) {
                    final int status = intent.getIntExtra("value", 0);
                    final byte[] data = intent.getByteArrayExtra("data");
                    Log.d("", "Send and read PacketID:" + packetId + "  AllNum:" + packetNum);
                    Log.d("", "ACTION_DATA_READ Data--->data:" + Arrays.toString(data));
                    Log.d("", "ACTION_DATA_READ Data--->status:" + status);
                    Log.d("", "ACTION_DATA_READ Data--->actionType:" + actionType);
                    handleOtaResponse(status, data);
                }
            }
        }
    };
    /**
     * Firmware image that the update routines slice into 15- or 20-byte packets by packetId.
     */
    private byte[] imgBuffer = null;
    private Timer otaTimer = null;
    private AtomicInteger otaElapsedSeconds = new AtomicInteger(0);
    /**
     * Non-null exactly while the service timer runs; isServiceTimerRunning tests this, and
     * startServiceTimer refuses to start a second one.
     */
    private Timer serviceTimer = null;
    private AtomicInteger serviceElapsedSeconds = new AtomicInteger(0);
    private AtomicInteger serviceRetryCount = new AtomicInteger(0);

    /**
     * Creates the device lists used by getDeviceByAddress2; mContext and mApp start null, so
     * setApplication2 must be called before any Bluetooth operation.
     */
    public BleReader() {
        UUID.fromString("");
        UUID.fromString("");
        UUID.fromString("");
        Log.d(LOGTAG, "Constructor()");
        this.lstScannedDevices = new ArrayList<GattResult>();
        this.lstBondedDevices = new ArrayList<GattResult>();
    }

    /**
     * @return the singleton instance of BleReader
     */
    public static BleReader getInstance() {
        if (instance == null) {
            synchronized (BleReader.class) {
                if (instance == null) {
                    instance = new BleReader();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the two-byte zone 3 and decodes the upper nibble of its first byte as a count of ones
     * filled from the nibble's low end: 0xFF gives 4, 0x7F 3, 0x3F 2, 0x1F 1, 0x0F 0, and any
     * other pattern -81. Example: raw 0x3A becomes 0x3F and gives 2, while 0x5F gives -81. A
     * zero-length read becomes -80 and negative read errors pass through; a zone other than 3
     * gives -1.
     */
    public int readScacMode(int zone) {
        Log.d(LOGTAG, "");
        int mode = g_ProtocolMode;
        int scac = 2;
        if (mode == 2) {
            return unsupportedScacRead(zone);
        }
        if (zone != 3) {
            Log.e(LOGTAG, "   err:invalid parameter, zone must be SCAC");
            return -1;
        }

        byte[] data = new byte[2];
        int ret = readZone(3, 0, 2, data);
        if (ret <= 0) {
            Log.e(LOGTAG, "   read SCAC failed, ret=" + ret);
            if (ret < 0) {
                return ret;
            } else {
                return -80;
            }
        }
        Log.d(LOGTAG, "   SCAC=" + HexUtils.toHex(data));
        // Forcing the low nibble to ones leaves only the upper nibble to compare.
        data[0] |= 0x0f;
        if (data[0] == (byte) 0xFF) {
            scac = 4;
        } else if (data[0] == (byte) 0x7F) {
            scac = 3;
        } else if (data[0] == (byte) 0x3F) {
            scac = 2;
        } else if (data[0] == (byte) 0x1F) {
            scac = 1;
        } else if (data[0] == (byte) 0x0F) {
            scac = 0;
        } else {
            scac = -81;
        }

        Log.d(LOGTAG, "" + scac);
        return scac;
    }

    /**
     * Reads 64 bytes from offset 64 of fuse zone 8 as eight 8-byte records, one per user zone;
     * byte 0 of a record is used when pin_read_write is 0 and byte 4 when it is 1. That byte is
     * decoded as its count of leading one bits. Example: zone 3 with pin_read_write 1 reads
     * data[28]; 0xF0 gives 4, 0xFF gives 8, 0xA0 gives -81. A zero-length read becomes -80.
     */
    public int readPasswordState(int zone, int pin_read_write) {
        int result = 0;
        Log.d(LOGTAG, "");
        Log.d(LOGTAG, "   zone=" + zone);
        Log.d(LOGTAG, "   pin_read_write=" + pin_read_write);
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedPinRead(zone, pin_read_write);
        }
        int temp_u;
        // Zones 0 to 7 pass through unchanged; the switch only rejects other values with -1.
        switch (zone) {
            case 0:
                temp_u = 0;
                break;
            case 1:
                temp_u = 1;
                break;
            case 2:
                temp_u = 2;
                break;
            case 3:
                temp_u = 3;
                break;
            case 4:
                temp_u = 4;
                break;
            case 5:
                temp_u = 5;
                break;
            case 6:
                temp_u = 6;
                break;
            case 7:
                temp_u = 7;
                break;
            default:
                Log.e(LOGTAG, "   err:invalid parameter, zone must be UZ0~UZ7");
                return -1;
        }

        if ((pin_read_write != 0) && (pin_read_write != 1)) {
            Log.e(LOGTAG,
                    "   err:invalid parameter, pin type must be PIN_WRITE or PIN_READ");
            return -1;
        }

        byte[] data = new byte[64];
        int ret = readFuseZone(8, 64, 64, data);
        if (ret <= 0) {
            Log.e(LOGTAG, "   read CZ failed, ret=" + ret);
            if (ret < 0) {
                return ret;
            } else {
                return -80;
            }
        }
        Log.d(LOGTAG, "" + HexUtils.toHex(data));
        Log.d(LOGTAG, "   [Passwords := PAC(0) Write(3) PAC(0) Read (3)");
        int start_offset = 0;
        for (int i = 0; i < 8; i++) {
            Log.d(LOGTAG, "   [Passwords " + i + "] "
                    + HexUtils.toHexSlice(data, start_offset, 8));
            // Only the selected record sets result; the others are only logged.
            if (temp_u == i) {
                byte PASS;
                if (pin_read_write == 0) {
                    PASS = data[start_offset];
                } else {
                    PASS = data[start_offset + 4];
                }

                if (PASS == (byte) 0xFF) {
                    result = 8;
                } else if (PASS == (byte) 0xFE) {
                    result = 7;
                } else if (PASS == (byte) 0xFC) {
                    result = 6;
                } else if (PASS == (byte) 0xF8) {
                    result = 5;
                } else if (PASS == (byte) 0xF0) {
                    result = 4;
                } else if (PASS == (byte) 0xE0) {
                    result = 3;
                } else if (PASS == (byte) 0xC0) {
                    result = 2;
                } else if (PASS == (byte) 0x80) {
                    result = 1;
                } else if (PASS == (byte) 0x00) {
                    result = 0;
                } else {
                    result = -81;
                }
            }
            start_offset += 8;
        }

        Log.d(LOGTAG, "" + result);
        return result;
    }

    /**
     * Reads four bytes of memory zone 2 and classifies by the low three bits of the first byte: 7
     * gives 3, 6 gives 2, 4 gives 1, 0 gives 0, and anything else -81. Example: 0x0E & 0x07 = 6
     * gives type 2. A zero-length read becomes -80.
     */
    public int readCardType() {
        int type = 2;
        Log.d(LOGTAG, "");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedSzRead();
        }
        byte[] data = new byte[4];
        int ret = readMemoryZone(2, 0, 4, data);
        if (ret <= 0) {
            Log.e(LOGTAG, "   read SZ failed, ret=" + ret);
            if (ret < 0) {
                return ret;
            } else {
                return -80;
            }
        }
        Log.d(LOGTAG, "" + HexUtils.toHex(data));
        data[0] &= 0x07;
        if (data[0] == (byte) 0x07) {
            type = 3;
        } else if (data[0] == (byte) 0x06) {
            type = 2;
        } else if (data[0] == (byte) 0x04) {
            type = 1;
        } else if (data[0] == (byte) 0x00) {
            type = 0;
        } else {
            type = -81;
        }
        Log.d(LOGTAG, "" + type);
        return type;
    }

    /**
     * Plain memory read: mode 3 adds the trailing checksum (has_checksum 1), other modes use
     * readMemoryBlock without it, and both send the APDU from buildReadBinaryApdu.
     */
    public int readMemory(int start_address, int read_len, byte[] card_data) {
        Log.d(LOGTAG, "");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedRead(start_address, read_len, card_data);
        }
        if (mode == 3) {
            return readCardMemory(start_address, read_len, card_data, (byte) 0x12, 1);
        } else {
            return readMemoryBlock(start_address, read_len, card_data);
        }
    }

    /**
     * In mode 3 the zone-relative address is checked against the zone size, mapped to an absolute
     * card offset and read as plain memory with a checksum. Other modes check the fixed per-zone
     * shapes in verifyZoneReadParams and send a zone-specific APDU. Example in mode 3: zone 5,
     * start 10, length 4 passes the [0,63] check and reads absolute offsets 32 to 35.
     */
    public int readZone(int zone, int start_address, int read_len,
                        byte[] card_data) {
        Log.d(LOGTAG, "");
        Log.d(LOGTAG, "   zone=" + zone + " (" + getCardName(4, zone) + ")");

        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedReadZone(zone, start_address, read_len, card_data);
        }
        if (mode == 3) {
            if (!verifyReadRange(zone, start_address, read_len)) {
                Log.e(LOGTAG, "   err:invalid parameter, verify read space failed.");
                return -1;
            }

            int zone_offset = mapZoneOffset(zone, start_address);
            int len = readCardMemory(zone_offset, read_len, card_data, (byte) 0x12, 1);
            if (len >= 0) {
                // ByteCodec.scramble is given the whole card_data array, not just the len bytes
                // that were read, and only when the read did not fail.
                ByteCodec.scramble(card_data);
            }

            return len;
        }

        if (!verifyZoneReadParams(zone, start_address, read_len)) {
            Log.e(LOGTAG, "   err:invalid parameter, verify read space failed.");
            return -1;
        }

        byte[] capdu = buildZoneReadApdu(zone, start_address, read_len);
        return executeReadApdu(capdu, start_address, read_len, card_data, 2000);
    }

    /**
     * Zone 10 is allowed only in modes 1 and 6 and only as one byte at address 0 (verifyFuseRead);
     * other zones go straight to buildFuseZoneReadApdu, which returns null for zone 9 and for
     * values outside 0 to 10, giving -53. Mode 3 sends with a checksum, other modes without.
     */
    public int readFuseZone(int zone, int start_address, int read_len,
                            byte[] card_data) {
        Log.d(LOGTAG, "");
        Log.d(LOGTAG, "   zone=" + zone + " (" + getCardName(3, zone) + ")");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedReadFuse(zone, start_address, read_len, card_data);
        }
        if (zone == 10 && mode != 1 && mode != 6) {
            Log.e(LOGTAG, "   err: invalid parameter, FZ only supported by W1982L,W1012");
            return -1;
        }
        if (!verifyFuseRead(zone, start_address, read_len)) {
            Log.e(LOGTAG, "   err:invalid parameter, verify read space failed.");
            return -1;
        }
        byte[] capdu = buildFuseZoneReadApdu(zone, start_address, read_len);
        if (capdu == null) {
            return -53;
        }
        if (g_ProtocolMode == 3) {
            return executeReadApduRaw(capdu, start_address, read_len, card_data, 4000, (byte) 0x12, 1);
        }
        return executeReadApdu(capdu, start_address, read_len, card_data, 4000);
    }

    /**
     * Zone 0 is a plain memory read, zone 1 requires start 0, zone 2 requires start 0 and length
     * 4, and any other zone gives -1. Mode 3 sends with a checksum, other modes without.
     */
    public int readMemoryZone(int zone, int start_address, int read_len,
                              byte[] card_data) {
        Log.d(LOGTAG, "");
        Log.d(LOGTAG, "   zone=" + zone + " (" + getCardName(1, zone) + ")");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedReadMemoryZone(zone, start_address, read_len, card_data);
        }
        if (zone == 0) {
            if (mode == 3) {
                return readCardMemory(start_address, read_len, card_data, (byte) 0x12, 1);
            }
            return readMemoryBlock(start_address, read_len, card_data);
        }
        if (zone == 1) {
            if (start_address != 0) {
                Log.e(LOGTAG, "   err:for PZ, start_address must = 0");
                return -1;
            }
            byte[] capdu = buildMemoryZoneReadApdu(zone, start_address, read_len);
            if (g_ProtocolMode == 3) {
                return executeReadApduRaw(capdu, start_address, read_len, card_data, 4000, (byte) 0x12, 1);
            }
            return executeReadApdu(capdu, start_address, read_len, card_data, 4000);
        }
        if (zone == 2) {
            if (start_address != 0) {
                Log.e(LOGTAG, "   err:for SZ, start_address must = 0");
                return -1;
            }
            if (read_len != 4) {
                Log.e(LOGTAG, "   err:for SZ, read_len must = 4");
                return -1;
            }
            byte[] capdu = buildMemoryZoneReadApdu(zone, start_address, read_len);
            if (g_ProtocolMode == 3) {
                return executeReadApduRaw(capdu, start_address, read_len, card_data, 4000, (byte) 0x12, 1);
            }
            return executeReadApdu(capdu, start_address, read_len, card_data, 4000);
        }
        Log.e(LOGTAG, "   err:invalid parameter, zone must be MZ,PZ,SZ");
        return -1;
    }

    private int unsupportedSzRead() {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedRead(int start_address, int read_len,
                                byte[] card_data) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedReadZone(int zone, int start_address, int read_len,
                                    byte[] card_data) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedScacRead(int zone) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedPinRead(int zone, int pin_read_write) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedReadFuse(int zone, int start_address, int read_len,
                                    byte[] card_data) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedReadMemoryZone(int zone, int start_address, int read_len,
                                          byte[] card_data) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedUpdatePin102(int zone, byte[] pin) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedUpdatePin1608(int zone, int pin_select, byte[] pin) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedUpdatePin4442(byte[] pin) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedVerifyPin102(int zone, byte[] pin, int[] retries) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedVerifyPin1608(int zone, int pin_select, byte[] pin, int[] retries) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedVerifyPin4442(byte[] pin, int[] retries) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedWriteBinary(int start_address, byte[] card_data,
                                       int data_offset, int write_len) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedWriteZone(int zone, int start_address,
                                     byte[] card_data, int data_offset, int write_len) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedWriteCz(int zone, int start_address,
                                   byte[] card_data, int data_offset, int write_len) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedWriteMemory(int zone, int start_address,
                                       byte[] card_data, int data_offset, int write_len) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedFirmwareVersion() {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedIccReset(byte[] atr, int[] atr_len) {
        Log.e("", "   unsupported");
        return -101;
    }

    private int unsupportedApdu(byte[] capdu, byte[] response) {
        Log.e("", "   unsupported");
        return -101;
    }

    /**
     * Only zone 10 is constrained here; every other zone returns true and is left to the APDU
     * builder.
     */
    private boolean verifyFuseRead(int zone, int start_address, int read_len) {
        if (zone != 10) {
            return true;
        }
        if (start_address == 0 && read_len == 1) {
            return true;
        }
        Log.e(LOGTAG, "   err:for FZ, must be (start_address=0x00 and readlen=1)");
        return false;
    }

    /**
     * Zone read rules for modes other than 3: zones 1, 4, 5 and 7 accept any address and length,
     * and the rest need start 0 and an exact length (2 for zones 0, 2, 3, 10 and 11, 6 for zone 6,
     * 4 for zone 8, 16 for zone 9). Unknown zones fail.
     */
    private boolean verifyZoneReadParams(int zone, int start_address,
                                         int read_len) {
        switch (zone) {
            case 0:
                if (start_address == 0 && read_len == 2) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for FZ, must be (start_address=0 and readlen=2)");
                return false;
            case 1:
                return true;
            case 2:
                if (start_address == 0 && read_len == 2) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for SC, must be (start_address=0 and readlen=2)");
                return false;
            case 3:
                if (start_address == 0 && read_len == 2) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for SCAC, must be (start_address=0 and readlen=2)");
                return false;
            case 4:
            case 5:
                return true;
            case 6:
                if (start_address == 0 && read_len == 6) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for EZ1, must be (start_address=0 and readlen=6)");
                return false;
            case 7:
                return true;
            case 8:
                if (start_address == 0 && read_len == 4) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for EZ2, must be (start_address=0 and readlen=4)");
                return false;
            case 9:
                if (start_address == 0 && read_len == 16) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for EC, must be (start_address=0 and readlen=16)");
                return false;
            case 10:
                if (start_address == 0 && read_len == 2) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for MTZ, must be (start_address=0 and readlen=2)");
                return false;
            case 11:
                if (start_address == 0 && read_len == 2) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for FUSE, must be (start_address=0 and readlen=2)");
                return false;
            default:
                Log.e(LOGTAG, "   err:invalid zone");
                return false;
        }
    }

    /**
     * Range check on zone-relative addresses used in mode 3, by readZone and also by writeZone.
     * read_len must be positive and start_address + read_len must not pass the zone size, which is
     * 2, 8, 2, 2, 8, 64, 6, 64, 4, 16, 2, 2 for zones 0 to 11. Example: zone 6, start 4, length 3
     * fails because 7 > 6.
     */
    private boolean verifyReadRange(int zone, int start_address, int read_len) {
        if (read_len <= 0) {
            Log.e(LOGTAG, "   err:read_len must > 0");
            return false;
        }
        switch (zone) {
            case 0:
                if (start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    Log.e(LOGTAG, "   err:for FZ, valid range [0,1]");
                    return false;
                }
                return true;
            case 1:
                if (start_address < 0 || start_address > 7 || start_address + read_len > 8) {
                    Log.e(LOGTAG, "   err:for IZ, valid range [0,7]");
                    return false;
                }
                return true;
            case 2:
                if (start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    Log.e(LOGTAG, "   err:for SC, valid range [0,1]");
                    return false;
                }
                return true;
            case 3:
                if (start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    Log.e(LOGTAG, "   err:for SCAC, valid range [0,1]");
                    return false;
                }
                return true;
            case 4:
                if (start_address < 0 || start_address > 7 || start_address + read_len > 8) {
                    Log.e(LOGTAG, "   err:for CPZ, valid range [0,7]");
                    return false;
                }
                return true;
            case 5:
                if (start_address < 0 || start_address > 63 || start_address + read_len > 64) {
                    Log.e(LOGTAG, "   err:for AZ1, valid range [0,63]");
                    return false;
                }
                return true;
            case 6:
                if (start_address < 0 || start_address > 5 || start_address + read_len > 6) {
                    Log.e(LOGTAG, "   err:for EZ1, valid range [0,5]");
                    return false;
                }
                return true;
            case 7:
                if (start_address < 0 || start_address > 63 || start_address + read_len > 64) {
                    Log.e(LOGTAG, "   err:for AZ2, valid range [0,63]");
                    return false;
                }
                return true;
            case 8:
                if (start_address < 0 || start_address > 3 || start_address + read_len > 4) {
                    Log.e(LOGTAG, "   err:for EZ1, valid range [0,3]");
                    return false;
                }
                return true;
            case 9:
                if (start_address < 0 || start_address > 15 || start_address + read_len > 16) {
                    Log.e(LOGTAG, "   err:for EZ1, valid range [0,15]");
                    return false;
                }
                return true;
            case 10:
                if (start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    Log.e(LOGTAG, "   err:for MTZ, valid range [0,1]");
                    return false;
                }
                return true;
            case 11:
                if (start_address < 0 || start_address > 1 || start_address + read_len > 2) {
                    Log.e(LOGTAG, "   err:for FUSE, valid range [0,1]");
                    return false;
                }
                return true;
            default:
                Log.e(LOGTAG, "   err:invalid zone");
                return false;
        }
    }

    /**
     * Decides which zones may be written. In mode 3 zones 1 and 4 to 10 are writable and 0, 2, 3
     * and 11 are not. In other modes zones 1, 4, 5 and 7 are writable, zone 10 only as two bytes
     * at address 0, and zones 0, 2, 3, 6, 8, 9 and 11 are refused without a log line.
     */
    private boolean verifyWriteRange(int zone, int start_address, int write_len) {
        if (g_ProtocolMode == 3) {
            switch (zone) {
                case 0:
                case 2:
                case 3:
                case 11:
                    return false;
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    return true;
                default:
                    Log.e(LOGTAG, "   err:invalid zone");
                    return false;
            }
        }
        switch (zone) {
            case 0:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 11:
                return false;
            case 1:
            case 4:
            case 5:
            case 7:
                return true;
            case 10:
                if (start_address == 0 && write_len == 2) {
                    return true;
                }
                Log.e(LOGTAG, "   err:for MTZ, must be (start_address=0 and readlen=2)");
                return false;
            default:
                Log.e(LOGTAG, "   err:invalid zone");
                return false;
        }
    }

    /**
     * Check for writeSpecialZone: zone 8 must stay inside [0,128) with a positive length, zone 10
     * must be one byte at address 0, and other zones pass. Example: zone 8, start 120, length 10
     * fails because 130 > 128.
     */
    private boolean verifyWriteZone(int zone, int start_address, int write_len) {
        if (zone != 8) {
            if (zone != 10) {
                return true;
            }
            if (start_address == 0 && write_len == 1) {
                return true;
            }
            Log.e(LOGTAG, "   err:for FZ, must be (start_address=0x00 and write_len=1)");
            return false;
        }
        if (start_address < 0 || start_address > 127) {
            Log.e(LOGTAG, "   err:for CZ, start_address must in [0~127]");
            return false;
        }
        if (write_len <= 0) {
            Log.e(LOGTAG, "   err:for CZ, write_len must > 0");
            return false;
        }
        if (start_address + write_len > 128) {
            Log.e(LOGTAG, "   err:for CZ, space must be [0~127]");
            return false;
        }
        return true;
    }

    /**
     * Offsets are the running total of the zone sizes from verifyReadRange for zones 0 to 10 (0,
     * 2, 10, 12, 14, 22, 86, 92, 156, 160, 176), while zone 11 starts at 194, 16 bytes past the
     * end of zone 10. Unknown zones return start_address unchanged.
     */
    private int mapZoneOffset(int zone, int start_address) {
        switch (zone) {
            case 0:
                start_address += 0;
                break;
            case 1:
                start_address += 2;
                break;
            case 2:
                start_address += 10;
                break;
            case 3:
                start_address += 12;
                break;
            case 4:
                start_address += 14;
                break;
            case 5:
                start_address += 22;
                break;
            case 6:
                start_address += 86;
                break;
            case 7:
                start_address += 92;
                break;
            case 8:
                start_address += 156;
                break;
            case 9:
                start_address += 160;
                break;
            case 10:
                start_address += 176;
                break;
            case 11:
                start_address += 194;
                break;
            default:
                break;
        }
        return start_address;
    }

    /**
     * Used only for log text; card_class 4, 1 and 3 follow the zone numbering of readZone,
     * readMemoryZone and readFuseZone, and operatePin passes its card_type here as the class.
     */
    private String getCardName(int card_class, int zone) {
        if (card_class == 4) {
            switch (zone) {
                case 0:
                    return "";
                case 1:
                    return "";
                case 2:
                    return "";
                case 3:
                    return "SCAC";
                case 4:
                    return "";
                case 5:
                    return "";
                case 6:
                    return "";
                case 7:
                    return "";
                case 8:
                    return "";
                case 9:
                    return "";
                case 10:
                    return "";
                case 11:
                    return "FUSE";
                default:
                    return "";
            }
        }
        if (card_class == 1) {
            switch (zone) {
                case 0:
                    return "";
                case 1:
                    return "";
                case 2:
                    return "";
                default:
                    return "";
            }
        }
        if (card_class == 3) {
            switch (zone) {
                case 0:
                    return "";
                case 1:
                    return "";
                case 2:
                    return "";
                case 3:
                    return "";
                case 4:
                    return "";
                case 5:
                    return "";
                case 6:
                    return "";
                case 7:
                    return "";
                case 8:
                    return "";
                case 10:
                    return "";
                default:
                    return "";
            }
        }
        return "";
    }

    /**
     * Plain memory write through the APDU from buildUpdateBinaryApdu; mode 3 adds a checksum,
     * other modes do not.
     */
    public int writeMemory(int start_address, byte[] card_data, int data_offset, int write_len) {
        Log.d(LOGTAG, "");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedWriteBinary(start_address, card_data, data_offset, write_len);
        }
        if (mode == 3) {
            return writeUpdateBinaryRaw(start_address, card_data, data_offset, write_len, (byte) 0x12, 1);
        }
        return writeUpdateBinary(start_address, card_data, data_offset, write_len);
    }

    /**
     * In mode 3 both the zone size and writability are checked, the address is mapped to an
     * absolute offset, and a scrambled copy of the data is written, so the caller's array is left
     * as passed. Other modes check writability only and send the zone-specific APDU from
     * buildWriteZoneApdu.
     */
    public int writeZone(int zone, int start_address, byte[] card_data,
                         int data_offset, int write_len) {
        Log.d(LOGTAG, "");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedWriteZone(zone, start_address, card_data,
                    data_offset, write_len);
        }

        if (mode == 3) {
            if (!verifyReadRange(zone, start_address, write_len)) {
                Log.e(LOGTAG, "   err:invalid parameter, verify write space failed.");
                return -1;
            }
            if (!verifyWriteRange(zone, start_address, write_len)) {
                Log.e(LOGTAG, "   err:invalid parameter, verify write space failed");
                return -1;
            }
            int zone_offset = mapZoneOffset(zone, start_address);
            byte[] capdu_data;

            // A data_offset or write_len outside card_data makes arraycopy throw, which is
            // reported as -7.
            try {
                capdu_data = new byte[write_len];
                System.arraycopy(card_data, data_offset, capdu_data, 0,
                        write_len);
                ByteCodec.scramble(capdu_data);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -7;
            }

            return writeUpdateBinaryRaw(zone_offset, capdu_data, 0,
                    write_len, (byte) 0x12, 1);
        }

        if (!verifyWriteRange(zone, start_address, write_len)) {
            Log.e(LOGTAG, "   err:invalid parameter, verify write space failed");
            return -1;
        }
        byte[] capdu = buildWriteZoneApdu(zone, start_address, card_data,
                data_offset, write_len);
        // card_data is passed on only for range checks and logging; the bytes actually sent are
        // those already copied into capdu.
        return writeRawApdu(capdu, start_address, card_data, data_offset, write_len, 5000);
    }

    /**
     * Zones 8 and 10 are accepted only in modes 1 and 6; any other zone goes ahead in every mode
     * that reaches here. A null APDU from buildProgramZoneApdu, such as for zone 9 or for a write
     * of 256 bytes or more in mode 3, gives -66.
     */
    public int writeSpecialZone(int zone, int start_address, byte[] card_data,
                                int data_offset, int write_len) {
        Log.d(LOGTAG, "");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedWriteCz(zone, start_address, card_data,
                    data_offset, write_len);
        }

        if ((zone != 8 && zone != 10) || mode == 1 || mode == 6) {
            if (!verifyWriteZone(zone, start_address, write_len)) {
                Log.e(LOGTAG, "   err:invalid parameter, verify write space failed");
                return -1;
            }

            byte[] capdu = buildProgramZoneApdu(zone, start_address, card_data,
                    data_offset, write_len);
            if (capdu == null) {
                return -66;
            }

            if (g_ProtocolMode == 3) {
                return executeWriteApdu(capdu, start_address, card_data,
                        data_offset, write_len, 5000, (byte) 0x12, 1);
            }
            return writeRawApdu(capdu, start_address, card_data,
                    data_offset, write_len, 5000);
        }
        Log.e(LOGTAG, "   err: invalid parameter, CZ/FZ only supported by W1982L, W1012");
        return -1;
    }

    /**
     * Zone 0 is a plain memory write, zone 1 must fit inside 32 bytes, and any other zone gives
     * -1.
     */
    public int writeMemoryZoneData(int zone, int start_address,
                                   byte[] card_data, int data_offset, int write_len) {
        Log.d(LOGTAG, "");
        Log.d(LOGTAG, "   zone=" + zone + " (" + getCardName(1, zone) + ")");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedWriteMemory(zone, start_address, card_data,
                    data_offset, write_len);
        }

        if (zone == 0) {
            if (mode == 3) {
                return writeUpdateBinaryRaw(start_address, card_data,
                        data_offset, write_len, (byte) 0x12, 1);
            } else {
                return writeUpdateBinary(start_address, card_data, data_offset,
                        write_len);
            }
        } else if (zone == 1) {
            // Example: start 30 with write_len 4 fails because 34 > 32.
            if ((start_address < 0) || (start_address > 31)) {
                Log.e(LOGTAG, "   err:invalid parameter, start_address");
                return -1;
            } else if (start_address + write_len > 32) {
                Log.e(LOGTAG, "   err:invalid parameter, (start_addres + write_len) can't larger than 32");
                return -1;
            }

            byte[] capdu = buildPzWriteApdu(zone, start_address, card_data,
                    data_offset, write_len);
            if (g_ProtocolMode == 3) {
                return executeWriteApdu(capdu, start_address, card_data,
                        data_offset, write_len, 4000, (byte) 0x12, 1);
            } else {
                return writeRawApdu(capdu, start_address, card_data,
                        data_offset, write_len, 4000);
            }
        } else {
            Log.e(LOGTAG, "   err:invalid parameter, zone must be MZ,PZ");
            return -1;
        }
    }

    /**
     * In mode 3 the PIN is copied and scrambled before sending, so the caller's array is
     * unchanged; a null pin then throws at pin.length and is caught as -7, whereas other modes
     * reach operatePin's null check and get -1.
     */
    public int updatePinAT88SC102(int zone, byte[] pin) {
        Log.d(LOGTAG, "MC_UpdatePIN_AT88SC102()");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedUpdatePin102(zone, pin);
        }
        if (mode == 3) {
            byte[] pin_data;
            try {
                pin_data = new byte[pin.length];
                System.arraycopy(pin, 0, pin_data, 0, pin.length);
                ByteCodec.scramble(pin_data);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -7;
            }
            return operatePin(4, 2, 2, zone, pin_data, null);
        }
        return operatePin(4, 2, 2, zone, pin, null);
    }

    /**
     * pin_select is passed through; operatePin sends 0 as P1 0 and any other value as P1 1.
     */
    public int updatePinAT88SC1608(int zone, int pin_select, byte[] pin) {
        Log.d(LOGTAG, "MC_UpdatePIN_AT88SC1608()");
        if (g_ProtocolMode == 2) {
            return unsupportedUpdatePin1608(zone, pin_select, pin);
        }
        return operatePin(3, 2, pin_select, zone, pin, null);
    }

    /**
     * Card class 1 with zone 2, the only zone operatePin accepts for that class.
     */
    public int updatePinSLE4442(byte[] pin) {
        Log.d(LOGTAG, "MC_UpdatePIN_SLE4442()");
        if (g_ProtocolMode == 2) {
            return unsupportedUpdatePin4442(pin);
        }
        return operatePin(1, 2, 2, 2, pin, null);
    }

    /**
     * retries[0] receives the remaining attempts only when the status word is 63Cx; in mode 3 the
     * PIN is scrambled on a copy first, as in updatePinAT88SC102.
     */
    public int verifyPinAT88SC102(int zone, byte[] pin, int[] retries) {
        Log.d(LOGTAG, "MC_VerifyPIN_AT88SC102()");
        int mode = g_ProtocolMode;
        if (mode == 2) {
            return unsupportedVerifyPin102(zone, pin, retries);
        }
        if (mode == 3) {
            byte[] pin_data;
            try {
                pin_data = new byte[pin.length];
                System.arraycopy(pin, 0, pin_data, 0, pin.length);
                ByteCodec.scramble(pin_data);
            } catch (Exception ex) {
                ex.printStackTrace();
                return -7;
            }
            return operatePin(4, 1, 2, zone, pin_data, retries);
        }
        return operatePin(4, 1, 2, zone, pin, retries);
    }

    /**
     * Verify for card class 3: zone 0 to 7 and a three-byte PIN are checked in operatePin.
     */
    public int verifyPinAT88SC1608(int zone, int pin_select, byte[] pin, int[] retries) {
        Log.d(LOGTAG, "MC_VerifyPIN_AT88SC1608()");
        if (g_ProtocolMode == 2) {
            return unsupportedVerifyPin1608(zone, pin_select, pin, retries);
        }
        return operatePin(3, 1, pin_select, zone, pin, retries);
    }

    /**
     * Verify for card class 1 with zone 2; the result codes are those of operatePin.
     */
    public int verifyPinSLE4442(byte[] pin, int[] retries) {
        Log.d(LOGTAG, "MC_VerifyPIN_SLE4442()");
        if (g_ProtocolMode == 2) {
            return unsupportedVerifyPin4442(pin, retries);
        }
        return operatePin(1, 1, 2, 2, pin, retries);
    }

    /**
     * builds and sends a verify (operate_mode 1) or update (operate_mode 2) PIN command.
     */
    private int operatePin(int card_type, int operate_mode, int pin_select, int zone,
                           byte[] pin, int[] retries) {
        // Builds the PIN APDU for the card class, sends it, and maps the status word: 9000 gives
        // 0, 63Cx gives -77 with x stored in retries[0], the other recognized words give fixed
        // codes, and anything else -74. A transport failure returns the negative length, and an
        // exception returns -50.
        Log.d(LOGTAG, "   zone=" + zone + " (" + getCardName(card_type, zone) + ")");
        if (card_type == 4) {
            Log.d(LOGTAG, "" + (pin != null ? "****" : null));
        } else {
            Log.d(LOGTAG, "   pin=" + (pin != null ? "****" : null));
        }
        if (operate_mode != 1 && operate_mode != 2) {
            Log.e(LOGTAG, "   err:invalid operate mode");
            return -1;
        }
        if (pin == null) {
            Log.e(LOGTAG, "   err:invalid parameter, pin is null");
            return -1;
        }

        byte[] capdu;
        // Card class 4 outside mode 3: zones 2, 6 and 8 take PINs of 2, 6 and 4 bytes and map to
        // P1 index 0, 1 and 2. The APDU is 00, instruction, index, PIN length, then the PIN, with
        // no P2 byte. Example: verify on zone 6 sends 00 20 01 06 followed by six PIN bytes.
        if (card_type == 4) {
            if (g_ProtocolMode != 3) {
                int pin_index;
                if (zone == 2) {
                    if (pin.length != 2) {
                        Log.e(LOGTAG, "   err:invalid parameter, for SC, pin length must be 2");
                        return -1;
                    }
                    pin_index = 0;
                } else if (zone == 6) {
                    if (pin.length != 6) {
                        Log.e(LOGTAG, "   err:invalid parameter, for EZ1, pin length must be 6");
                        return -1;
                    }
                    pin_index = 1;
                } else {
                    if (zone != 8) {
                        Log.e(LOGTAG, "   err:invalid parameter, zone must be SC,EZ1,EZ2");
                        return -1;
                    }
                    if (pin.length != 4) {
                        Log.e(LOGTAG, "   err:invalid parameter, for EZ2, pin length must be 4");
                        return -1;
                    }
                    pin_index = 2;
                }
                capdu = new byte[pin.length + 4];
                capdu[0] = 0x00;
                if (operate_mode == 1) {
                    capdu[1] = 0x20;
                } else if (operate_mode == 2) {
                    capdu[1] = 0x24;
                }
                capdu[2] = (byte) pin_index;
                capdu[3] = (byte) pin.length;
                System.arraycopy(pin, 0, capdu, 4, pin.length);
            } else {
                if (zone != 2) {
                    Log.e(LOGTAG, "   err:invalid parameter, zone must be SC for W1981");
                    return -1;
                }
                if (pin.length != 2) {
                    Log.e(LOGTAG, "   err:invalid parameter, for SC, pin length must be 2");
                    return -1;
                }
                capdu = new byte[pin.length + 5];
                capdu[0] = 0x00;
                if (operate_mode == 1) {
                    capdu[1] = 0x20;
                } else if (operate_mode == 2) {
                    capdu[1] = 0x24;
                }
                capdu[2] = 0x00;
                capdu[3] = 0x00;
                capdu[4] = (byte) pin.length;
                System.arraycopy(pin, 0, capdu, 5, pin.length);
            }
        } else if (card_type == 1) {
            if (zone != 2) {
                Log.e(LOGTAG, "   err:invalid parameter, zone must be SZ");
                return -1;
            }
            if (pin.length != 3) {
                Log.e(LOGTAG, "   err:invalid parameter, for SZ, pin length must be 3");
                return -1;
            }
            capdu = new byte[pin.length + 5];
            capdu[0] = 0x00;
            if (operate_mode == 1) {
                capdu[1] = 0x20;
            } else if (operate_mode == 2) {
                capdu[1] = 0x24;
            }
            capdu[2] = 0x00;
            capdu[3] = 0x00;
            capdu[4] = (byte) pin.length;
            System.arraycopy(pin, 0, capdu, 5, pin.length);
        } else {
            if (card_type != 3) {
                Log.e(LOGTAG, "   err:invalid parameter, card type must be SLE4442 or AT88SC102 or AT88SC1608");
                return -1;
            }
            if (pin.length != 3) {
                Log.e(LOGTAG, "   err:invalid parameter, pin length must be 3");
                return -1;
            }
            if (zone < 0 || zone > 7) {
                Log.e(LOGTAG, "   err:invalid parameter, zone can't be CZ or FZ");
                return -1;
            }
            int zone_index = zone;
            capdu = new byte[pin.length + 5];
            capdu[0] = 0x00;
            if (operate_mode == 1) {
                capdu[1] = 0x20;
            } else if (operate_mode == 2) {
                capdu[1] = 0x24;
            }
            if (pin_select == 0) {
                capdu[2] = 0x00;
            } else {
                capdu[2] = 0x01;
            }
            if (operate_mode == 1) {
                capdu[3] = (byte) (zone_index + 1);
            } else if (operate_mode == 2) {
                capdu[3] = (byte) zone_index;
            }
            capdu[4] = 0x03;
            System.arraycopy(pin, 0, capdu, 5, pin.length);
        }

        try {
            byte[] response = new byte[2];
            int len;
            if (g_ProtocolMode == 3) {
                len = transmitMemoryApduRaw(capdu, response, 4000, (byte) 0x12, 1);
            } else {
                len = transmitMemoryApdu(capdu, response, 4000);
            }
            if (len <= 0) {
                Log.e(LOGTAG, "   err, transmit failed, ret=" + len);
                return len;
            }
            byte[] sw = getStatusWord(response, len);
            byte[] data = getResponseData(response, len);
            if (sw == null) {
                Log.e(LOGTAG, "   err, sw=null");
                return -71;
            }
            if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
                if (data != null) {
                    Log.w(LOGTAG, "   why it has data for operate pin???");
                }
                return 0;
            }
            // Example: status 63 C2 has C in its high nibble and leaves 2 attempts, so retries[0]
            // becomes 2 and -77 is returned.
            if (sw[0] == (byte) 0x63 && (byte) (sw[1] & 0xF0) == (byte) 0xC0) {
                int retry_times = sw[1] & 0x0F;
                if (retries != null && retries.length > 0) {
                    retries[0] = retry_times;
                }
                Log.e(LOGTAG, "   Verify Failed, pin retry times=" + retry_times + "");
                return -77;
            }
            if (sw[0] == (byte) 0x65 && sw[1] == (byte) 0x81) {
                Log.e(LOGTAG, "   write EEPROM failed, ret=-79");
                return -79;
            }
            if (sw[0] == (byte) 0x67 && sw[1] == (byte) 0x00) {
                Log.e(LOGTAG, "   invalid pin length, ret=-72");
                return -72;
            }
            if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x80) {
                Log.e(LOGTAG, "   invalid address, ret=-76");
                return -76;
            }
            if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x82) {
                Log.e(LOGTAG, "   Unsatisfactory security, ret=-73");
                return -73;
            }
            if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x86) {
                Log.e(LOGTAG, "   wrong User PIN, ret=-75");
                return -75;
            }
            if (sw[0] == (byte) 0x6F && sw[1] == (byte) 0xF0) {
                Log.e(LOGTAG, "   comm timeout, ret=-78");
                return -78;
            }
            // The 6D00, 82F0, 6200 and 6201 words are mapped only in mode 3; in other modes they
            // fall through to -74.
            if (sw[0] == (byte) 0x6D && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                return -102;
            }
            if (sw[0] == (byte) 0x82 && sw[1] == (byte) 0xF0 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                return -103;
            }
            if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card not Found),ret=-101");
                return -101;
            }
            if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x01 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card not Found),ret=-101");
                return -101;
            }
            if (sw[0] == (byte) 0x9F && sw[1] == (byte) 0xFF) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card not Found),ret=-101");
                int mode = g_ProtocolMode;
                if (mode == 5 || mode == 6) {
                    Log.e(LOGTAG, "!!! please check the BLECard changed to CardMode or not !!!");
                }
                return -101;
            }
            if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x01) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card Ejected),ret=-102");
                return -102;
            }
            if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x02) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Memory Card Instruct Exception),ret=-103");
                return -103;
            }
            Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
            return -74;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOGTAG, "");
            return -50;
        }
    }

    private int readMemoryBlock(int start_address, int read_len, byte[] card_data) {
        return readCardMemory(start_address, read_len, card_data, (byte) 0x12, 0);
    }

    /**
     * Builds the read APDU and runs it; a length the builder rejects (over 256 in mode 3) gives
     * -53.
     */
    private int readCardMemory(int start_address, int read_len, byte[] card_data,
                               byte cla, int has_checksum) {
        byte[] capdu = buildReadBinaryApdu(start_address, read_len);
        if (capdu == null) {
            return -53;
        }
        return executeReadApduRaw(capdu, start_address, read_len, card_data, 4000, cla, has_checksum);
    }

    private int executeReadApdu(byte[] capdu, int start_address, int read_len,
                                byte[] card_data, int timeout) {
        return executeReadApduRaw(capdu, start_address, read_len, card_data, timeout, (byte) 0x12, 0);
    }

    /**
     * Shared read path. The response buffer is read_len + 2 so data and status word fit; a longer
     * reply fails in transmitRawApdu with -42. On 9000 the data (everything before the last two
     * bytes) is copied, cut to card_data's length, and a null card_data just reports how many data
     * bytes came back. Example: read_len 4 into a two-byte card_data returns 2.
     */
    private int executeReadApduRaw(byte[] capdu, int start_address, int read_len,
                                   byte[] card_data, int timeout, byte cla, int has_checksum) {
        Log.d(LOGTAG, "   start_address=" + start_address);
        Log.d(LOGTAG, "   read_len=" + read_len);
        if (start_address >= 0 && read_len > 0) {
            if (read_len > 256) {
                Log.e(LOGTAG, "   err:invalid read_len=" + read_len + " ,max value should be 256");
                return -51;
            }
            if (capdu == null) {
                Log.e(LOGTAG, "   err:invalid parameter, capdu=null");
                return -2;
            }
            try {
                byte[] response = new byte[read_len + 2];
                int len = transmitMemoryApduRaw(capdu, response, timeout, cla, has_checksum);
                if (len <= 0) {
                    Log.e(LOGTAG, "   err, transmit failed, ret=" + len);
                    return len;
                }
                byte[] sw = getStatusWord(response, len);
                byte[] data = getResponseData(response, len);
                if (sw == null) {
                    Log.e(LOGTAG, "   err, sw=null");
                    return -52;
                }
                // A 9000 reply with no data bytes, i.e. exactly two bytes, is an error (-58) on
                // this path.
                if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
                    if (data == null) {
                        Log.e(LOGTAG, "   err, sw=9000, but data=null");
                        return -58;
                    }
                    if (card_data == null) {
                        Log.d(LOGTAG, "   out_len=" + data.length);
                        return data.length;
                    }
                    int length;
                    if (data.length <= card_data.length) {
                        length = data.length;
                    } else {
                        length = card_data.length;
                    }
                    System.arraycopy(data, 0, card_data, 0, length);
                    return length;
                }
                // Other status words map to fixed read codes -53 to -57, the mode-3-only words and
                // the card-missing or ejected words to -101 to -103, and an unknown word to -57.
                if (sw[0] == (byte) 0x67 && sw[1] == (byte) 0x00) {
                    Log.e(LOGTAG, "   exceed the card predefined space, ret=-53");
                    return -53;
                }
                if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x80) {
                    Log.e(LOGTAG, "   invalid address, ret=-54");
                    return -54;
                }
                if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x82) {
                    Log.e(LOGTAG, "   Unsatisfactory security, ret=-55");
                    return -55;
                }
                if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x86) {
                    Log.e(LOGTAG, "");
                    return -56;
                }
                if (sw[0] == (byte) 0x6D && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                    return -102;
                }
                if (sw[0] == (byte) 0x82 && sw[1] == (byte) 0xF0 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                    return -103;
                }
                if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card not Found),ret=-101");
                    return -101;
                }
                if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x01 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card not Found),ret=-101");
                    return -101;
                }
                if (sw[0] == (byte) 0x9F && sw[1] == (byte) 0xFF) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card not Found),ret=-101");
                    int mode = g_ProtocolMode;
                    if (mode == 5 || mode == 6) {
                        Log.e(LOGTAG, "!!! please check the BLECard changed to CardMode or not !!!");
                    }
                    return -101;
                }
                if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x01) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card Ejected),ret=-102");
                    return -102;
                }
                if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x02) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Memory Card Instruct Exception),ret=-103");
                    return -103;
                }
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                return -57;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(LOGTAG, "");
                return -50;
            }
        }
        Log.e(LOGTAG, "   err:invalid parameter, start_address or read_len");
        return -1;
    }

    private int writeUpdateBinary(int start_address, byte[] card_data, int data_offset, int write_len) {
        return writeUpdateBinaryRaw(start_address, card_data, data_offset, write_len, (byte) 0x12, 0);
    }

    private int writeUpdateBinaryRaw(int start_address, byte[] card_data, int data_offset,
                                     int write_len, byte cla, int has_checksum) {
        byte[] capdu = buildUpdateBinaryApdu(start_address, card_data, data_offset, write_len);
        if (capdu == null) {
            return -66;
        }
        return executeWriteApdu(capdu, start_address, card_data, data_offset, write_len, 5000, cla, has_checksum);
    }

    private int writeRawApdu(byte[] capdu, int start_address, byte[] card_data,
                             int data_offset, int write_len, int timeout) {
        return executeWriteApdu(capdu, start_address, card_data, data_offset, write_len, timeout, (byte) 0x12, 0);
    }

    /**
     * Validates the caller's data range, sends the APDU already built, and expects only a status
     * word: the response buffer holds two bytes, so a longer reply makes transmitRawApdu return
     * -42. Success is 9000, and the other words map to -64 to -70, -101 to -103 or -65.
     */
    private int executeWriteApdu(byte[] capdu, int start_address, byte[] card_data,
                                 int data_offset, int write_len, int timeout, byte cla, int has_checksum) {
        Log.d(LOGTAG, "   write_data=" + HexUtils.toHexRange(card_data, data_offset, write_len));
        Log.d(LOGTAG, "   write_len=" + write_len);
        if (start_address >= 0 && card_data != null && data_offset >= 0 && write_len > 0) {
            // Example: write_len 300 gives -61; data_offset 10 with write_len 8 on a 16-byte array
            // gives -62 because 18 > 16.
            if (write_len > 256) {
                Log.e(LOGTAG, "   err:invalid write_len=" + write_len + " ,max value should be 256");
                return -61;
            }
            if (data_offset + write_len > card_data.length) {
                Log.e(LOGTAG, "   err:invalid write_data, exceed the valid range");
                return -62;
            }
            if (capdu == null) {
                Log.e(LOGTAG, "   err:invalid parameter, capdu=null");
                return -2;
            }
            try {
                byte[] response = new byte[2];
                int len = transmitMemoryApduRaw(capdu, response, timeout, cla, has_checksum);
                if (len <= 0) {
                    Log.e(LOGTAG, "   err, transmit failed, ret=" + len);
                    return len;
                }
                byte[] sw = getStatusWord(response, len);
                if (getResponseData(response, len) != null) {
                    Log.w(LOGTAG, "   why it returned data?? should be sw only");
                }
                if (sw == null) {
                    Log.e(LOGTAG, "   err, sw=null");
                    return -63;
                }
                if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
                    Log.d(LOGTAG, "   ret=0, write successful");
                    return 0;
                }
                if (sw[0] == (byte) 0x67 && sw[1] == (byte) 0x00) {
                    Log.e(LOGTAG, "   exceed the card predefined space, ret=-66");
                    return -66;
                }
                if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x82) {
                    Log.e(LOGTAG, "   Unsatisfactory security, ret=-67");
                    return -67;
                }
                if (sw[0] == (byte) 0x69 && sw[1] == (byte) 0x85) {
                    Log.e(LOGTAG, "   Bit Write Protection, ret=-68");
                    return -68;
                }
                if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x80) {
                    Log.e(LOGTAG, "   unmatch of the data and protected_data , ret=-69");
                    return -69;
                }
                if (sw[0] == (byte) 0x6A && sw[1] == (byte) 0x86) {
                    Log.e(LOGTAG, "");
                    return -70;
                }
                if (sw[0] == (byte) 0x6F && sw[1] == (byte) 0xF0) {
                    Log.e(LOGTAG, "   comm timeout, ret=-65");
                    return -65;
                }
                if (sw[0] == (byte) 0x6D && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                    return -102;
                }
                if (sw[0] == (byte) 0x82 && sw[1] == (byte) 0xF0 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                    return -103;
                }
                if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card not Found),ret=-101");
                    return -101;
                }
                if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x01 && g_ProtocolMode == 3) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card not Found),ret=-101");
                    return -101;
                }
                if (sw[0] == (byte) 0x9F && sw[1] == (byte) 0xFF) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card not Found),ret=-101");
                    int mode = g_ProtocolMode;
                    if (mode == 5 || mode == 6) {
                        Log.e(LOGTAG, "!!! please check the BLECard changed to CardMode or not !!!");
                    }
                    return -101;
                }
                if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x01) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Card Ejected),ret=-102");
                    return -102;
                }
                if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x02) {
                    Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                            + " (Memory Card Instruct Exception),ret=-103");
                    return -103;
                }
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                return -64;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(LOGTAG, "");
                return -60;
            }
        }
        Log.e(LOGTAG, "   err:invalid parameter, start_address or write_data or data_offset or write_len");
        return -1;
    }

    /**
     * Mode 3 uses a five-byte APDU whose single length byte encodes 256 as 0x00; other modes use
     * six bytes with a two-byte length at index 4. In both the address is written as a short at
     * index 2. Example: mode 3 with length 256 gives 00 B0, two address bytes, then 00.
     */
    private byte[] buildReadBinaryApdu(int start_address, int read_len) {
        try {
            if (g_ProtocolMode == 3) {
                if (read_len > 256) {
                    return null;
                }
                byte[] capdu = new byte[5];
                capdu[0] = 0x00;
                capdu[1] = (byte) 0xB0;
                ByteUtils2.writeShort(start_address, capdu, 2, 5);
                if (read_len == 256) {
                    capdu[4] = 0x00;
                } else {
                    capdu[4] = (byte) read_len;
                }
                return capdu;
            }
            byte[] capdu = new byte[6];
            capdu[0] = 0x00;
            capdu[1] = (byte) 0xB0;
            ByteUtils2.writeShort(start_address, capdu, 2, 6);
            ByteUtils2.writeShort(read_len, capdu, 4, 6);
            return capdu;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Zones 1 and 4 send six bytes with the address and length as single bytes at the end; zones 5
     * and 7 send five bytes with P1 1 or 2 and the address in P3. Other known zones return fixed
     * arrays, and unknown zones return null, which executeReadApdu reports as -2.
     */
    private byte[] buildZoneReadApdu(int zone, int start_address, int read_len) {
        byte[] capdu = null;
        try {
            switch (zone) {
                case 0:
                    return new byte[]{};
                case 1:
                    return new byte[]{0x00, (byte) 0xB0, 0x00, 0x02, (byte) start_address, (byte) read_len};
                case 2:
                    return new byte[]{};
                case 3:
                    return new byte[]{};
                case 4:
                    return new byte[]{0x00, (byte) 0xB0, 0x00, 0x0E, (byte) start_address, (byte) read_len};
                case 5:
                    return new byte[]{0x00, (byte) 0xB0, 0x01, (byte) start_address, (byte) read_len};
                case 6:
                    return new byte[]{};
                case 7:
                    return new byte[]{0x00, (byte) 0xB0, 0x02, (byte) start_address, (byte) read_len};
                case 8:
                    return new byte[]{};
                case 9:
                    return new byte[]{};
                case 10:
                    return new byte[]{};
                case 11:
                    return new byte[]{};
                default:
                    return capdu;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return capdu;
        }
    }

    /**
     * Zones 0 to 7 put the zone number in P1 and the address, cut to one byte, in P2; zone 8 uses
     * class 0x80 with P1 0; zone 10 always reads one byte with P2 0x80 whatever the arguments are,
     * and only in the six-byte form, which matches readFuseZone allowing it only in modes 1 and 6.
     * Mode 3 uses one length byte, other modes two.
     */
    private byte[] buildFuseZoneReadApdu(int zone, int start_address, int read_len) {
        try {
            switch (zone) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    int mode = g_ProtocolMode;
                    byte[] capdu;
                    if (mode == 3) {
                        if (read_len > 256) {
                            return null;
                        }
                        capdu = new byte[5];
                    } else {
                        capdu = new byte[6];
                    }
                    capdu[0] = 0x00;
                    capdu[1] = (byte) 0xB0;
                    capdu[2] = (byte) zone;
                    capdu[3] = (byte) start_address;
                    if (mode == 3) {
                        if (read_len == 256) {
                            capdu[4] = 0x00;
                        } else {
                            capdu[4] = (byte) read_len;
                        }
                    } else {
                        ByteUtils2.writeShort(read_len, capdu, 4, capdu.length);
                    }
                    return capdu;
                }
                case 8: {
                    int mode = g_ProtocolMode;
                    byte[] capdu;
                    if (mode == 3) {
                        capdu = new byte[5];
                    } else {
                        capdu = new byte[6];
                    }
                    capdu[0] = (byte) 0x80;
                    capdu[1] = (byte) 0xB0;
                    capdu[2] = 0x00;
                    capdu[3] = (byte) start_address;
                    if (mode == 3) {
                        capdu[4] = (byte) read_len;
                    } else {
                        ByteUtils2.writeShort(read_len, capdu, 4, capdu.length);
                    }
                    return capdu;
                }
                case 10: {
                    byte[] capdu = new byte[6];
                    capdu[0] = (byte) 0x80;
                    capdu[1] = (byte) 0xB0;
                    capdu[2] = 0x00;
                    capdu[3] = (byte) 0x80;
                    ByteUtils2.writeShort(1, capdu, 4, 6);
                    return capdu;
                }
                default:
                    return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a fixed APDU for zones 1 and 2, ignoring the address and length arguments, and null
     * for any other zone.
     */
    private byte[] buildMemoryZoneReadApdu(int zone, int start_address, int read_len) {
        try {
            if (zone == 1) {
                return new byte[]{};
            }
            if (zone == 2) {
                return new byte[]{};
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Header then data: mode 3 has a five-byte header with one length byte and refuses 256 bytes
     * or more, while other modes have a six-byte header with a two-byte length. Example: 10 bytes
     * in mode 3 give a 15-byte APDU with the data from index 5. An out-of-range offset throws in
     * arraycopy and returns null.
     */
    private byte[] buildUpdateBinaryApdu(int start_address, byte[] card_data, int data_offset, int write_len) {
        try {
            if (g_ProtocolMode == 3) {
                if (write_len >= 256) {
                    return null;
                }
                int capdu_len = write_len + 5;
                byte[] capdu = new byte[capdu_len];
                capdu[0] = 0x00;
                capdu[1] = (byte) 0xD6;
                ByteUtils2.writeShort(start_address, capdu, 2, capdu_len);
                capdu[4] = (byte) write_len;
                System.arraycopy(card_data, data_offset, capdu, 5, write_len);
                return capdu;
            }
            int capdu_len = write_len + 6;
            byte[] capdu = new byte[capdu_len];
            capdu[0] = 0x00;
            capdu[1] = (byte) 0xD6;
            ByteUtils2.writeShort(start_address, capdu, 2, capdu_len);
            ByteUtils2.writeShort(write_len, capdu, 4, capdu_len);
            System.arraycopy(card_data, data_offset, capdu, 6, write_len);
            return capdu;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Zones 1 and 4 share a six-byte header that differs only in its fourth byte (0x02 or 0x0E);
     * zones 5 and 7 use P1 1 or 2 with the address in P2; zone 10 sends three header bytes
     * followed by card_data[0] and card_data[1]. Any other zone, or an offset that makes arraycopy
     * throw, returns null.
     */
    private byte[] buildWriteZoneApdu(int zone, int start_address, byte[] card_data,
                                      int data_offset, int write_len) {
        try {
            byte[] capdu;
            switch (zone) {
                case 1:
                    capdu = new byte[write_len + 6];
                    capdu[0] = 0x00;
                    capdu[1] = (byte) 0xD0;
                    capdu[2] = 0x00;
                    capdu[3] = 0x02;
                    capdu[4] = (byte) start_address;
                    capdu[5] = (byte) write_len;
                    System.arraycopy(card_data, data_offset, capdu, 6, write_len);
                    return capdu;
                case 5:
                case 7:
                    capdu = new byte[write_len + 5];
                    capdu[0] = 0x00;
                    capdu[1] = (byte) 0xD0;
                    if (zone == 5) {
                        capdu[2] = 0x01;
                    } else {
                        capdu[2] = 0x02;
                    }
                    capdu[3] = (byte) start_address;
                    capdu[4] = (byte) write_len;
                    System.arraycopy(card_data, data_offset, capdu, 5, write_len);
                    return capdu;
                case 10:
                    return new byte[]{0x00, (byte) 0xD0, 0x03, card_data[0], card_data[1]};
                case 4:
                    capdu = new byte[write_len + 6];
                    capdu[0] = 0x00;
                    capdu[1] = (byte) 0xD0;
                    capdu[2] = 0x00;
                    capdu[3] = 0x0E;
                    capdu[4] = (byte) start_address;
                    capdu[5] = (byte) write_len;
                    System.arraycopy(card_data, data_offset, capdu, 6, write_len);
                    return capdu;
                default:
                    return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Zones 0 to 7 put the zone in P1 and the address in P2, with one length byte up to 255 in
     * mode 3 and two bytes otherwise; zone 8 uses class 0x80 with a two-byte length. Zone 10
     * always declares length 1 in its header but copies write_len bytes, and verifyWriteZone has
     * already required write_len to be 1.
     */
    private byte[] buildProgramZoneApdu(int zone, int start_address, byte[] card_data,
                                        int data_offset, int write_len) {
        try {
            switch (zone) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    int mode = g_ProtocolMode;
                    byte[] capdu;
                    if (mode == 3) {
                        if (write_len >= 256) {
                            return null;
                        }
                        capdu = new byte[write_len + 5];
                    } else {
                        capdu = new byte[write_len + 6];
                    }
                    capdu[0] = 0x00;
                    capdu[1] = (byte) 0xD0;
                    capdu[2] = (byte) zone;
                    capdu[3] = (byte) start_address;
                    if (mode == 3) {
                        capdu[4] = (byte) write_len;
                        System.arraycopy(card_data, data_offset, capdu, 5, write_len);
                        return capdu;
                    }
                    ByteUtils2.writeShort(write_len, capdu, 4, capdu.length);
                    System.arraycopy(card_data, data_offset, capdu, 6, write_len);
                    return capdu;
                }
                case 8: {
                    int capdu_len = write_len + 6;
                    byte[] capdu = new byte[capdu_len];
                    capdu[0] = (byte) 0x80;
                    capdu[1] = (byte) 0xD0;
                    capdu[2] = 0x00;
                    capdu[3] = (byte) start_address;
                    ByteUtils2.writeShort(write_len, capdu, 4, capdu_len);
                    System.arraycopy(card_data, data_offset, capdu, 6, write_len);
                    return capdu;
                }
                case 10: {
                    int capdu_len = write_len + 6;
                    byte[] capdu = new byte[capdu_len];
                    capdu[0] = (byte) 0x80;
                    capdu[1] = (byte) 0xD0;
                    capdu[2] = 0x00;
                    capdu[3] = (byte) 0x80;
                    ByteUtils2.writeShort(1, capdu, 4, capdu_len);
                    System.arraycopy(card_data, data_offset, capdu, 6, write_len);
                    return capdu;
                }
                default:
                    return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Zone 1 uses class 0x80 with the address in P2 and a one-byte length; zone 2 is built only in
     * mode 3, with P1 1 and P2 0. Any other case returns null, which executeWriteApdu reports as
     * -2.
     */
    private byte[] buildPzWriteApdu(int zone, int start_address, byte[] card_data,
                                    int data_offset, int write_len) {
        byte[] capdu;
        if (zone == 1) {
            capdu = new byte[write_len + 5];
            capdu[0] = (byte) 0x80;
            capdu[1] = (byte) 0xD6;
            capdu[2] = 0x00;
            capdu[3] = (byte) start_address;
            capdu[4] = (byte) write_len;
            System.arraycopy(card_data, data_offset, capdu, 5, write_len);
        } else if (zone == 2 && g_ProtocolMode == 3) {
            capdu = new byte[write_len + 5];
            capdu[0] = 0x00;
            capdu[1] = (byte) 0xD6;
            capdu[2] = 0x01;
            capdu[3] = 0x00;
            capdu[4] = (byte) write_len;
            System.arraycopy(card_data, data_offset, capdu, 5, write_len);
        } else {
            capdu = null;
        }
        return capdu;
    }

    /**
     * Runs before most card commands: in modes 1, 5 and 6 it does the protocol handshake once per
     * connection, then asks the callback to apply BLE parameters, trying again on later calls
     * until the callback returns 0. The handshake commands go through sendReadApdu, which does not
     * call prepareDevice, so there is no recursion.
     */
    private void prepareDevice() {
        int mode = g_ProtocolMode;
        if ((mode == 1) || (mode == 5) || (mode == 6)) {
            ensureProtocolDefault();
        }
        if ((isBleParameterSetted == false) && (mCallback != null)) {
            Log.d(LOGTAG, "callback.onChangeBLEParameter()");
            int ret = mCallback.onChangeBLEParameter();
            if (ret == 0) {
                Log.d(LOGTAG, "callback.onChangeBLEParameter() returned successful");
                isBleParameterSetted = true;
            } else {
                Log.e(LOGTAG, "callback.onChangeBLEParameter() returned failed, ret=" + ret);
            }
        }
    }

    private int ensureProtocolDefault() {
        return ensureProtocolVersion(true);
    }

    /**
     * With use_cache_value and a finished handshake it returns 0 at once. Mode 5 sets the version,
     * switches to card mode and then back to BLE mode, and caches success only when the version
     * step and the BLE switch both return 0; the card-mode result is not checked. The first
     * non-zero of those two results is returned.
     */
    private int ensureProtocolVersion(boolean use_cache_value) {
        boolean setted = protoVersionSetted;
        int ret = 0;
        if (setted && use_cache_value) {
            return 0;
        }
        if (g_ProtocolMode == 5) {
            Log.d(LOGTAG, "setProtocolVersion()");
            int ret_version = setProtocolVersion();
            Log.d(LOGTAG, "setBLECardMode_to_Card()");
            switchToCardMode();
            Log.d(LOGTAG, "setBLECardMode_to_BLE()");
            int ret_mode = switchToBleMode();
            if (ret_version == 0 && ret_mode == 0) {
                protoVersionSetted = true;
            } else if (ret_version != 0) {
                ret = ret_version;
            } else if (ret_mode != 0) {
                ret = ret_mode;
            } else {
                ret = -100;
            }
        } else {
            Log.d(LOGTAG, "setProtocolVersion()");
            ret = setProtocolVersion();
            if (ret == 0) {
                protoVersionSetted = true;
            }
        }
        return ret;
    }

    /**
     * Sends the fixed version command and expects 9000: -3 when nothing comes back, -4 when fewer
     * than two bytes arrive, -5 for any other status word.
     */
    private int setProtocolVersion() {
        byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0);

        int len = sendReadApdu(mCmdSetProtocolVersion, response, 2);
        if (len <= 0) {
            Log.e(LOGTAG, "" + len);
            return -3;
        }

        byte[] sw = getStatusWord(response, len);
        getResponseData(response, len);
        if (sw == null) {
            Log.e(LOGTAG, "");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
            Log.d(LOGTAG, "  setProtocolVersion() successful");
            return 0;
        }

        Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
        return -5;
    }

    /**
     * Same as checkBleEnabled without reporting the reason.
     */
    public boolean isBleEnabled() {
        return checkBleEnabled(null);
    }

    /**
     * @param errors returned error code in errors[0] when not enabled
     * @return returns true if the local device have BLE enabled and ready, otherwise false
     */
    public boolean checkBleEnabled(int[] errors) {
        // Checks in order: application set (-6), BLE feature present (-14), adapter present and
        // enabled (-15); an exception gives -7. It also refreshes mBTAdapter, which
        // connectGattByAddress and getDeviceByAddress2 use right after.
        try {
            if (mApp == null) {
                Log.e(LOGTAG, "please call setApplication() to set the app instance!!!");
                Log.e(LOGTAG, "isBLEnabled(): false");
                if ((errors != null) && (errors.length > 0)) {
                    errors[0] = -6;
                }
                return false;
            }
            if (!mContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.e(LOGTAG, "BLE NOT Supported.");
                Log.e(LOGTAG, "isBLEnabled(): false");
                if ((errors != null) && (errors.length > 0)) {
                    errors[0] = -14;
                }
                return false;
            }
            BluetoothManager manager = (BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE);
            mBTAdapter = manager.getAdapter();
            if ((mBTAdapter != null) && mBTAdapter.isEnabled()) {
                Log.d(LOGTAG, "isBLEnabled(): true");
                return true;
            }
            Log.e(LOGTAG, "BLE not opened");
            Log.e(LOGTAG, "isBLEnabled(): false");
            if ((errors != null) && (errors.length > 0)) {
                errors[0] = -15;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOGTAG, "isBLEnabled(): false (exception)");
            if ((errors != null) && (errors.length > 0)) {
                errors[0] = -7;
            }
            return false;
        }
    }

    private int switchToBleMode() {
        return switchMode(0);
    }

    private int switchToCardMode() {
        return switchMode(1);
    }

    /**
     * switchToCard 0 sends the card-to-BLE command and anything else the BLE-to-card command; the
     * status handling matches setProtocolVersion (-3, -4, -5).
     */
    private int switchMode(int switchToCard) {
        byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0);

        int len;
        if (switchToCard == 0) {
            Log.d(LOGTAG, "will send command to switch to BLE MODE");
            len = sendReadApdu(mCmdSetCardToBleMode, response, 2);
        } else {
            Log.d(LOGTAG, "will send command to switch to CARD MODE");
            len = sendReadApdu(mCmdSetBleToCardMode, response, 2);
        }
        if (len <= 0) {
            Log.e(LOGTAG, "" + len);
            return -3;
        }

        byte[] sw = getStatusWord(response, len);
        getResponseData(response, len);
        if (sw == null) {
            Log.e(LOGTAG, "");
            return -4;
        }
        if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
            Log.d(LOGTAG, "  setBLECardMode_raw() successful");
            return 0;
        }

        Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
        return -5;
    }

    /**
     * Supported only in modes 1, 5 and 6. Five bytes are appended to the fixed prefix: the level,
     * the timeout as a short, then the minimum and maximum interval, each cut to one byte.
     * Example: (10, 2000, 10, 20) gives the prefix followed by 0A, two timeout bytes, 0A, 14. The
     * status word handling matches setProtocolVersion.
     */
    public int setBleParameter(int connect_param_level, int connect_timeout,
                               int interval_min, int interval_max) {
        Log.d(LOGTAG, "setBLEParameter()");
        Log.d(LOGTAG, "   connect_param=" + connect_param_level);
        Log.d(LOGTAG, "   connect_timeout=" + connect_timeout);
        Log.d(LOGTAG, "   connect_interval_min=" + interval_min);
        Log.d(LOGTAG, "   connect_interval_max=" + interval_max);
        int mode = g_ProtocolMode;
        if ((mode == 1) || (mode == 5) || (mode == 6)) {
            if (connect_param_level < 10 || connect_param_level > 100) {
                Log.e(LOGTAG, "   invalid parameter: connect_param must be [10-100]");
                return -1;
            }

            if (connect_timeout < 100 || connect_timeout > 2000) {
                Log.e(LOGTAG, "   invalid parameter: connect_timeout must be [100-2000]");
                return -1;
            }

            byte[] capdu = new byte[mCmdSetBLEParam.length + 5];
            System.arraycopy(mCmdSetBLEParam, 0, capdu, 0,
                    mCmdSetBLEParam.length);
            int offset = mCmdSetBLEParam.length + 0;

            capdu[offset] = (byte) connect_param_level;
            offset += 1;
            ByteUtils2.writeShort(connect_timeout, capdu, offset, 2);
            offset += 2;
            capdu[offset] = (byte) interval_min;
            capdu[offset + 1] = (byte) interval_max;

            byte[] response = new byte[16];
            Arrays.fill(response, (byte) 0);

            int len = sendReadApdu(capdu, response, 2);
            if (len <= 0) {
                Log.e(LOGTAG, "" + len);
                return -3;
            }

            byte[] sw = getStatusWord(response, len);
            getResponseData(response, len);
            if (sw == null) {
                Log.e(LOGTAG, "");
                return -4;
            }
            if (sw[0] == (byte) 0x90 && sw[1] == (byte) 0x00) {
                Log.d(LOGTAG, "  setBLEParameter() successful");
                return 0;
            }

            Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
            return -5;

        } else {
            Log.e("", "   unsupported");
            return -101;
        }
    }

    /**
     * Preset 1 gives level 10 with timeout 2000, preset 2 keeps level 100 with timeout 100; both
     * use intervals 10 and 20 and fall inside setBleParameter's range checks.
     */
    public int setBleParameterPreset(int ble_parameter_set) {
        Log.d(LOGTAG, "setBLEParameter()");
        Log.d(LOGTAG, "   ble_parameter_set=" + ble_parameter_set);

        int mode = g_ProtocolMode;
        if ((mode != 1) && (mode != 5) && (mode != 6)) {
            Log.e(LOGTAG, "   unsupported");
            return -101;
        }
        int connect_param_level = 100;
        int connect_timeout;
        switch (ble_parameter_set) {
            case 1:
                connect_timeout = 2000;
                connect_param_level = 10;
                break;
            case 2:
                connect_timeout = 100;
                break;
            default:
                Log.e(LOGTAG, "   invalid parameter");
                return -1;
        }

        int ret = setBleParameter(connect_param_level, connect_timeout, 10, 20);
        Log.d(LOGTAG, "" + ret);
        return ret;
    }

    public boolean isServiceConnected2() {
        Log.d(LOGTAG, "isServiceConnected(): " + isServiceConnected);
        return isServiceConnected;
    }

    /**
     * @param mApp the instance of the application
     */
    public void setApplication2(Application mApp) {
        // Must run before any Bluetooth call: mContext is used for connectGatt, the feature check,
        // broadcasts and unregistering the update receiver. A null mApp throws here.
        Log.d(LOGTAG, "setApplication()");
        this.mApp = mApp;
        this.mContext = mApp.getApplicationContext();
    }

    public void setCallback(BleCallback callback) {
        Log.d(LOGTAG, "set_callback()");
        mCallback = callback;
    }

    /**
     * @param autoReconnect if disconnected, auto reconnect or not.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        // Read by the GATT callback on each disconnect or failed status, and by transmitRawApdu
        // when a reply times out.
        Log.d(LOGTAG, "SetAutoReconnect()");
        Log.d(LOGTAG, "" + autoReconnect);
        this.autoReconnect = autoReconnect;
    }

    /**
     * @param address the MAC address of remote device
     */
    public int connectGattByAddress(String address) {
        // Checks BLE state, validates the address, resolves it to a device stored in device,
        // optionally tears down the old connection, then calls connectGatt without auto-connect. A
        // return of 0 only means the attempt started; the outcome arrives through
        // onConnectionStateChange and onServicesDiscovered. Errors: -15 BLE off, -1 empty address,
        // -16 invalid address, -10 no device, -90 exception.
        Log.d(LOGTAG, "connectGatt(" + address + ") by address");
        try {
            if (isBleEnabled() == false) {
                Log.e(LOGTAG, "   connectGatt failed, BLE not enabled");
                return -15;
            }

            if ((address == null) || (address.length() == 0)) {
                Log.e(LOGTAG, "   connectGatt failed, address is null or length is 0");
                return -1;
            }

            // BluetoothAdapter.checkBluetoothAddress accepts only upper-case hex, so the address
            // is upper-cased before the check and before the lookup.
            if (mBTAdapter != null && !BluetoothAdapter.checkBluetoothAddress(address.toUpperCase())) {
                Log.e(LOGTAG, "   connectGatt failed, invalid MAC address");
                return -16;
            }

            // getDeviceByAddress2 also assigns device itself when the adapter resolves the
            // address.
            device = getDeviceByAddress2(address.toUpperCase());
            if (device == null) {
                Log.e(LOGTAG, "   connectGatt failed, can't find device in list, or getRemoteDevice failed");
                return -10;
            }
            serviceRetryCount.set(0);

            // The teardown runs after device is set and blocks the caller: one second more when
            // the service timer was running, plus 300 ms.
            if (DISCONNECT_BEFORE_CONNECT) {
                Log.d(LOGTAG, "disconnectGatt_first_before_connectGatt");
                resetConnection();
            }
            mDeviceName = device.device.getName();
            int status = device.status;
            gatt = device.device.connectGatt(mContext, false,
                    mGattCallback);
            Log.d(LOGTAG, "   connectGatt successful, waiting result from callback");
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOGTAG, "   connectGatt failed(e)");
            return -90;
        }
    }

    /**
     * @return int returns 0 if the connection was closed, otherwise a negative number
     */
    public int resetConnection() {
        // Stops a running service timer first so it cannot reconnect behind this call, waits one
        // second in that case, closes the GATT handle and waits another 300 ms. Returns -11 when
        // no handle was open.
        if (isServiceTimerRunning()) {
            stopServiceTimer();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int ret = disconnectGatt2();

        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public GattResult getDevice() {
        return device;
    }

    public int getFirmwareVersion2() {
        return readFirmwareVersion(true);
    }

    /**
     * @param use_cache_value true means, you want to use the cache memory value if it has one.
     * @return if positive value, then the value is the firmware version, otherwise an error code.
     */
    public int readFirmwareVersion(boolean use_cache_value) {
        // Mode 3 parses the number from the version string, other modes take it from the battery
        // reply; on success the stored g_FirmwareVersion is returned, and a cached positive value
        // is returned without any traffic when use_cache_value allows it.
        Log.d(LOGTAG, "getFirmwareVersion()");
        if ((g_FirmwareVersion > 0) && use_cache_value) {
            Log.d(LOGTAG, "   ver(cache)=" + g_FirmwareVersion);
            return g_FirmwareVersion;
        }
        int mode = g_ProtocolMode;
        int ret;
        if (mode == 2) {
            ret = unsupportedFirmwareVersion();
        } else if (mode == 3) {
            ret = readFirmwareVersionNumber();
        } else {
            ret = readBatteryInfo();
        }
        if (ret != 0) {
            Log.e(LOGTAG, "" + ret);
            return ret;
        }
        return g_FirmwareVersion;
    }

    /**
     * The reply holds the battery level at byte 0, the version at byte 1 and six MAC bytes from
     * byte 2; the status word is not checked. Byte 1 is sign-extended, so values above 0x7F become
     * negative, are returned as such by readFirmwareVersion and are never used as a cache hit.
     */
    private int readBatteryInfo() {
        prepareDevice();

        byte[] response = new byte[16];
        Arrays.fill(response, (byte) 0);

        int len = sendReadApdu(mCmdBattery, response, 2);
        if (len <= 0) {
            Log.e(LOGTAG, "" + len);
            return -1;
        }
        Log.d(LOGTAG, "   battery level=" + (int) response[0]);
        g_FirmwareVersion = response[1];
        g_FirmwareVersionString = "" + g_FirmwareVersion;
        Log.d(LOGTAG, "" + g_FirmwareVersion);
        g_MacAddress = HexUtils.toHexRange(response, 2, 6);
        Log.d(LOGTAG, "   mac address=" + g_MacAddress);

        return 0;
    }

    /**
     * Takes the third space-separated word and drops its dots. Example: "A B 1.2.3" gives 123.
     * With fewer than three words, or a word that is not a number, the version becomes 1 and 0 is
     * still returned.
     */
    private int readFirmwareVersionNumber() {
        int ret = readFirmwareVersionString();
        if (ret != 0) {
            return ret;
        }

        try {
            String values[] = g_FirmwareVersionString.split("[ ]");
            values[2] = values[2].replace(".", "");
            g_FirmwareVersion = Integer.parseInt(values[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
            g_FirmwareVersion = 1;
        }

        return 0;
    }

    /**
     * Closing the handle also clears isServiceConnected here, so sends fail at once instead of
     * waiting for a connection callback.
     */
    private int disconnectGatt2() {
        if (gatt != null) {
            Log.d(LOGTAG, "disconnectGatt(): disconnect and close");
            gatt.disconnect();
            gatt.close();
            gatt = null;
            isServiceConnected = false;
            Log.i(LOGTAG, "@@@ isServiceConnected --> false");
            return 0;
        }
        Log.w(LOGTAG, "disconnectGatt(): mBluetoothGatt is null");
        return -11;
    }

    /**
     * Called on every connection-state change, so the next command repeats the handshake and the
     * parameter callback and re-reads the firmware version.
     */
    private void clearCacheValues() {
        Log.d(LOGTAG, "!!! ClearCacheValue !!!");
        g_FirmwareVersion = -1;
        g_FirmwareVersionString = null;
        g_MacAddress = null;
        protoVersionSetted = false;
        isBleParameterSetted = false;
    }

    /**
     * Sends the version command at level 5 with a checksum: level 5 adds no header, so the 0xFF
     * instruction argument is not sent and only the checksum byte is appended. The reply data is
     * decoded with the platform default charset into g_FirmwareVersionString; -3 means no data.
     */
    private int readFirmwareVersionString() {
        prepareDevice();
        byte[] response = new byte[64];
        Arrays.fill(response, (byte) 0);

        int len = transmitRawApduTimed(mCmdGetVersion, response, 5, (byte) 0xFF, 1);
        if (len <= 0) {
            Log.e(LOGTAG, "" + len);
            return len;
        }

        int ret = storeResponse(response, len);
        if (ret != 0) {
            return ret;
        }

        if (firmwareVersion != null) {
            try {
                g_FirmwareVersionString = new String(this.firmwareVersion);
                Log.d(LOGTAG, "   g_FirmwareVersionString=" + g_FirmwareVersionString);
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(LOGTAG, "   g_FirmwareVersionString=null (exception)");
                g_FirmwareVersionString = null;
                return -7;
            }
        }
        Log.e(LOGTAG, "   g_FirmwareVersionString=null (data is null)");
        g_FirmwareVersionString = null;
        return -3;
    }

    /**
     * Splits a reply into lastStatusWord and firmwareVersion (the bytes before it) and returns 0
     * only for 9000, -4 for fewer than two bytes and -5 otherwise. Both fields are cleared first,
     * so values from an earlier reply do not survive a failed parse.
     */
    private int storeResponse(byte[] response, int len) {
        this.firmwareVersion = null;
        this.lastStatusWord = null;
        try {
            this.lastStatusWord = getStatusWord(response, len);
            this.firmwareVersion = getResponseData(response, len);
            if (this.lastStatusWord == null) {
                Log.e(LOGTAG, "");
                return -4;
            }
            if (this.lastStatusWord[0] == (byte) 0x90
                    && this.lastStatusWord[1] == (byte) 0x00) {
                return 0;
            }
            Log.e(LOGTAG, "   err, sw="
                    + String.format("", this.lastStatusWord[0], this.lastStatusWord[1]) + "");
            return -5;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.firmwareVersion = null;
            this.lastStatusWord = null;
            return -7;
        }
    }

    private void reconnectDevice() {
        Log.d(LOGTAG, "reConnect(), not implemented");
    }

    /**
     * Prefers a device object from the adapter and stores it in device as a side effect; the
     * scanned list is searched, ignoring case, only when there is no adapter or it returns null.
     * An exception, such as an address the adapter rejects, returns null.
     */
    private GattResult getDeviceByAddress2(String address) {
        try {
            if (mBTAdapter != null && address != null) {
                Log.d(LOGTAG, "getDeviceByAddress().getRemoteDevice()");
                BluetoothDevice d = mBTAdapter.getRemoteDevice(address);
                if (d != null) {
                    device = new GattResult(d, 0, null);
                    return device;
                }
            }
            Log.d(LOGTAG, "getDeviceByAddress().search_from_device_lists()");
            for (int i = 0; i < lstScannedDevices.size(); i++) {
                if (lstScannedDevices.get(i).device.getAddress()
                        .equalsIgnoreCase(address)) {
                    return lstScannedDevices.get(i);
                }
            }

            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes one slice to the command characteristic with write type 1,
     * BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE.
     */
    public synchronized int sendBleData(byte[] data, int data_len) {
        return sendDataAsync(data, data_len, UUID_SERVICE, UUID_WRITE_NOTIFICATION,
                1, LOGTAG, "");
    }

    /**
     * Copies the first data_len bytes, checks the handle and readiness, finds the service and
     * characteristic, re-enables local notification on it, and queues the write. A return of 0
     * only means the write was handed to the stack; completion comes through
     * onCharacteristicWrite. Codes: -1 bad input, -11 no handle, -20 not ready, -12 or -13 missing
     * service or characteristic, -21 exception.
     */
    private synchronized int sendDataAsync(byte[] data, int data_len,
                                           UUID ServiceUUID, UUID CharacteristicUUID, int WriteType,
                                           String TAG, String apdu_resp) {
        if (data == null) {
            Log.e(TAG, apdu_resp + "sendData_async(): null");
            return -1;
        }
        if ((data_len <= 0) || (data_len > data.length)) {
            Log.e(TAG, apdu_resp
                    + "sendData_async(): invalid parameter, data.length="
                    + data.length + " ,data_len=" + data_len);
            return -1;
        }

        byte[] capdu = new byte[data_len];
        System.arraycopy(data, 0, capdu, 0, data_len);
        Log.v(TAG, "      " + apdu_resp + "sendData_async(): " + "\n"
                + "      __t__ " + HexUtils.toHex(capdu));

        if (gatt == null) {
            Log.e(TAG, "      ret=-2 (mBluetoothGatt is null)");
            return -11;
        }

        if (!isServiceConnected) {
            Log.e(TAG, "      ret=-2 (isServiceConnected == false)");
            return -20;
        }

        try {
            BluetoothGattService gattservice = gatt
                    .getService(ServiceUUID);
            if (gattservice == null) {
                Log.e(TAG, "   gattService is null");
                Log.e(TAG, "");
                return -12;
            }

            BluetoothGattCharacteristic characteristic = gattservice
                    .getCharacteristic(CharacteristicUUID);
            if (characteristic == null) {
                Log.e(TAG, "   characteristic is null");
                Log.e(TAG, "");
                return -13;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            characteristic.setValue(capdu);
            // A WriteType of 0 or less keeps the characteristic's current write type.
            if (WriteType > 0) {
                characteristic.setWriteType(WriteType);
            }
            gatt.writeCharacteristic(characteristic);
            Log.d(TAG, "");

            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "");
            return -21;
        }
    }

    /**
     * Framed reply layout: one byte, a short length at index 1, data, then a two-byte status word,
     * so frame_len = 3 + that length. Example: a length of 7 gives frame_len 10, data at indexes 3
     * to 7 and the status word at 8 and 9. It needs at least 5 bytes and a declared frame that
     * fits within len.
     */
    private byte[] getFramedStatusWord(byte[] response, int len) {
        if (response == null) {
            return null;
        }

        if (len < 5) {
            return null;
        }

        int frame_len = 3 + ByteUtils2.readShort(response, 1);
        if (frame_len > len) {
            return null;
        }

        byte[] sw = new byte[2];
        System.arraycopy(response, frame_len - 2, sw, 0, 2);
        return sw;
    }

    /**
     * Data length is frame_len - 5. Example: six bytes received with a declared length of 2 give
     * frame_len 5 and an empty data array.
     */
    private byte[] getFramedData(byte[] response, int len) {
        if (response == null) {
            return null;
        }

        if (len <= 5) {
            return null;
        }

        int frame_len = 3 + ByteUtils2.readShort(response, 1);
        if (frame_len > len) {
            return null;
        }

        int data_len = frame_len - 5;
        byte[] data = new byte[data_len];
        System.arraycopy(response, 3, data, 0, data_len);
        return data;
    }

    /**
     * Everything before the last two of the first len bytes; null unless len > 2. Example: len 6
     * gives bytes 0 to 3.
     */
    private byte[] getResponseData(byte[] response, int len) {
        if (response == null) {
            return null;
        }

        if (len <= 2) {
            return null;
        }

        int data_len = len - 2;
        byte[] data = new byte[data_len];
        System.arraycopy(response, 0, data, 0, data_len);
        return data;
    }

    /**
     * The last two of the first len bytes; null when len < 2. Example: len 6 gives bytes 4 and 5.
     */
    private byte[] getStatusWord(byte[] response, int len) {
        if (response == null) {
            return null;
        }

        if (len < 2) {
            return null;
        }

        byte[] sw = new byte[2];
        System.arraycopy(response, len - 2, sw, 0, 2);
        return sw;
    }

    /**
     * Starts one-second ticks after a one-second delay and zeroes the elapsed count; a running
     * timer is left alone and -1 returned, so repeated connects do not stack timers.
     */
    private int startServiceTimer() {
        Log.d(LOGTAG, "Service_StartTimer()");
        if (serviceTimer != null) {
            Log.w(LOGTAG, "timer has been scheduled already, won't start it again(1).");
            return -1;
        }

        try {
            serviceElapsedSeconds.set(0);

            serviceTimer = new Timer();
            serviceTimer.schedule(new ServiceTimerTask(), 1000L, 1000L);
        } catch (Exception ex) {
            Log.e(LOGTAG, "   exception: Service_StartTimer()");
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Cancels and drops the timer; returns -1 if none was running.
     */
    private int stopServiceTimer() {
        try {
            Log.d(LOGTAG, "Service_StopTimer()");
            if (serviceTimer != null) {
                Log.d(LOGTAG, "   service_handleTimer.cancel()");
                serviceTimer.cancel();
                serviceTimer = null;
            } else {
                Log.w(LOGTAG, "   Timer() has been stopped before");
                return -1;
            }
        } catch (Exception ex) {
            Log.e(LOGTAG, "   exception: Service_StopTimer()");
            ex.printStackTrace();
            return -2;
        }

        return 0;
    }

    private boolean isServiceTimerRunning() {
        return (serviceTimer != null);
    }

    /**
     * Each tick adds a second; once timeOutTime seconds pass without onServiceReady stopping the
     * timer, the connection is closed and reopened and the retry is counted. Example with
     * timeOutTime 2 and retryTimes 10: reconnects happen at retries 1 to 9, two seconds apart, and
     * the tenth timeout stops the timer for good.
     */
    private class ServiceTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (this) {
                serviceElapsedSeconds.incrementAndGet();
                Log.d(LOGTAG, "Service Timer Triggered, service_established_seconds="
                        + String.valueOf(serviceElapsedSeconds) + "/" + timeOutTime);
                if (serviceElapsedSeconds.get() < timeOutTime) {
                    return;
                }

                Log.e(LOGTAG, "Service Routine timeout !!!");
                serviceRetryCount.incrementAndGet();
                Log.d(LOGTAG, "service_retry_times="
                        + String.valueOf(serviceRetryCount) + "/" + retryTimes);
                if (serviceRetryCount.get() < retryTimes) {
                    Log.d(LOGTAG, "will retry connect");
                    serviceElapsedSeconds.set(0);
                    disconnectGatt2();

                    if (device != null) {
                        Log.i(LOGTAG,
                                "      ServiceTimerTask::auto connect(000)");
                        // This connect reuses mGattCallback, so its result goes through the same
                        // connection and discovery handlers, and a later STATE_CONNECTED finds
                        // this timer still running and leaves it.
                        gatt = device.device.connectGatt(mContext,
                                false, mGattCallback);
                    } else {
                        Log.e(LOGTAG,
                                "      can't auto connect(000), mDevice is null");
                    }
                } else {
                    Log.e(LOGTAG, "won't retry connect (reached max retry times)");
                    stopServiceTimer();
                }
            }
        }
    }

    /**
     * Resets the card and classifies it from the reply. Mode 3 sends the reset at level 3 with a
     * checksum and parses it with storeResponse; other modes send mCmdReset at level 2, where
     * notifications are buffered raw, and use the framed parser when the first byte is 0x21 and
     * the plain one otherwise. Returns the card type or a negative error.
     */
    public int iccReset(byte[] atr, int[] atr_len) {
        prepareDevice();
        Log.d(LOGTAG, "ICC_Reset()");
        // The stored reset answer is cleared first, so a failed reset leaves g_IccInfoLen 0 unless
        // the reply carried data.
        Arrays.fill(g_IccInfo, (byte) 0);
        g_IccInfoLen = 0;
        int mode = g_ProtocolMode;
        int card_type = 2;
        if (mode == 2) {
            return unsupportedIccReset(atr, atr_len);
        }
        byte[] response = new byte[128];
        int len;
        if (mode == 3) {
            len = transmitRawApduTimed(mCmdCardReset, response, 3, (byte) 0x12, 1);
        } else {
            len = sendReadApdu(mCmdReset, response, 2);
        }
        if (len <= 0) {
            Log.e(LOGTAG, "   err, transmit failed, ret=" + len);
            return len;
        }
        byte[] sw;
        byte[] data;
        if (g_ProtocolMode == 3) {
            int ret = storeResponse(response, len);
            if (ret != 0) {
                return ret;
            }
            sw = this.lastStatusWord;
            data = this.firmwareVersion;
        } else if (response[0] == 0x21) {
            sw = getFramedStatusWord(response, len);
            data = getFramedData(response, len);
        } else {
            sw = getStatusWord(response, len);
            data = getResponseData(response, len);
        }
        // Data is copied into atr (cut to its length, with the count in atr_len[0]) and into
        // g_IccInfo before the status word is checked, so both are filled even when an error code
        // is returned.
        if (data != null) {
            if (atr != null && atr_len != null && atr_len.length >= 1) {
                if (data.length <= atr.length) {
                    atr_len[0] = data.length;
                } else {
                    atr_len[0] = atr.length;
                }
                System.arraycopy(data, 0, atr, 0, atr_len[0]);
            }
            if (data.length <= g_IccInfo.length) {
                g_IccInfoLen = data.length;
            } else {
                g_IccInfoLen = g_IccInfo.length;
            }
            System.arraycopy(data, 0, g_IccInfo, 0, g_IccInfoLen);
        }
        if (sw == null) {
            Log.e(LOGTAG, "");
            return -100;
        }
        if (sw[0] != (byte) 0x90 || sw[1] != (byte) 0x00) {
            if (sw[0] == (byte) 0x6D && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                return -102;
            }
            if (sw[0] == (byte) 0x82 && sw[1] == (byte) 0xF0 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
                return -103;
            }
            if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x00 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card not Found),ret=-101");
                return -101;
            }
            if (sw[0] == (byte) 0x62 && sw[1] == (byte) 0x01 && g_ProtocolMode == 3) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card not Found),ret=-101");
                return -101;
            }
            if (sw[0] == (byte) 0x9F && sw[1] == (byte) 0xFF) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card not Found),ret=-101");
                int reader_mode = g_ProtocolMode;
                if (reader_mode == 5 || reader_mode == 6) {
                    Log.e(LOGTAG, "!!! please check the BLECard changed to CardMode or not !!!");
                }
                // In mode 5 a missing or ejected card also drops the handshake flag, so the next
                // prepareDevice switches the reader back into BLE mode first.
                if (g_ProtocolMode == 5) {
                    Log.e(LOGTAG, "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                    protoVersionSetted = false;
                }
                return -101;
            }
            if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x01) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Card Ejected),ret=-102");
                if (g_ProtocolMode == 5) {
                    Log.e(LOGTAG, "   for BLE CPU Card, need send command to switch to BLE mode next time.");
                    protoVersionSetted = false;
                }
                return -102;
            }
            if (sw[0] == (byte) 0xFF && sw[1] == (byte) 0x02) {
                Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1])
                        + " (Memory Card Instruct Exception),ret=-103");
                return -103;
            }
            Log.e(LOGTAG, "   err, sw=" + String.format("", sw[0], sw[1]) + "");
            return -100;
        }
        if (data == null) {
            Log.e(LOGTAG, "");
            return -100;
        }

        // Mode 3 and 0x21-framed replies are compared with a set of known reset answers; the
        // framed path then falls back to prefix matches against the same answers, which covers
        // replies with extra bytes after a known answer, and anything else gives -100.
        String atr_str = HexUtils.toHex(data);
        if (g_ProtocolMode == 3) {
            if (atr_str.equalsIgnoreCase("")) {
                card_type = 1;
            } else if (atr_str.equalsIgnoreCase("")) {
                card_type = 2;
            } else if (atr_str.equalsIgnoreCase("")) {
                card_type = 6;
            } else if (atr_str.equalsIgnoreCase("")) {
                card_type = 3;
            } else if (atr_str.toUpperCase().startsWith("")) {
                card_type = 4;
            } else if (atr_str.equalsIgnoreCase("")) {
                card_type = 7;
            } else if (data.length > 0) {
                if (data[0] == 0x3B || data[0] == 0x3F) {
                    card_type = 5;
                } else {
                    Log.w(LOGTAG, "   invalid ATR, TS must be 3B or 3F");
                    card_type = -100;
                }
            } else {
                card_type = -100;
            }
        } else if (response[0] != 0x21) {
            // Unframed replies outside mode 3 are only checked for a first byte of 0x3B or 0x3F,
            // giving type 5; any other first byte or an empty data array gives -100.
            if (data.length > 0) {
                if (data[0] == 0x3B || data[0] == 0x3F) {
                    card_type = 5;
                } else {
                    Log.w(LOGTAG, "   invalid ATR, TS must be 3B or 3F");
                    card_type = -100;
                }
            } else {
                card_type = -100;
            }
        } else if (atr_str.equalsIgnoreCase("")) {
            card_type = 1;
        } else if (atr_str.equalsIgnoreCase("")) {
            card_type = 2;
        } else if (atr_str.equalsIgnoreCase("")) {
            card_type = 6;
        } else if (atr_str.equalsIgnoreCase("")) {
            card_type = 3;
        } else if (atr_str.equalsIgnoreCase("")) {
            card_type = 4;
        } else if (atr_str.equalsIgnoreCase("")) {
            card_type = 7;
        } else {
            Log.w(LOGTAG, "   fix one bug of BLE Reader, sometime it send duplicated data for Reset");
            atr_str = atr_str.toUpperCase();
            if (atr_str.startsWith("")) {
                card_type = 1;
            } else if (atr_str.startsWith("")) {
                card_type = 2;
            } else if (atr_str.startsWith("")) {
                card_type = 6;
            } else if (atr_str.startsWith("")) {
                card_type = 3;
            } else if (atr_str.startsWith("")) {
                card_type = 4;
            } else if (atr_str.startsWith("")) {
                card_type = 7;
            } else {
                card_type = -100;
            }
        }
        Log.d(LOGTAG, "   card_type=" + card_type + "" + atr_str);
        return card_type;
    }

    /**
     * @param capdu    - [In]  capdu.
     * @param response - [Out] returned the response from remote device.
     * @return int returns how many bytes the remote device returned including the 2-byte status word(sw),
     * or otherwise a negative number.
     */
    public synchronized int iccTransmit(byte[] capdu, byte[] response) {
        // Mode 3 sends at level 3 with the 0x12 header, a checksum and an 8 s timeout, and a bare
        // 61 xx answer is followed up as the existing comment says. Example: reply 61 10 makes the
        // second command 00 C0 00 00 10, and its reply is returned instead. Other modes send at
        // level 1, with a two-byte length header and a 4 s timeout.
        prepareDevice();
        int mode = g_ProtocolMode;
        if (mode == 3) {
            int len = transmitRawApdu(capdu, response, 8000, 3, (byte) 0x12, 1);
            if (len < 0) {
                return len;
            }

            if ((len == 2) && (response[0] == 0x61)) {
                // fetch the remaining response with GET RESPONSE
                byte[] get_response = new byte[5];
                get_response[1] = (byte) 0xC0;
                get_response[4] = response[1];
                return transmitRawApdu(get_response, response, 8000, 3, (byte) 0x12, 1);
            }
            return len;
        }
        if (mode == 2) {
            return unsupportedApdu(capdu, response);
        }
        int len = sendReadApdu(capdu, response, 1);
        // In mode 5 a bare FF01 reply drops the handshake flag so the next prepareDevice switches
        // modes again; the length is still returned to the caller.
        if ((g_ProtocolMode == 5) && (len == 2) && (response[0] == (byte) 0xFF)
                && (response[1] == (byte) 0x01)) {
            Log.e(LOGTAG, "   err, sw=" + String.format("", response[0], response[1]));
            Log.e(LOGTAG, "   for BLE CPU Card, need send command to switch to BLE mode next time.");
            protoVersionSetted = false;
        }
        return len;
    }

    /**
     * Level wrapper with a 4 s timeout, header instruction 0x12 and no checksum; it skips
     * prepareDevice, which is why the handshake routines send through it.
     */
    private synchronized int sendReadApdu(byte[] capdu, byte[] response, int protocol_mode) {
        return transmitCardApdu(capdu, response, 4000, protocol_mode);
    }

    private synchronized int transmitCardApdu(byte[] capdu, byte[] response,
                                              int timeout_ms, int protocol_mode) {
        return transmitRawApdu(capdu, response, timeout_ms, protocol_mode, (byte) 0x12, 0);
    }

    private synchronized int transmitRawApduTimed(byte[] capdu, byte[] response,
                                                  int protocol_mode, byte inst, int has_checksum) {
        return transmitRawApdu(capdu, response, 4000, protocol_mode, inst, has_checksum);
    }

    /**
     * Memory-card commands go at level 3 after prepareDevice; the raw variant below also lets the
     * caller choose the instruction byte and checksum.
     */
    private synchronized int transmitMemoryApdu(byte[] capdu, byte[] response, int timeout_ms) {
        prepareDevice();
        return transmitCardApdu(capdu, response, timeout_ms, 3);
    }

    private synchronized int transmitMemoryApduRaw(byte[] capdu, byte[] response, int timeout_ms,
                                                   byte inst, int has_checksum) {
        prepareDevice();
        return transmitRawApdu(capdu, response, timeout_ms, 3, inst, has_checksum);
    }

    /**
     * Log text for a GATT status; codes not listed, such as 133, show as Unknow(code).
     */
    private String describeGattError(int errorCode) {
        String errStr = "Unknow(" + errorCode + ")";
        if (errorCode == BluetoothGatt.GATT_SUCCESS) {
            errStr = "GATT_SUCCESS: A GATT operation completed successfully";
        } else if (errorCode == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
            errStr = "GATT_READ_NOT_PERMITTED: GATT read operation is not permitted";
        } else if (errorCode == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
            errStr = "GATT_WRITE_NOT_PERMITTED: GATT write operation is not permitted";
        } else if (errorCode == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
            errStr = "GATT_INSUFFICIENT_AUTHENTICATION: Insufficient authentication for a given operation";
        } else if (errorCode == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
            errStr = "GATT_INSUFFICIENT_ENCRYPTION: Insufficient encryption for a given operation";
        } else if (errorCode == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) {
            errStr = "GATT_REQUEST_NOT_SUPPORTED: The given request is not supported";
        } else if (errorCode == BluetoothGatt.GATT_INVALID_OFFSET) {
            errStr = "GATT_INVALID_OFFSET: A read or write operation was requested with an invalid offset";
        } else if (errorCode == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
            errStr = "GATT_INVALID_ATTRIBUTE_LENGTH: A write operation exceeds the maximum length of the attribute";
        } else if (errorCode == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
            errStr = "GATT_CONNECTION_CONGESTED: A remote device connection is congested";
        } else if (errorCode == BluetoothGatt.GATT_FAILURE) {
            errStr = "GATT_FAILURE: A GATT operation failed, errors other than the above";
        }

        return errStr;
    }

    /**
     * splits the APDU into 20-byte slices, waits for each write to complete,
     * then waits for the whole response.
     */
    private synchronized int transmitRawApdu(byte[] capdu, byte[] response,
                                             int timeout_ms, int protocol_mode, byte inst, int has_checksum) {
        // Protocol levels: 1 puts a two-byte total length before the first slice, 2 and 3 put the
        // instruction byte and a length, and 5 adds no header. The level is stored in
        // g_TransmitLevel before anything is sent, so the notification handler frames the reply to
        // match.
        byte[] capdu1 = capdu;
        if (capdu == null) {
            Log.e(LOGTAG, "Raw_transmitApdu(): null");
            return -1;
        }
        if ((protocol_mode != 1) && (protocol_mode != 2)
                && (protocol_mode != 3) && (protocol_mode != 5)) {
            Log.e(LOGTAG, "Raw_transmitApdu(): invalid protocol_mode=" + protocol_mode);
            return -1;
        }
        g_TransmitLevel = protocol_mode;
        Log.i(LOGTAG, "Raw_transmitApdu(): to=" + timeout_ms + "" + HexUtils.toHex(capdu));

        // With has_checksum 1 a copy gets one extra byte holding ByteUtils2.xorChecksum of the
        // APDU; the caller's capdu is not modified.
        if (has_checksum == 1) {
            capdu1 = new byte[capdu.length + 1];
            System.arraycopy(capdu, 0, capdu1, 0, capdu.length);
            capdu1[capdu.length] = ByteUtils2.xorChecksum(capdu);
        }

        int[] return_event = new int[1];
        // The receive counters and readable flag are cleared before the first slice, so leftover
        // notifications from an earlier command cannot be taken for this reply.
        resetUartCounters();
        mEvent_readable.clear();

        byte[] data = new byte[20];
        int data_offset = 0;
        int slice_id = 0;
        // Each pass sends one slice and waits up to 100 ms for its write acknowledgement (-43 on
        // timeout); once all bytes are out, the next pass waits for the reply instead. The loop
        // condition tests the acknowledgement flag, so a wake-up without flag 1 ends with -44.
        do {
            if (data_offset >= capdu1.length) {
                Log.d(LOGTAG, "      wait readable");
                // Waits up to timeout_ms for the readable event; on timeout it returns -40,
                // calling reconnectDevice first when autoReconnect is set.
                if (mEvent_readable.waitFlags(-1, return_event, timeout_ms) != EventFlags.RESULT_SUCCESS) {
                    Log.e(LOGTAG, "   Raw_transmitApdu() recv timeout, ret=-40");
                    if (autoReconnect) {
                        Log.d(LOGTAG, "   will reConnect");
                        reconnectDevice();
                    }
                    return -40;
                }
                if ((return_event[0] & 1) != 1) {
                    Log.e(LOGTAG, "   Raw_transmitApdu() recv unknown event, return_event="
                            + return_event[0]);
                    return -41;
                }

                // A null response only confirms that a reply arrived and returns 0.
                if (response == null) {
                    return 0;
                }

                int uart_data_len;
                // The checksum byte at the end of the buffered reply is left out of the returned
                // length.
                if (has_checksum == 1) {
                    uart_data_len = getReadableLength() - 1;
                } else {
                    uart_data_len = getReadableLength();
                }
                // Example: a 10-byte reply for a two-byte buffer returns -42 and copies nothing.
                if (uart_data_len > response.length) {
                    Log.e(LOGTAG, "   Raw_transmitApdu() recv buffer too small, buffer_len="
                            + response.length + ", expect " + uart_data_len);
                    Log.e(LOGTAG, "   UartRecvBuffer=" + HexUtils.toHexRange(getUartBuffer(), 0, uart_data_len));
                    return -42;
                }

                System.arraycopy(getUartBuffer(), 0, response, 0, uart_data_len);
                Log.i(LOGTAG, "" + HexUtils.toHexRange(response, 0, uart_data_len));
                return uart_data_len;
            }

            int header_len;
            // Mode 3 with a checksum: the length field counts the APDU without the checksum byte,
            // and the three header bytes are XORed into that checksum so it also covers the
            // header. Example: a five-byte APDU becomes six bytes with its checksum, the header
            // length says 5, and the first slice is 3 + 6 = 9 bytes.
            if (data_offset == 0) { // first slice
                int level = g_TransmitLevel;
                if (level != 5) {
                    if (level == 1) {
                        ByteUtils2.writeShort(capdu1.length, data, 0, 20);
                        header_len = 2;
                    } else if ((level == 2) || (level == 3)) {
                        if (g_ProtocolMode == 3) {
                            data[0] = inst;
                            if (has_checksum == 1) {
                                ByteUtils2.writeShort(capdu1.length - 1, data, 1, 20);
                                capdu1[capdu1.length - 1] ^= data[0];
                                capdu1[capdu1.length - 1] ^= data[1];
                                capdu1[capdu1.length - 1] ^= data[2];
                            } else {
                                ByteUtils2.writeShort(capdu1.length, data, 1, 20);
                            }
                        } else {
                            data[0] = inst;
                            ByteUtils2.writeShort(capdu1.length, data, 1, 20);
                        }
                        header_len = 3;
                    } else {
                        header_len = 0;
                    }
                } else {
                    header_len = 0;
                }
            } else { // not the first slice, only append data
                header_len = 0;
            }

            // The payload fills the rest of the 20-byte slice. Example: a 30-byte APDU goes at
            // level 3 as 3 + 17 bytes then 13, at level 1 as 2 + 18 then 12, and at level 5 as 20
            // then 10.
            int remaining = capdu1.length - data_offset;
            int payload_len = 20 - header_len;
            if (remaining <= payload_len) {
                payload_len = capdu1.length - data_offset;
            }
            // data is reused across slices; only the first slice_len bytes are sent, so bytes left
            // over from a longer earlier slice do not go out.
            System.arraycopy(capdu1, data_offset, data, header_len, payload_len);
            data_offset += payload_len;
            int slice_len = header_len + payload_len;
            Log.d(LOGTAG, "      slice #" + slice_id + "" + slice_len + ")");
            slice_id++;

            // The writable flag is cleared before the write so the wait below can only see this
            // slice's acknowledgement.
            mEvent_writable.clear();
            int ret = sendBleData(data, slice_len);
            if (ret != 0) {
                Log.e(LOGTAG, "   Raw_transmitApdu() failed, ret=" + ret);
                return ret;
            }

            if (mEvent_writable.waitFlags(-1, return_event, 100) != EventFlags.RESULT_SUCCESS) {
                Log.e(LOGTAG, "   Raw_transmitApdu() write timeout, ret=-43");
                return -43;
            }
        } while ((return_event[0] & 1) == 1);
        Log.e(LOGTAG, "   Raw_transmitApdu() recv unknown event, return_event="
                + return_event[0]);
        return -44;
    }

    private void resetUartCounters() {
        this.RecvLen = 0;
        this.expected_len = 0;
    }

    private int getReadableLength() {
        return this.RecvLen;
    }

    private int getExpectedLength() {
        return this.expected_len;
    }

    /**
     * Copies from start to the end of data, limited to the space left in the 1024-byte buffer; the
     * rest is dropped and logged. A null data, or a start past its end, throws and appends
     * nothing. Example: with 1020 bytes buffered, a 20-byte slice from index 0 stores 4 bytes.
     * Returns the new buffered count.
     */
    private int appendUartBuffer(byte[] data, int start) {
        int copy_len;
        try {
            if ((data.length - start) <= (this.RecvBuffer.length - this.RecvLen)) {
                copy_len = data.length - start;
            } else {
                copy_len = this.RecvBuffer.length - this.RecvLen;
                Log.e(LOGTAG, "UartRecvBuffer_Append(): buffer overflow, data_len=" + data.length
                        + "offset=" + start + " ,buffer_len=" + this.RecvBuffer.length + " ,readble_len="
                        + this.RecvLen);
            }

            System.arraycopy(data, start, this.RecvBuffer, this.RecvLen, copy_len);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOGTAG, "UartRecvBuffer_Append():exception");
            copy_len = 0;
        }

        this.RecvLen += copy_len;
        return this.RecvLen;
    }

    private void setExpectedLength(int len) {
        this.expected_len = len;
    }

    private byte[] getUartBuffer() {
        return this.RecvBuffer;
    }

    /**
     * Reports status 3 with the milliseconds elapsed since starttime.
     */
    private void reportOtaTime() {
        notifyOtaStatus(3, System.currentTimeMillis() - starttime);
    }

    /**
     * Reports status 2 with {packets sent, total packets}.
     */
    private void reportOtaProgress(int SendIndex, int NumberofPages) {
        notifyOtaStatus(2, new int[]{SendIndex, NumberofPages});
    }

    /**
     * Returns the update machine to idle: actionType 0 has no branch in handleOtaResponse, so
     * later echoes only report the time.
     */
    private void resetOtaState() {
        this.packetId = 0;
        this.packetNum = 0;
        this.crc = 0;
        this.actionType = 0;
        this.SectionId = 0;
        this.crc32 = 0;
        this.SendDataNum = 0;
        g_Send_state = 0;
        charWriteCount = 0;
    }

    /**
     * Frame: 0x21, 0x13, the packet's byte address id*15 as two little-endian bytes, the payload
     * length, then the payload, 20 bytes in all with zero padding. Example: id 300 gives address
     * 4500, sent as bytes 94 11.
     */
    private void sendOta24kPack(byte[] buf, int id) {
        byte[] sendData = new byte[20];
        int baseAddr = id * 15;
        sendData[0] = 0x21;
        sendData[1] = 0x13;
        sendData[2] = (byte) ((baseAddr) & 0xFF);
        sendData[3] = (byte) (((baseAddr) & 0xFF00) >> 8);
        sendData[4] = (byte) buf.length;
        for (int i = 0; i < buf.length; i++) {
            sendData[i + 5] = buf[i];
        }
        writeOtaData(sendData);
        waitSendComplete();
    }

    /**
     * Sends the 20-byte chunk unframed with write type 1 (WRITE_TYPE_NO_RESPONSE), without the
     * address header the 15-byte variants add.
     */
    private void writeOtaChunk(byte[] buf, int id) {
        sendOtaData(buf, 1);
        waitSendComplete();
    }

    /**
     * Same layout as sendOta24kPack with 0x17 as the first byte: address id*15 as two
     * little-endian bytes, the length, then the payload.
     */
    private void sendOtaFlashPacket(byte[] buf, int id) {
        Log.d("", "OTA_Write_Flash");
        byte[] sendData = new byte[20];
        int baseAddr = id * 15;
        sendData[0] = 0x17;
        sendData[1] = 0x13;
        sendData[2] = (byte) ((baseAddr) & 0xFF);
        sendData[3] = (byte) (((baseAddr) & 0xFF00) >> 8);
        sendData[4] = (byte) buf.length;
        for (int i = 0; i < buf.length; i++) {
            sendData[i + 5] = buf[i];
        }
        writeOtaData(sendData);
        waitSendComplete();
    }

    /**
     * On a successful echo sends the next 15-byte packet; the last packet is copied into the same
     * 15-byte array, so it goes zero-padded with length 15, and it switches actionType to 8 so the
     * following echo sends the finish command. Once packetId reaches packetNum actionType returns
     * to 0. A failed status reports 11, which ends the update.
     */
    private void handleOta24kStatus(int status) {
        byte[] sendData = new byte[15];
        int baseAddr = packetId * 15;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (packetId == packetNum) {
                actionType = 0;
            } else {
                if (packetId == packetNum - 1) {
                    System.arraycopy(imgBuffer, baseAddr, sendData, 0, (imgBuffer.length - baseAddr));
                    actionType = 8;
                } else {
                    System.arraycopy(imgBuffer, baseAddr, sendData, 0, 15);
                }
                sendOta24kPack(sendData, packetId);
                packetId++;
            }
            reportOtaProgress(packetId, packetNum);
        } else {
            notifyOtaStatus(11, "Write24KFlash_All");
        }
    }

    /**
     * Ten bytes: 0x14, 0x13, the section's byte address SectionId*5120 as four little-endian
     * bytes, then the section length and the low 16 bits of the checksum, each as two
     * little-endian bytes. Example: section 2 of 5120 bytes gives address bytes 00 28 00 00 and
     * length bytes 00 14.
     */
    private void sendSectionHeader(int crc, int SendNumber, int SectionId) {
        byte[] crpData = new byte[10];
        int DataLen = SendNumber;
        int baseAddr = SectionId * 5120;
        crpData[0] = 0x14;
        crpData[1] = 0x13;
        crpData[2] = (byte) ((baseAddr) & 0xFF);
        crpData[3] = (byte) (((baseAddr) & 0xFF00) >> 8);
        crpData[4] = (byte) (((baseAddr) & 0xFF0000) >> 16);
        crpData[5] = (byte) (((baseAddr) & 0xFF000000) >> 24);
        crpData[6] = (byte) ((DataLen) & 0xFF);
        crpData[7] = (byte) (((DataLen) & 0xFF00) >> 8);
        crpData[8] = (byte) ((crc) & 0xFF);
        crpData[9] = (byte) (((crc) & 0xFF00) >> 8);
        writeOtaData(crpData);
        waitSendComplete();
    }

    /**
     * Write type 2 is BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, a write the device
     * acknowledges.
     */
    private synchronized int writeOtaData(byte[] data) {
        return sendOtaData(data, 2);
    }

    /**
     * All update traffic goes to the update characteristic of the 8771 service, and its write echo
     * drives the next step; every 100th write zeroes otaElapsedSeconds.
     */
    private synchronized int sendOtaData(byte[] data, int writeType) {
        charWriteCount++;
        if (charWriteCount % 100 == 0) {
            charWriteCount = 0;
            otaElapsedSeconds.set(0);
        }
        return sendDataAsync(data, data.length,
                UUID_SERVICE_Flash_8771,
                UUID_CHAR_FOR_READ_Flash_8771,
                writeType, "",
                "ota_update_");
    }

    /**
     * Dispatch on actionType, run from gattUpdateReceiver after each echoed write or read: 3
     * starts the transfer 3 s later (variant 2 through startOtaWriteOther with the received data),
     * 4 and 7 send the next 15-byte packet, 1 the next 20-byte chunk, 2 starts the next section
     * from the device's answer, 6 starts the 24K transfer, 5 and 8 send the finish command, 9
     * checks the confirmation, and 10 ends the 24K update.
     */
    private void handleOtaResponse(int status, final byte[] data) {
        if (actionType == 3) {
            int version = OTA_Version;
            if (version != 0 && version != 1) {
                if (version == 2) {
                    notifyOtaStatus(1, "");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startOtaWriteOther(data);
                        }
                    }, 3000L);
                }
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startOtaWrite();
                    }
                }, 3000L);
                notifyOtaStatus(1, "");
            }
        } else if (actionType == 4) {
            handleOtaDataStatus(status);
        } else if (actionType == 1) {
            continueOtaSectionWrite(status);
        } else if (actionType == 2) {
            continueOtaSection(data);
        } else if (actionType == 5) {
            int version = OTA_Version;
            if (version == 0) {
                startOtaUpgrade(imgBuffer.length, crc);
            } else if (version == 1) {
                startOtaUpgradeNew(imgBuffer.length, crc);
            } else if (version == 2) {
                startOtaUpgradeOther(imgBuffer.length, crc);
            }
        } else if (actionType == 6) {
            startFlashWrite24k();
        } else if (actionType == 7) {
            handleOta24kStatus(status);
        } else if (actionType == 8) {
            startOta24kUpgrade(imgBuffer.length, crc);
        } else if (actionType == 9) {
            // The confirmation needs byte 0 to be 0x0E and byte 3 to be 0x01; a match reports 10
            // and sets ConfirmUpdate, otherwise 20 is reported. Both are final statuses, and the
            // state is reset either way.
            boolean doubleckeck = (data[0] & 0xff) == 0x0E;
            doubleckeck &= (data[3] & 0xff) == 0x01;
            if (doubleckeck) {
                notifyOtaStatus(10, "ACTIONTYPE_CMD_FW_FINISH");
                ConfirmUpdate = true;
            } else {
                notifyOtaStatus(20, "ACTIONTYPE_CMD_FW_FINISH");
            }
            resetOtaState();
        } else if (actionType == 10) {
            notifyOtaStatus(21, "ACTIONTYPE_CMD_FW24k_FINISH");
            resetOtaState();
        }
        reportOtaTime();
    }

    /**
     * Cancels and drops the OTA timer if present; always returns 0.
     */
    private int stopOtaTimer() {
        Log.d("", "OTA_StopTimer()");
        if (otaTimer != null) {
            otaTimer.cancel();
            otaTimer = null;
        }

        return 0;
    }

    /**
     * Sends the finish command and sets actionType 9 with g_Send_state 1, so the echo of this
     * write leads to a read of the device's confirmation.
     */
    private void startOtaUpgrade(int len, int value) {
        Log.i("", "OTA_Upgrade_Flash CRC:" + value + "Size" + len);
        byte[] buf = new byte[]{};
        actionType = 9;
        writeOtaData(buf);
        g_Send_state = 1;
        waitSendComplete();
    }

    /**
     * The 24K finish sets actionType 10 and leaves g_Send_state unchanged, so the write echo
     * itself ends the update without a read.
     */
    private void startOta24kUpgrade(int len, int value) {
        Log.i("", "OTA24K_Upgrade_Flash CRC_24K:" + value + "Size" + len);
        byte[] buf = new byte[]{};
        actionType = 10;
        writeOtaData(buf);
        waitSendComplete();
    }

    /**
     * Same finish sequence as startOtaUpgrade for the other variants; len and value are only
     * logged.
     */
    private void startOtaUpgradeNew(int len, int value) {
        Log.d("", "OTA_Upgrade_Flash CRC_V20:" + value + "Size" + len);
        byte[] buf = new byte[]{};
        actionType = 9;
        writeOtaData(buf);
        g_Send_state = 1;
        waitSendComplete();
    }

    private void startOtaUpgradeOther(int len, int value) {
        Log.i("", "OTA_Upgrade_Flash CRC_V30:" + value + "Size" + len);
        byte[] buf = new byte[]{};
        actionType = 9;
        writeOtaData(buf);
        g_Send_state = 1;
        waitSendComplete();
    }

    /**
     * Starts the 24K transfer: packetNum = ceil(length/15), the first 15 image bytes are sent
     * labelled with the current packetId, and actionType 7 makes each echo send the next packet.
     * Example: a 100-byte image gives 7 packets, the last carrying bytes 90 to 99.
     */
    private void startFlashWrite24k() {
        Log.i("", "24K_OTA_Write_Flash_Start");
        byte[] sendData = new byte[15];
        actionType = 7;
        packetNum = imgBuffer.length / 15;
        if (imgBuffer.length % 15 != 0) {
            packetNum += 1;
        }
        System.arraycopy(imgBuffer, 0, sendData, 0, 15);

        sendOta24kPack(sendData, packetId);
        packetId++;
        reportOtaProgress(packetId, packetNum);
    }

    /**
     * Same as startFlashWrite24k for the flash variant, with actionType 4 and the 0x17 packet
     * frame, and with otaElapsedSeconds zeroed at the start.
     */
    private void startOtaWrite() {
        Log.i("", "OTA_Write_Flash_Start");
        otaElapsedSeconds.set(0);
        byte[] sendData = new byte[15];
        actionType = 4;
        packetNum = imgBuffer.length / 15;
        if (imgBuffer.length % 15 != 0) {
            packetNum += 1;
        }
        System.arraycopy(imgBuffer, 0, sendData, 0, 15);
        Log.i("", "SendPacketID:" + packetId);
        Log.i("", "SendPacketID:" + packetNum);

        sendOtaFlashPacket(sendData, packetId);
        packetId++;
        reportOtaProgress(packetId, packetNum);
    }

    /**
     * 20-byte variant: packetNum = ceil(length/20), then the first section header is sent through
     * continueOtaSection, which ignores its argument while SectionId is 0, so a null data is
     * accepted here.
     */
    private void startOtaWriteOther(byte[] data) {
        Log.i("", "OTA_Write_Flash_Start_V30");
        otaElapsedSeconds.set(0);
        packetNum = imgBuffer.length / 20;
        if (imgBuffer.length % 20 != 0) {
            packetNum += 1;
        }
        continueOtaSection(data);
        reportOtaProgress(packetId, packetNum);
    }

    /**
     * On a successful echo sends the next 15-byte packet with sendOtaFlashPacket; the last packet,
     * zero-padded in the 15-byte array, switches actionType to 5 for the finish command. A failed
     * status reports 10, which ends the update.
     */
    private void handleOtaDataStatus(int status) {
        byte[] sendData = new byte[15];
        int baseAddr = packetId * 15;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (packetId == packetNum) {
                actionType = 0;
            } else {
                if (packetId == packetNum - 1) {
                    System.arraycopy(imgBuffer, baseAddr, sendData, 0, (imgBuffer.length - baseAddr));
                    actionType = 5;
                } else {
                    System.arraycopy(imgBuffer, baseAddr, sendData, 0, 15);
                }
                sendOtaFlashPacket(sendData, packetId);
                packetId++;
            }
            reportOtaProgress(packetId, packetNum);
        } else {
            notifyOtaStatus(10, "OTA_Write_All_Flash");
        }
    }

    /**
     * Statuses 10, 11, 12, 13, 20 and 21 end an update: the receiver is unregistered and the OTA
     * timer stopped before the callback hears the status.
     */
    private void notifyOtaStatus(int status, Object data) {
        if ((status == 20) || (status == 21)
                || (status == 10) || (status == 11)
                || (status == 12) || (status == 13)) {
            Log.d("", "ota finished, status=" + status);
            mContext.unregisterReceiver(gattUpdateReceiver);
            otaElapsedSeconds.set(0);
            stopOtaTimer();
        }

        if (mCallback != null) {
            mCallback.onOTA(status, data);
        }
    }

    /**
     * Requests a read of the update characteristic; the value arrives in onCharacteristicRead and
     * comes back as ACTION_DATA_READ.
     */
    private void readOtaCharacteristic() {
        if (mBLECharacteristicOTAUpdate != null) {
            gatt.readCharacteristic(mBLECharacteristicOTAUpdate);
        } else {
            Log.w("", "GattCallback characteristic_ota_update is null");
        }
    }

    /**
     * Sends the next 20-byte chunk on each echo; the last, shorter chunk is sent padded to 20
     * bytes with zeros and switches actionType to 5. After every 256th packet, one 5120-byte
     * section, actionType 2 with g_Send_state 1 makes the next echo read the device's section
     * check before going on. Example: after packet 255 is sent packetId becomes 256 and the read
     * path starts. A failed status reports 10.
     */
    private void continueOtaSectionWrite(int status) {
        byte[] sendData = new byte[20];
        int baseAddr = packetId * 20;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (packetId == packetNum) {
                actionType = 0;
            } else {
                if (packetId == packetNum - 1) {
                    System.arraycopy(imgBuffer, baseAddr, sendData, 0, (imgBuffer.length - baseAddr));
                    actionType = 5;
                } else {
                    System.arraycopy(imgBuffer, baseAddr, sendData, 0, 20);
                }
                writeOtaChunk(sendData, packetId);
                packetId++;
            }
            if (packetId % 256 == 0) {
                actionType = 2;
                g_Send_state = 1;
                Log.i("", "Section:" + Integer.toString(packetId / 256));
            }
            reportOtaProgress(packetId, packetNum);
        } else {
            notifyOtaStatus(10, "OTA_Write_Section_All_Flash");
        }
    }

    /**
     * Starts a section. From the second section on, the device's reply holds its checksum of the
     * previous section in bytes 6 and 7, low byte first, and a mismatch with crc32 steps SectionId
     * and packetId back by one section. The length is 5120 while at least 256 packets remain,
     * otherwise the image length mod 5120, and crc32 is the plain sum of that section's bytes.
     * Example: a 12000-byte image gives sections of 5120, 5120 and 1760 bytes.
     */
    private void continueOtaSection(byte[] response) {
        Log.d("", "OTA_Write_Flash_Continue");
        actionType = 1;
        if (SectionId != 0 && response != null) {
            // response[7] << 8 is sign-extended, so the 0xff00 mask keeps only its low byte in the
            // high position.
            int checksum = ((response[6] & 0xff) | (0xff00 & (response[7] << 8)));
            if ((checksum & 0xFFFF) != (crc32 & 0xFFFF)) {
                // device reported a different section checksum, resend the previous section
                Log.d("", "SECTION resend:" + SectionId + " check device:" + checksum + " check app:" + crc32);
                SectionId = SectionId - 1;
                packetId = SectionId * 256;
            }
        }
        if ((packetNum - packetId) >= 256) {
            SendDataNum = 5120;
        } else {
            SendDataNum = imgBuffer.length % 5120;
        }
        crc32 = 0;
        for (int i = 0; i < SendDataNum; i++) {
            int tmpInt = (0xFF & imgBuffer[SectionId * 5120 + i]);
            crc32 = crc32 + tmpInt;
        }
        Log.i("", "SECTION_CRC ==>" + crc32);
        sendSectionHeader(crc32, SendDataNum, SectionId);
        SectionId++;
        // g_Send_state 0 with actionType 1 makes the write echo of this header start sending the
        // section's chunks.
        g_Send_state = 0;
    }

    private void onDeviceStateChanged() {
    }

    private void waitSendComplete() {
    }

    /**
     * The intent is limited to this app's package with setPackage, so it is delivered only inside
     * the app.
     */
    private void broadcastAction(final String action) {
        Log.d("", "broadcastUpdate1, action=" + action);
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Puts the status in the "value" extra and adds no "data" extra.
     */
    private void broadcastIntValue(final String action,
                                   final int status) {
        Log.d("", "broadcastUpdate2, action=" + action);
        final Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("value", status);
        mContext.sendBroadcast(intent);
    }

    /**
     * Carries the status in "value" and the raw bytes in "data", which gattUpdateReceiver reads
     * for the update state machine.
     */
    private void broadcastData(final String action, int status, byte[] data) {
        Log.d("", "broadcastUpdate3, action=" + action);
        final Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("value", status);
        intent.putExtra("data", data);
        mContext.sendBroadcast(intent);
    }
}
