/*
 * Turns a BLE device object into a request/response channel that allows one outstanding command at
 * a time, with a per-second timeout countdown and timed resends, and relays the device's
 * connection events as local broadcasts. startRequest builds a PendingRequest from a parser, sends
 * its payload and starts a tick on a main-looper Handler. Each tick counts down, queues resends,
 * and ends the request with onResponse(null) or onTimeout. Incoming frames from the device are
 * MAC-checked, trimmed and unwrapped, then delivered under the same lock on this that the tick
 * takes. cancelPending ends either path by clearing the timer messages and the busy flag and
 * resetting the device. Requests are refused until onConnected has set the connected flag.
 */
package app.pay.sdk.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.connection.ConnectionManager.StateListener;
import app.card.reader.settings.config.Config;
import app.apdu.ObjectResponseParser;
import app.apdu.ResponseParser;
import app.apdu.SecureChannel;
import app.util.crypto.ByteUtil2;
import app.util.crypto.FileLogger;
import app.util.crypto.HexUtil;

/**
 * Registered as the device's data listener in the constructor, so the device object drives every
 * callback below.
 */
public class RetryingBleService implements MinipayDataListener {

    private MinipayDevice device;
    private Handler handler;
    /**
     * The single request in flight; each accepted startRequest replaces it, and timer messages and
     * the data path keep reading it afterwards.
     */
    private PendingRequest pending;

    /**
     * Seconds between resends, set from the latest parser's timeout by the PendingRequest
     * constructor; case 13 reloads the resend countdown from it.
     */
    private int retryDelay;
    /**
     * Set by onConnected and cleared by onDisconnected and onConnectionLost; startRequest refuses
     * to send while it is false, and disconnect picks its path by it.
     */
    private boolean connected;

    /** Time to wait before timeout. */
    public int timeoutMs = 10 * 1000;

    public interface ReadyCallback { public void onReady(); }
    private ReadyCallback readyCallback;
    private StateListener listener;

    /**
     * Set by sendRequest and cleared by cancelPending; the tick and the data path both check it
     * under the lock on this, so only one of them ends a request.
     */
    private boolean awaitingResponse;
    private Context context;

