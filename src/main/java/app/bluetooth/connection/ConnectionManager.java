package app.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.apdu.ResponseParser;
import app.bluetooth.BluetoothChatPresenter;
import app.pay.sdk.bluetooth.ble.MinipayBleProxy;
import app.pay.sdk.bluetooth.ble.RetryingBleService;
import app.util.crypto.FileLogger;

/**
 * Singleton facade that forwards each call to whichever driver is active. connectTo picks classic
 * or LE for each device, and the LE driver can switch back to classic through onReady().
 */
public class ConnectionManager implements RetryingBleService.ReadyCallback {
    private static ConnectionManager instance;
    private ConnectionDriver activeDriver;
    private BluetoothChatPresenter classicDriver;
    private MinipayBleProxy leDriver;
    private String address;
    private ConnectionManager.StateListener listener;


    private ConnectionManager(Context ctx) {
        classicDriver = new BluetoothChatPresenter(ctx);
        activeDriver = classicDriver;
        leDriver = new MinipayBleProxy(ctx);
        // Registering as the LE driver's ReadyCallback lets that driver call onReady() below to hand
        // the session over to the classic driver.
        leDriver.setListener(this);
        // Until connectTo picks a driver by device type, every call goes to the LE driver.
        activeDriver = leDriver;
    }

    /**
     * Only the first caller's context builds the drivers. Later calls return the same instance and
     * ignore their context.
     */
    public static ConnectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager(context);
                }
            }
        }
        return instance;
    }

    // Called by the LE driver: switch to the classic driver and connect to the last address
    @Override
    public void onReady() {
        // Reuses the address stored by the last connectTo, always with reconnect set to true. The
        // stored state listener is passed to the classic driver first so it receives that driver's
        // state changes.
        activeDriver = classicDriver;
        activeDriver.write(listener);
        activeDriver.connect(address, true);
    }

    public boolean isConnected() {
        return activeDriver.isConnected();
    }

    public void disconnect() {
        activeDriver.onStop();
    }

    public void stopScan() {
        activeDriver.onPause();
    }

    public void startScan() {
        activeDriver.disconnect();
    }

    public void connectTo(String address, boolean reconnect) {
        // The address is kept so onReady() can reach the same device after a handover from the LE
        // driver.
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        int type = device.getType();

        // DUAL devices use the classic driver. UNKNOWN falls through to default, so the current
        // driver is kept, and the connect below still runs with it.
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                FileLogger.log("ConnectionManager", "BluetoothDevice.DEVICE_TYPE_CLASSIC");
                activeDriver = classicDriver;
                activeDriver.write(listener);
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                activeDriver = leDriver;
                activeDriver.write(listener);
                FileLogger.log("ConnectionManager", "BluetoothDevice.DEVICE_TYPE_LE");
                break;
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                FileLogger.log("ConnectionManager", "UNKNOWN");
            default:
                break;
        }
        activeDriver.connect(address, reconnect);
    }

    public void stopService() {
        activeDriver.disconnect();
    }

    /**
     * Always asks the classic driver, even when the LE driver is active.
     */
    public String getDeviceName() {
        return classicDriver.getDeviceName();
    }

    /** The address given to the last connectTo, while the active driver is connected. */
    public String getAddress() {
        return activeDriver.isConnected() ? address : null;
    }

    /**
     * The listener is stored so connectTo and onReady() can pass it to whichever driver they
     * activate. Here only the current driver receives it.
     */
    public void setStateListener(ConnectionManager.StateListener scanListener) {
        this.listener = scanListener;
        activeDriver.write(scanListener);
    }

    /**
     * Both drivers get this listener, so it is in place whichever driver connectTo picks.
     */
    public void setConnectionListener(ConnectionListener listener) {
        classicDriver.onConfigure(listener);
        leDriver.onConfigure(listener);
    }

    public void pause() {
        activeDriver.startReceiver();
    }

    public void resume() {
        activeDriver.onResume();
    }

    public void start() {
        activeDriver.onStart();
    }

    public void sendCommand(ResponseParser parser, DataListener dataListener) {
        activeDriver.startSession(parser, dataListener);
    }

    public interface DataListener {

        void onStart();

        void onTimeout();

        boolean onResponse(byte[] data, String command);

        void onProgress(int retriesLeft);
    }

    public interface ConnectionListener {

        void onConnected();

        void onReconnect();
    }

    public interface DeviceFoundListener {

        void onDeviceFound(BluetoothDevice device);
    }


    public interface StateListener {

        void onStateChanged(int newState);
    }

    /**
     * Operations each transport driver must provide. ConnectionManager only forwards to these and
     * keeps no connection state of its own.
     */
    public interface ConnectionDriver {

        void startSession(ResponseParser reader, DataListener dataListener);

        void connect(String address, boolean reconnect);

        boolean isConnected();

        void disconnect();

        void onResume();

        void onPause();

        void onStart();

        void onStop();

        void onConfigure(ConnectionListener listener);

        void write(StateListener state);

        void startReceiver();

        void stopScan();
    }
}
