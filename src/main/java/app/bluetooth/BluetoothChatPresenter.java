package app.bluetooth;

import android.content.Context;

import app.apdu.ResponseParser;
import app.bluetooth.connection.ConnectionManager;

/**
 * Adapts the singleton BluetoothManager2 to the ConnectionManager driver interface.
 */
public class BluetoothChatPresenter implements ConnectionManager.ConnectionDriver, BluetoothManager2.SessionCallback {

    private BluetoothManager2 service;

    private ConnectionManager.ConnectionListener view;

    private static final String tag = "b";

    public BluetoothChatPresenter(Context context) {
        this.service = BluetoothManager2.getInstance(context);
        // Registers itself on the shared singleton, so the presenter created most recently
        // receives the session callbacks.
        this.service.setSessionCallback(this);
    }

    static String getTag() {
        return tag;
    }

    @Override
    public void initAdapter() {
        this.service.initAdapter();
    }

    /**
     * view is set only by setConnectionListener. That call must come before any session callback,
     * or this dereferences null.
     */
    @Override
    public void onConnected() {
        this.view.onConnected();
    }

    @Override
    public void onDisconnected() {
        this.view.onDisconnected();
    }

    @Override
    public void setStateListener(final ConnectionManager.StateListener listener) {
        this.service.setProgressListener(new BluetoothManager2.OnProgressListener() {
            @Override
            public void onProgress(int percent) {
                listener.onProgress(percent);
            }
        });
    }

    @Override
    public void stopConnection() {
        this.service.stopConnection();
    }

    @Override
    public void pairDevice(String address, boolean autoStartTerminal) {
        this.service.pairDevice(address, autoStartTerminal);
    }

    @Override
    public void resendCachedCommand() {
        this.service.resendCachedCommand();
    }

    @Override
    public void cancelDiscovery() {
        this.service.cancelDiscovery();
    }

    @Override
    public void abortCommand() {
        this.service.abortCommand();
    }

    @Override
    public void setConnectionListener(ConnectionManager.ConnectionListener listener) {
        this.view = listener;
    }

    @Override
    public boolean isConnected() {
        return this.service.isConnected();
    }

    @Override
    public void sendCommand(ResponseParser parser, final ConnectionManager.DataListener dataListener) {
        this.service.sendCommand(parser, new BluetoothManager2.CommandCallback() {
            @Override
            public void onCommandStart() {
                // ResponseParser.Status is static state shared by all callers. It is reset at the
                // start of each command, so a status left over from an earlier command is not read
                // as this one's.
                ResponseParser.Status.message = null;
                ResponseParser.Status.code = 0;
                dataListener.onCommandStart();
            }

            @Override
            public void onCommandDone() {
                dataListener.onCommandDone();
            }

            @Override
            public boolean onResponseReceived(byte[] payloadResponse) {
                // Each response is tagged "b" so listeners can tell which driver it came from.
                return dataListener.onResponseReceived(payloadResponse, BluetoothChatPresenter.getTag());
            }

            @Override
            public void onRetry(int applet) {
                dataListener.onRetry(applet);
            }
        });
    }

    public void startService() {
        this.service.createConnection();
    }

    public String getDeviceName() {
        return this.service.getDeviceName();
    }

    @Override
    public void onResume() {
        this.service.reinitAdapter();
    }

    @Override
    public void onStart() {
        // The connection is started only when Bluetooth is enabled. isRunning reflects adapter
        // state, not whether a link is up.
        if (isRunning()) {
            startService();
        }
    }

    public boolean isRunning() {
        return this.service.isBluetoothEnabled();
    }
}
