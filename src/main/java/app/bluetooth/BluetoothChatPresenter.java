/*
 * Adapts the shared BluetoothManager2 instance to the ConnectionManager driver interface.
 * Lifecycle, scan and connection calls are forwarded to the manager, and the manager's session
 * callbacks are passed on to the listener stored by onConfigure. startSession wraps a DataListener
 * in a CommandCallback, and write registers a progress listener that passes each percentage to the
 * given StateListener.
 */
package app.bluetooth;

import android.content.Context;

import app.apdu.ResponseParser;
import app.bluetooth.connection.ConnectionManager;

public class BluetoothChatPresenter implements ConnectionManager.ConnectionDriver, BluetoothManager2.SessionCallback {

    private BluetoothManager2 service;

    private ConnectionManager.ConnectionListener view;

    /**
     * Tag string handed to DataListener.onResponse, through getTag, with every response.
     */
    private static final String tag = "b";

    public BluetoothChatPresenter(Context context) {
        // The constructor registers this object as the session callback, so session start and end
        // arrive at onSessionStart and onSessionEnd.
        this.service = BluetoothManager2.getInstance(context);
        this.service.setSessionCallback(this);
    }

    static String getTag() {
        return tag;
    }

    @Override
    public void startReceiver() {
        this.service.initAdapter();
    }

    /**
     * view is set only by onConfigure. That call must come before any session callback,
     * or this dereferences null.
     */
    @Override
    public void onSessionStart() {
        this.view.onConnected();
    }

    @Override
    public void onSessionEnd() {
        this.view.onReconnect();
    }

    @Override
    public void write(final ConnectionManager.StateListener listener) {
        this.service.setProgressListener(new BluetoothManager2.OnProgressListener() {
            @Override
            public void onProgress(int percent) {
                listener.onStateChanged(percent);
            }
        });
    }

    @Override
    public void disconnect() {
        this.service.stopConnection();
    }

    @Override
    public void connect(String address, boolean autoStartTerminal) {
        this.service.pairDevice(address, autoStartTerminal);
    }

    @Override
    public void onStop() {
        this.service.resendCachedCommand();
    }

    @Override
    public void stopScan() {
        this.service.cancelDiscovery();
    }

    @Override
    public void onPause() {
        this.service.abortCommand();
    }

    @Override
    public void onConfigure(ConnectionManager.ConnectionListener listener) {
        this.view = listener;
    }

    @Override
    public boolean isConnected() {
        return this.service.isConnected();
    }

    @Override
    public void startSession(ResponseParser parser, final ConnectionManager.DataListener dataListener) {
        this.service.sendCommand(parser, new BluetoothManager2.CommandCallback() {
            @Override
            public void onCommandStart() {
                // The static status fields are cleared before the listener is told that a command
                // started, so values left by the previous command are not read as this command's.
                ResponseParser.Status.message = null;
                ResponseParser.Status.code = 0;
                dataListener.onStart();
            }

            @Override
            public void onCommandDone() {
                // The manager's done signal reaches the listener as onTimeout.
                dataListener.onTimeout();
            }

            @Override
            public boolean onResponseReceived(byte[] payloadResponse) {
                // The listener's boolean answer is returned to the manager unchanged.
                return dataListener.onResponse(payloadResponse, BluetoothChatPresenter.getTag());
            }

            @Override
            public void onRetry(int applet) {
                // The value given to onRetry is passed on as progress.
                dataListener.onProgress(applet);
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
        // Creating the connection is skipped while isRunning reports Bluetooth as disabled.
        if (isRunning()) {
            startService();
        }
    }

    public boolean isRunning() {
        return this.service.isBluetoothEnabled();
    }
}
