/*
 * Keeps one process-wide manager that discovers, pairs with and connects to Bluetooth devices
 * through a BluetoothChatService, then sends command payloads and routes replies to the caller's
 * CommandCallback. sendCommand writes the payload, encrypting it with SecureChannel when the
 * parser asks. If the session is not ready, it instead parks the command under "current_cmd" until
 * resendCachedCommand sends it. A main-looper Handler then drives a one-second countdown, resends
 * the payload when the resend budget runs out, turns hex text from the connection into bytes, and
 * passes decrypted, unwrapped responses to the callback. A BroadcastReceiver collects discovered
 * devices and follows bond changes, connecting once bonding completes. currentCommand is the state
 * every path shares: sendCommand refuses a new command while the current one is younger than
 * timeoutMillis and not cancelled.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.apdu.ObjectResponseParser;
import app.apdu.ResponseParser;
import app.apdu.SecureChannel;
import app.card.reader.settings.config.Config;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;
import app.util.crypto.ReflectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BluetoothManager2 {
    private static final String TAG = "c";
    /**
     * Created lazily by getInstance; the Context from that first call is the one used for every
     * receiver registration.
     */
    private static BluetoothManager2 instance = null;
    private BluetoothAdapter bluetoothAdapter = null;

    private BluetoothChatService connection = null;
    private Context context;
    private String deviceName = null;
    /**
     * Set to true whenever pairDevice meets an unbonded device. The first BOND_NONE after that
     * clears it and retries bonding with a PIN; a later BOND_NONE sets the connection state to 0
     * instead.
     */
    private boolean needsPin = true;
    /**
     * Copied from each new PendingCommand's resendCount; MESSAGE_CMD_RETRY restores the resend
     * countdown to this value after every rewrite.
     */
    private int cmdRetryLimit;

    private String deviceAddress;

    private ArrayList<OnProgressListener> progressListeners;

    private ArrayList<BluetoothDevice> foundDevices;

    private SessionCallback sessionCallback;

    private DeviceFoundListener deviceFoundListener;
    private boolean bondReceiverRegistered = false;
    /**
     * Only the key "current_cmd" is used. It holds an encrypted command parked while
     * Config.sessionReady is false; resendCachedCommand takes it and stores null.
     */
    private Map<String, PendingCommand> pendingCommands = new HashMap<>();
    public PendingCommand currentCommand;

    /**
     * Overwritten by parser.timeout on each accepted sendCommand before PendingCommand is built,
     * so retriesLeft becomes timeout / 1000, e.g. 7500 ms gives 7 ticks.
     */
    public int timeoutMillis = 10 * 1000;

    /**
     * Codes 10 to 13 are posted by this class itself; the others are not posted here and reach the
     * handler from the BluetoothChatService it is given in createConnection.
     */
    private static final int MESSAGE_PROGRESS = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_CONNECTION_FAILED = 5;
    private static final int MESSAGE_CMD_RETRY = 13;
    private static final int MESSAGE_START_COMMAND = 11;
    private static final int MESSAGE_READING_DATA = 12;
    private static final int MESSAGE_CONNECTION_LOST = 6;
    private static final int MESSAGE_RESPONSE = 10;

    private BluetoothManager2(Context context) {
        progressListeners = new ArrayList<>();
        foundDevices = new ArrayList<>();
        this.context = context;
    }

    /**
     * Returns the same object on every call; a Context passed after the first call is ignored.
     */
    public static BluetoothManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager2(context);

        }
        return instance;
    }

    /**
     * Needs setSessionCallback to have run before any encrypted command is sent while the session
     * is not ready.
     */
    private void notifySession() {
        sessionCallback.onSessionEnd();
    }

    public void setSessionCallback(SessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    /**
     * Replaces any earlier listener, so the list holds at most one at a time.
     */
    public void setProgressListener(OnProgressListener progressListener) {
        if (progressListeners.size() != 0) {
            progressListeners.clear();
        }
        progressListeners.add(progressListener);
    }

    /**
     * Must follow a command parked by sendCommand, because the stored entry is dereferenced
     * directly. It restamps sentTime, encrypts the still-plain payload, writes it and empties the
     * slot, so a second call finds null.
     */
    public void resendCachedCommand() {
        currentCommand = pendingCommands.get("current_cmd");

        currentCommand.sentTime = System.currentTimeMillis();
        currentCommand.callback.onCommandStart();
        currentCommand.payload = SecureChannel.encryptText(HexUtil.toHex(currentCommand.payload));
        HexUtil.toHex(currentCommand.payload).toString();
        connection.write(currentCommand.payload);
        pendingCommands.put("current_cmd", null);
        // Same timing as sendCommand: after 50 ms the countdown starts at once and, for commands
        // that wait for a response, read polling follows every 300 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessageDelayed(
                        MESSAGE_START_COMMAND, 0);
                if (currentCommand.waitForResponse) {
                    handler.sendEmptyMessageDelayed(
                            MESSAGE_READING_DATA, 300);
                }
            }
        }, 50);
    }

    public void cancelDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }


    /**
     * Does nothing unless connected. Marking the command cancelled lets sendCommand's busy check
     * pass, and removing the four timers stops the countdown, read polling and resends.
     */
    public void abortCommand() {
        if (!isConnected()) {
            return;
        }
        if (currentCommand != null) {
            currentCommand.cancelled = true;
        }
        handler.removeMessages(MESSAGE_START_COMMAND);
        handler.removeMessages(MESSAGE_READING_DATA);
        handler.removeMessages(MESSAGE_READ);
        handler.removeMessages(MESSAGE_CMD_RETRY);

        connection.setState(4);
    }

    /**
     * Creates the connection lazily when needed. A bonded device is connected straight away.
     * Otherwise bonding is started, and deviceReceiver connects once the bond completes.
     */
    public void pairDevice(String address, final boolean isSafety) {
        if (connection == null) {
            FileLogger.log(TAG, "重新初始化，mChatService");
            createConnection();
            reinitAdapter();
        }
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registers the bond-state receiver on the first call only.
        if (!bondReceiverRegistered) {
            context.registerReceiver(deviceReceiver, intent);
            bondReceiverRegistered = true;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        // 判断设备绑定情况：
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            connection.connect(device, isSafety);
        } else {
            // 未绑定时发起配对：
            try {
                FileLogger.log(TAG, "NOT BOND_BONDED");
                needsPin = true; // 下次取消配对时先设置 PIN
                // With isSafety true, nothing further happens for an unbonded device here: no bond
                // is requested and no connection is made.
                if (!isSafety) {
                    ReflectionUtil.createBond(device.getClass(), device);
                }
            } catch (Exception e) {
                Log.d("mylog", "setPiN failed!");
                e.printStackTrace();
            }
        }
    }

    public void stopConnection() {
        if (connection != null) {
            connection.stop();
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null) {
            initAdapter();
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * @return 是否已连接
     */
    public boolean isConnected() {
        // Only state 4 counts as connected; abortCommand relies on this check.
        return !(connection == null || connection.getState() != 4);
    }


    /**
     * Each call registers deviceReceiver again for discovery results before fetching the default
     * adapter.
     */
    public void initAdapter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(deviceReceiver, intent);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void reinitAdapter() {
        if (bluetoothAdapter == null) {
            FileLogger.log(TAG, "重新初始化 : mBluetoothAdapter");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // When the adapter is disabled, the connection is dropped, so the next pairDevice builds a
        // fresh one.
        if (!bluetoothAdapter.isEnabled()) {
            connection = null;
            return;
        }
        // 只有 idle 状态需要 start
        if (connection != null) {
            if (connection.getState() == 0) {
                connection.start2();
            }
        }
    }

    public void createConnection() {
        if (connection == null)
            connection = new BluetoothChatService(handler);
    }

    /**
     * Returns true only when a payload was actually written. A state-1 connection, a busy command,
     * an empty payload, a null callback and a parked command all return false.
     */
    public boolean sendCommand(ResponseParser parser, CommandCallback callback) {

        if (connection == null) return false;

        if (connection.getState() == 1) {
            connection.setState(0);
            connection.setState(1);
            return false;
        }

        // Example: with timeoutMillis 10000, a command sent 4000 ms ago and not cancelled blocks
        // this send. The state is set to 5 and then 4, and onSessionStart fires.
        if (currentCommand != null) {
            if (System.currentTimeMillis() - currentCommand.sentTime < timeoutMillis && !currentCommand.cancelled) {
                connection.setState(5);
                connection.setState(4);
                sessionCallback.onSessionStart();
                return false;
            }
        }

        if (parser.payload.length > 0 && callback != null) {

            // Set before constructing PendingCommand, because its retriesLeft is derived from this
            // field.
            timeoutMillis = parser.timeout;

            currentCommand = new PendingCommand(parser, callback);
            currentCommand.sentTime = System.currentTimeMillis();
            currentCommand.callback.onCommandStart();
            // On the parked path onCommandStart has already fired, and encryption is deferred to
            // resendCachedCommand.
            if (currentCommand.encrypted) {
                if (Config.sessionReady == false) {
                    pendingCommands.put("current_cmd", currentCommand);
                    HexUtil.toHex(currentCommand.payload).toString();
                    notifySession();
                    return false;
                }
                currentCommand.payload = SecureChannel.encryptText(HexUtil.toHex(currentCommand.payload));
            }
            connection.write(currentCommand.payload);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessageDelayed(
                            MESSAGE_START_COMMAND, 0);
                    if (null != currentCommand && currentCommand.waitForResponse) {
                        handler.sendEmptyMessageDelayed(
                                MESSAGE_READING_DATA, 300);
                    }
                }
            }, 50);
            return true;
        }
        return false;
    }

    /**
     * Keeps unbonded, named devices, dropping repeats by equals before notifying the listener.
     * foundDevices is not cleared in this class, so the null "not found" report only happens while
     * nothing has been found since creation.
     */
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context con, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device.getBondState() == BluetoothDevice.BOND_BONDED || device.getName() == null) {
                    return;
                }
                if (device.getName().startsWith("")) {
                    if (foundDevices.size() == 0) {
                        foundDevices.add(device);
                        if (deviceFoundListener != null)
                            deviceFoundListener.onDeviceFound(device);
                    } else {
                        for (BluetoothDevice d : foundDevices) {
                            if (d.equals(device))
                                return;
                        }
                        foundDevices.add(device);
                        if (deviceFoundListener != null)
                            deviceFoundListener.onDeviceFound(device);
                    }

                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (foundDevices.size() == 0 && deviceFoundListener != null) {
                    deviceFoundListener.onDeviceFound(null); // not found
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A completed bond connects with isSafety false, whatever value pairDevice was
                // called with.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:// 正在配对
                        FileLogger.log(TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:// 完成配对
                        FileLogger.log(TAG, "完成配对");
                        connection.connect(device, false);// 连接设备
                        break;
                    case BluetoothDevice.BOND_NONE:// 取消配对/未配对
                        FileLogger.log(TAG, "取消配对");
                        if (needsPin) { // 只设置一次 PIN 并重新配对
                            needsPin = false;
                                try {
                                    ReflectionUtil.setPin(device.getClass(), device, "0000");
                                    ReflectionUtil.createBond(device.getClass(), device);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                        } else {
                            connection.setState(0);
                        }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Runs on the main thread, so every timer tick and connection event below is handled one at a
     * time there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PROGRESS:
                    // Forwards arg1 to each registered listener.
                    for (int i = 0; i < progressListeners.size(); i++) {
                        progressListeners.get(i).onProgress(msg.arg1);
                    }
                    break;
                case MESSAGE_DEVICE_NAME:
                    deviceName = msg.getData().getString("device_name");
                    deviceAddress = msg.getData().getString("device_address");
                    break;
                // Failure and loss both drop currentCommand and its timers, so the next
                // sendCommand is not refused as busy.
                case MESSAGE_CONNECTION_FAILED:
                    connection.setState(0);
                    connection
                            .setState(1);
                    handler.removeMessages(MESSAGE_START_COMMAND);
                    handler.removeMessages(MESSAGE_READING_DATA);
                    currentCommand = null;
                    break;
                case MESSAGE_CONNECTION_LOST:
                    connection.setState(6);
                    connection.setState(1);
                    handler.removeMessages(MESSAGE_START_COMMAND);
                    handler.removeMessages(MESSAGE_READING_DATA);
                    currentCommand = null;
                    break;
                // If decryption throws, null goes on to unwrapResponse. For a command that waits
                // for a response, a true return from the callback ends it through abortCommand,
                // and false keeps the timers running for later responses. Any other command is
                // aborted before its callback runs.
                case MESSAGE_RESPONSE:
                    byte[] readBuf = (byte[]) msg.obj;

                    if (currentCommand != null) {
                        FileLogger.log(TAG, "doResponse");
                        byte[] responseData = readBuf;
                        if (currentCommand.encrypted) {
                            try {
                                responseData = SecureChannel
                                        .decryptResponse(readBuf);

                            } catch (Exception e) {
                                e.printStackTrace();
                                responseData = null;
                            }
                        }
                        responseData = SecureChannel
                                .unwrapResponse(responseData);
                        if (currentCommand.waitForResponse) {
                            if (currentCommand.callback
                                    .onResponseReceived(responseData)) {
                                BluetoothManager2.this.abortCommand();
                            }
                        } else {
                            BluetoothManager2.this.abortCommand();
                            currentCommand.callback
                                    .onResponseReceived(responseData);
                        }
                    }
                    break;
                // Example with retriesLeft 10, resendCount 2 and timeoutCount 2. Tick 3 drops
                // resendCount to -1, which triggers a resend and brings timeoutCount to 1; the
                // resend restores resendCount to 2. Tick 6 resends again and brings timeoutCount
                // to 0. On tick 7 the callback gets unwrapResponse(null) and the command is
                // aborted.
                case MESSAGE_START_COMMAND:
                    if (currentCommand != null) {
                        currentCommand.retriesLeft--;
                        currentCommand.resendCount--;

                        if (currentCommand.timeoutCount <= 0) {
                            byte[] response = SecureChannel
                                    .unwrapResponse(null);
                            currentCommand.callback
                                    .onResponseReceived(response);
                            FileLogger.log(TAG, "after twice cmd retry , cmd times out");
                            abortCommand();
                            return;
                        }
                        if (currentCommand.resendCount < 0) {
                            handler.sendEmptyMessage(MESSAGE_CMD_RETRY);
                            currentCommand.timeoutCount--;
                        }
                        // Reaching zero reports onCommandDone and sets state 4 without
                        // rescheduling, which ends the countdown; otherwise the next tick comes
                        // 1000 ms later.
                        if (currentCommand.retriesLeft == 0) {
                            currentCommand.callback.onCommandDone();
                            connection.setState(4);
                            break;
                        } else {
                            currentCommand.callback
                                    .onRetry(currentCommand.retriesLeft);
                        }
                        handler.sendEmptyMessageDelayed(
                                MESSAGE_START_COMMAND, 1000);
                    }
                    break;
                // Rewrites the payload exactly as stored, already encrypted if it was, and needs
                // currentCommand to be non-null.
                case MESSAGE_CMD_RETRY:
                    FileLogger.log(TAG, "MESSAGE_CMD_RETRY");
                    connection.write(currentCommand.payload);
                    currentCommand.resendCount = cmdRetryLimit;
                    break;
                // Polls every 300 ms until the messages are removed or currentCommand is null. A
                // set ObjectResponseParser.verbose flag is consumed once: it resets timeoutCount
                // to the config default and triggers an immediate resend.
                case MESSAGE_READING_DATA:
                    if (currentCommand != null) {
                        if (ObjectResponseParser.verbose) {
                            ObjectResponseParser.verbose = false;
                            currentCommand.timeoutCount = Config.defaultTimeoutCount;
                            handler.sendEmptyMessage(
                                    MESSAGE_CMD_RETRY);
                        }
                        handler.sendEmptyMessageDelayed(
                                MESSAGE_READING_DATA, 300);
                    }
                    break;
                // An empty reply with timeoutCount still positive triggers a resend and uses up
                // one count instead of producing a response. Other text is hex-decoded and posted
                // as MESSAGE_RESPONSE 200 ms later, keeping arg1.
                case MESSAGE_READ:
                    String readMessage = (String) msg.obj;
                    if (readMessage.equals("")) {
                        if (currentCommand.timeoutCount > 0) {
                            handler.sendEmptyMessage(
                                    MESSAGE_CMD_RETRY);
                            currentCommand.timeoutCount--;
                            return;
                        }
                    }
                    byte[] res = HexUtil.fromHex(readMessage);
                    Message message = Message.obtain();
                    message.what = MESSAGE_RESPONSE;
                    message.obj = res;
                    message.arg1 = msg.arg1;
                    sendMessageDelayed(message, 200);
                    break;
            }
        }
    };

    /**
     * one pending command: its payload, callback and retry state
     */
    private class PendingCommand {
        byte[] payload;
        CommandCallback callback;
        boolean encrypted;
        boolean waitForResponse;
        boolean cancelled;
        long sentTime;
        int retriesLeft;
        /**
         * These defaults are always replaced by parser.retryCount and parser.timeoutCount in the
         * constructor.
         */
        int resendCount = Config.defaultResendCount;
        int timeoutCount = Config.defaultTimeoutCount;

        /**
         * Besides filling its own fields, it writes the enclosing cmdRetryLimit, and it reads
         * timeoutMillis for the one-second tick count. waitForResponse comes from parser.verified.
         */
        public PendingCommand(ResponseParser parser,
                              CommandCallback callback) {
            super();
            retriesLeft = timeoutMillis / 1000;
            this.payload = parser.payload;
            this.callback = callback;
            encrypted = parser.encrypted;
            waitForResponse = parser.verified;
            resendCount = parser.retryCount;
            timeoutCount = parser.timeoutCount;
            cmdRetryLimit = resendCount;
        }
    }

    /**
     * Receives null when discovery finishes with nothing collected.
     */
    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }

    /**
     * onSessionEnd fires when an encrypted command is parked, and onSessionStart when a send is
     * refused because a command is still active.
     */
    public interface SessionCallback {
        void onSessionStart();

        void onSessionEnd();
    }

    /**
     * onResponseReceived returning true ends a command that waits for a response; onRetry gets the
     * ticks left.
     */
    public interface CommandCallback {
        void onCommandStart();

        void onCommandDone();

        boolean onResponseReceived(byte[] response);

        void onRetry(int count);
    }

    /**
     * Receives arg1 of each MESSAGE_PROGRESS.
     */
    public interface OnProgressListener {
        void onProgress(int length);
    }
}