    public RetryingBleService(Context context)
    {
        // Bound to the main looper, so progress reports (10), timeout ticks (11), flag polling
        // (12) and resends (13) all run on the main thread in posting order.
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch(msg.what) {
                case 10: // Notifying
                    if(listener != null) {
                        // arg1 carries the progress code passed to notifyProgress.
                        listener.onStateChanged(msg.arg1);
                    }
                    break;

                // One tick per second. With timeout 3000 ms, retryCount 2 and timeoutMs 10000, the first
                // tick runs at once, so resends go out at about 2s and 5s, and the tick at about
                // 6s reports a null response before the 9s timeout.
                case 11:
                    synchronized(RetryingBleService.this) {
                    // The request was already completed by a response on the Bluetooth thread.
                    if(!awaitingResponse) {
                        break;
                    }
                    // 默认1秒更新一次超时倒数
                    pending.secondsLeft --;
                    pending.retryCountdown --;
                    // Exhaustion is checked before the resend countdown, so once retriesLeft
                    // reaches zero no further resend is queued.
                    if(pending.retriesLeft <= 0) {
                        // 重试次数用完
                        ResponseParser.Status.message = String.valueOf(9);
                        pending.callback.onResponse(null);
                        cancelPending();
                    }
                    else {
                        // 还有剩余的重试次数
                        if(pending.retryCountdown <= 0) {
                            // 时间到了，需要重试了
                            handler.sendEmptyMessage(13);
                            // Retries are counted when the resend is queued, not when it is sent.
                            pending.retriesLeft --;
                        }

                        // 倒数计时完毕，一直没有响应，超时了
                        if(pending.secondsLeft == 0) {
                            // cancelPending here also removes a resend queued earlier in this same
                            // tick, so nothing is sent after the timeout.
                            pending.callback.onTimeout();
                            cancelPending();
                        }
                        else { // 1秒后再更新一次超时倒数
                            handler.sendEmptyMessageDelayed(11, 1000);
                        }
                    }
                    }
                    break;

                case 12:
                    // Polls a static flag every 300 ms; when it is set, the flag is cleared, the
                    // retry budget is refilled and the payload is resent at once.
                    if(ObjectResponseParser.verbose) {
                        ObjectResponseParser.verbose = false;
                        // 重置重试次数并立即重发
                        pending.retriesLeft = Config.maxRetries;
                        handler.sendEmptyMessage(13);
                    }
                    // Reposts itself unconditionally, so only cancelPending stops this poll.
                    handler.sendEmptyMessageDelayed(12, 300);
                    break;

                case 13: // 定时重发送命令
                    FileLogger.log("MinipayService", "重发");
                    // sendRequest also sets awaitingResponse back to true.
                    sendRequest(pending.payload);
                    // A parser timeout of 3000 ms gives retryDelay 3, so the next resend comes
                    // three ticks later.
                    pending.retryCountdown = retryDelay;
                    break;

                default:
                    break;
                }
            }
        };

        device = new MinipayDevice(context);
        device.setDataListener(this);
        this.context = context;
    }

    /**
     * Removing all three timer codes stops a stale tick or resend from acting on the next request;
     * the device is reset after the busy flag is cleared.
     */
    private void cancelPending()
    {
        // Stop all retries and reset the device
        handler.removeMessages(12);
        handler.removeMessages(13);
        handler.removeMessages(11);

        awaitingResponse = false;
        device.reset();
    }

    /**
     * The field initialisers use timeoutMs and Config, then the constructor overrides the
     * countdown and retry fields from the parser.
     */
    private class PendingRequest {
        byte[] payload;
        /**
         * Integer division: 10000 ms gives 10 ticks and 1500 ms gives 1.
         */
        int    secondsLeft = timeoutMs / 1000;
        int    retryCountdown = Config.retryInterval;
        int    retriesLeft = Config.maxRetries;
        ResponseCallback callback;

        public PendingRequest(ResponseParser response, ResponseCallback callback)
        {
            this.payload = response.payload;
            this.callback = callback;

            boolean encrypted = response.encrypted;
            boolean verified = response.verified;
            // Replaces the Config defaults above and also sets the outer retryDelay used by each
            // resend. The parser's timeout is in milliseconds, the countdown in one-second ticks.
            retryCountdown = response.timeout / 1000;
            retriesLeft = response.retryCount;
            retryDelay = response.timeout / 1000;
        }
    }

    /**
     * Callback interface of sending requests.
     */
    public interface ResponseCallback {
        public void onStart();        // 开始发送命令
        public void onTimeout();      // 处理超时
        public boolean onResponse(byte[] response); // 处理正常回应
    }

    @Override
    public void onDeviceReady()
    {
        // Broadcast ready
        final Intent DEVICE_READY = new Intent("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
        LocalBroadcastManager.getInstance(context).sendBroadcast(DEVICE_READY);
    }

    @Override
    public void onDataReceived(byte[] data)
    {
        FileLogger.log("MinipayService", HexUtil.toHex(data));

        // verify CRC in signature
        data = SecureChannel.verifyMac(data);
        if(data == null) { // Something is wrong, drop it
            FileLogger.log("MinipayService", "CRC ERROR Drop it away");
            return;
        }

        // 取出数据部分
        byte[] payload = ByteUtil2.subArray(data, 4, data.length - 6);
        if(payload.length == 0) { // Something is wrong, should retry
            FileLogger.log("MinipayService", "RESPONSE ERROR should retry");
            return;
        }

        // Unwrap the response
        byte[] unwrap = SecureChannel.unwrapResponse(payload);
        synchronized(this) {
            // The request was already ended by the timer on the main thread.
            if(!awaitingResponse) {
                return;
            }
            // Clearing first means the callback sees awaitingResponse false and can call
            // startRequest for the next command without being refused with progress code 5.
            cancelPending();
            pending.callback.onResponse(unwrap);
        }
    }

    @Override
    public void onError(String errorMessage, int errorCode)
    {
        // 发通知广播BROADCAST_ERROR
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        // The device is closed only after the error broadcast has gone out.
        device.close();
    }

    @Override
    public void onConnected()
    {
        connected = true;

        // 发通知BROADCAST_CONNECTION_STATE:STATE_CONNECTED
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        // Connection-state codes used here: 2 connecting, 1 connected, 3 disconnecting, 0
        // disconnected, -1 link loss.
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onServicesDiscovered(boolean optionalServicesFound)
    {
        // 发通知BROADCAST_SERVICES_DISCOVERED:SERVICE_PRIMARY
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", true);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", optionalServicesFound);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onDisconnected()
    {
        connected = false;

        // 发通知BROADCAST_CONNECTION_STATE:STATE_DISCONNECTED
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onServicesMissing()
    {
        // 发通知BROADCAST_SERVICES_DISCOVERED: SERVICE_PRIMARY/SERVICE_SECONDARY = false
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onReadyCallback()
    {
        // Relays device readiness to the callback registered through setReadyCallback.
        readyCallback.onReady();
    }

    @Override
    public void onConnectionLost()
    {
        connected = false;

        // 发通知BROADCAST_CONNECTION_STATE:LINK_LOSS
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", -1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onBatteryLevel(int level)
    {
        // 发通知BROADCAST_BATTERY_LEVEL: level
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL", level);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    public void connect(String mac)
    {
        if(mac == null) {
            // A null address is rejected before any connecting broadcast is sent.
            throw new UnsupportedOperationException("No device address");
        }

        // 发通知BROADCAST_CONNECTION_STATE:STATE_CONNECTING
        final Intent broadcast1 = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast1.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast1);

        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager.getAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        final BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(mac);

        device.connect(bluetoothDevice);
    }

    public final void disconnect()
    {
        // The subclass hook runs first on both paths.
        onStop();
        if(!connected) {
            // When not connected, the device is told to disconnect and the disconnected state is
            // broadcast at once, with no disconnecting broadcast before it.
            device.disconnect();
            onDisconnected();
            return;
        }

        // 发通知BROADCAST_CONNECTION_STATE:STATE_DISCONNECTING
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 3);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        // When connected, the disconnecting state is broadcast before the device is closed.
        device.close();
    }

    public boolean isConnected() { return connected; }

    protected void sendRequest(byte[] payload)
    {
        // The flag is set before sending so a reply that arrives quickly is not dropped by the
        // awaitingResponse check in onDataReceived.
        awaitingResponse = true;
        device.send(payload);
    }

    public void setReadyCallback(ReadyCallback callback) { readyCallback = callback; }

    public void setListener(StateListener listener)
    {
        this.listener = listener;
    }

    /**
     * Posts a progress code to the listener on the main thread.
     */
    public void notifyProgress(int msg)
    {
        // Goes through the handler so the listener always runs on the main thread, even when
        // called from a device callback.
        handler.obtainMessage(10, msg, -1).sendToTarget();
    }

    public void onStop() {} // Nothing to do in it.

    /**
     * 发送命令并开始超时/重试计时
     * @param parser 要发送的请求
     * @param callback 请求的回调
     */
    public void startRequest(ResponseParser parser, ResponseCallback callback)
    {
        if(!connected) {
            // Progress code 0 reports that the request was refused because the device is not
            // connected.
            notifyProgress(0);
            return;
        }

        // 前一条命令还没有响应，TXN Forbidden
        if(awaitingResponse) {
            // Progress code 5 reports that the request was refused because an earlier command is
            // still awaiting its response.
            notifyProgress(5);
            return;
        }

        // pending must be set before sending, since the tick, the resend and a quick response all
        // read it.
        pending = new PendingRequest(parser, callback);
        pending.callback.onStart();

        sendRequest(pending.payload);
        // 开始超时倒数
        handler.sendEmptyMessage(11);
    }
}
