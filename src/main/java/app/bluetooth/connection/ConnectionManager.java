package app.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.apdu.ResponseParser;
import app.bluetooth.ClassicDriver;
import app.bluetooth.le.BleDriver;
import app.bluetooth.le.ProxyCallbacks;
import app.util.crypto.FileLogger;

/**
 * Singleton facade that forwards each call to whichever driver is active. connectTo picks classic
 * or LE for each device, and the LE driver can switch back to classic through connect().
 */
public class ConnectionManager implements ProxyCallbacks.Connector {
    private static ConnectionManager instance;
    private ConnectionDriver activeDriver;
    private ClassicDriver classicDriver;
    private BleDriver leDriver;
    private String address;
    private ConnectionManager.StateListener listener;


    private ConnectionManager(Context ctx) {
        classicDriver = new ClassicDriver(ctx);
        activeDriver = classicDriver;
        leDriver = new BleDriver(ctx);
        // Registering as the LE driver's Connector lets that driver call connect() below to hand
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
    public void connect() {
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
        // The address is kept so connect() can reach the same device after a handover from the LE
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
        activeDriver.stopScan();
    }

    /**
     * Always asks the classic driver, even when the LE driver is active.
     */
    public String getDeviceName() {
        return classicDriver.getDeviceName();
    }

    /**
     * The listener is stored so connectTo and connect() can pass it to whichever driver they
     * activate. Here only the current driver receives it.
     */
    public void setStateListener(ConnectionManager.StateListener scanListener) {
        this.listener = scanListener;
        activeDriver.write(scanListener);
    }

    /**
     * This listener is not stored, so a later driver switch does not carry it over to the new
     * driver.
     */
    public void setConnectionListener(ConnectionListener listener) {
        activeDriver.onConfigure(listener);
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

    public void startSession(ResponseParser parser, DataListener dataListener) {
        activeDriver.startSession(parser, dataListener);
    }

    public interface DataListener {

        void onOpen();

        void onClose();

        boolean onData(byte[] data, String command);

        void onError(int errorCode);
    }

    public interface ConnectionListener {

        void onConnected();

        void onDisconnected();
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
