/*
 * Bridges the connection manager's driver interface to a RetryingBleService, which does the actual
 * BLE connection and request exchange. The constructor creates that service; connect, disconnect,
 * isConnected and startSession delegate to it, and startSession wraps the caller's DataListener so
 * every response is tagged with the "ble" source. Connection progress reaches the service
 * indirectly: startReceiver registers a local broadcast receiver that turns connection-state and
 * error broadcasts into notifyProgress codes. onResume must run before stopScan, because the
 * Bluetooth adapter is only fetched there.
 */
package app.pay.sdk.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.connection.ConnectionManager.ConnectionDriver;
import app.bluetooth.connection.ConnectionManager.ConnectionListener;
import app.bluetooth.connection.ConnectionManager.DataListener;
import app.bluetooth.connection.ConnectionManager.DeviceFoundListener;
import app.bluetooth.connection.ConnectionManager.StateListener;
import app.apdu.ResponseParser;
import app.util.crypto.FileLogger;

public class MinipayBleProxy implements ConnectionDriver {

    private RetryingBleService device;
    private Context context;
    private DeviceFoundListener scanner;
    /**
     * Null until onResume fetches it from the system BluetoothManager.
     */
    private BluetoothAdapter adapter;

    public MinipayBleProxy(Context context) {
        this.context = context;
        device = new RetryingBleService(context);
    }

    @Override
    public void startReceiver() {
        // Uses LocalBroadcastManager, so only broadcasts sent in-process through the same manager
        // reach stateReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, createFilter());
    }

    @Override
    public void write(StateListener listener) {
        // Nothing is sent here: the listener is only handed to the service for later state
        // notifications.
        device.setListener(listener);
    }

    /**
     * Lists the six actions that stateReceiver switches on; an action added in one place but not
     * the other is either never delivered or ignored.
     */
    private static IntentFilter createFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        filter.addAction("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
        filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL");
        filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        return filter;
    }

    @Override
    public void disconnect() {
        // Any exception from the service is printed and swallowed, so callers never see a failed
        // disconnect.
        try {
            device.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(RetryingBleService.ReadyCallback listener) {
        device.setReadyCallback(listener);
    }

    /**
     * Only connection-state and error broadcasts change anything; battery, bond, service-discovery
     * and ready broadcasts just read extras or log.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {

                case "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL":
                    final int value = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL", -1);
                    break;

                case "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE":
                    FileLogger.log("MinipayBleProxy", "BROADCAST_BOND_STATE");
                    final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
                    break;

                case "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE":
                    // Codes map as 1 to 3, 2 to 2, and both 0 and -1 to 0; other values are
                    // ignored, and a missing extra defaults to 0.
                    switch (intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0)) {
                        case 1:
                            device.notifyProgress(3);
                            break;
                        case 2:
                            device.notifyProgress(2);
                            break;
                        case 0:
                            device.notifyProgress(0);
                            break;
                        case -1:
                            device.notifyProgress(0);
                            break;
                    }

                    break;

                case "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED":
                    final boolean primaryService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
                    final boolean secondaryService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);
                    FileLogger.log("MinipayBleProxy", "BROADCAST_SERVICES_DISCOVERED");
                    break;

                case "no.nordicsemi.android.nrftoolbox.DEVICE_READY":
                    FileLogger.log("MinipayBleProxy", "BROADCAST_DEVICE_READY");
                    break;

                // Every error resets progress to 0, the same code as a disconnect, whatever the
                // message or code.
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR":
                    FileLogger.log("MinipayBleProxy", "BROADCAST_ERROR");
                    final String message = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE");
                    final int errorCode = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", 0);
                    device.notifyProgress(0);
                    break;
            }
        }
    };

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice dev, int rssi, byte[] scanRecord) {
            // Devices without an advertised name are skipped, and exceptions thrown while
            // forwarding to the scanner do not leave the callback.
            if (dev != null && dev.getName() != null) {
                try {
                    if (dev.getName().startsWith("")) {
                        scanner.onDeviceFound(dev);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    public void onConfigure(ConnectionListener listener) {

    }

    @Override
    public void connect(String addr, boolean auto) {
        // The auto flag is not passed on; only the address reaches the service.
        device.connect(addr);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void stopScan() {
        // Stops the scan registered with this same callback instance; adapter must already be set
        // by onResume.
        adapter.stopLeScan(scanCallback);
    }

    @Override
    public boolean isConnected() {
        if (device != null) {
            return device.isConnected();
        }
        return false;
    }

    @Override
    public void startSession(final ResponseParser responseParser, final DataListener listener) {
        // Adapts the service's ResponseCallback to the caller's DataListener; start and timeout
        // pass straight through.
        device.startRequest(responseParser, new RetryingBleService.ResponseCallback() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onTimeout() {
                listener.onTimeout();
            }

            @Override
            public boolean onResponse(byte[] data) {
                // The listener's boolean goes back to the service unchanged.
                return listener.onResponse(data, "ble");
            }
        });
    }

}
