/*
 * Manages one BLE GATT link to a meter: it connects, discovers services, turns on notifications
 * for one characteristic, then sends one ProtocolMessage at a time and rebuilds the response from
 * notification packets. connect closes any old link and calls connectGatt; gattCallback then
 * starts service discovery, and onServicesDiscovered sets ready and tells the listener it may
 * send. send checks the request and hands it to a WriteThread, which writes it and posts RetryTask
 * after the configured timeout; RetryTask writes again until the retry count runs out. Meanwhile
 * onCharacteristicChanged collects bytes in receiveBuffer, cancels the retry once FrameExtractor
 * returns a frame, parses it and reports the result. currentRequest, retryAttempts, connected,
 * ready and the static buffer are shared by the caller thread, the handler thread and the GATT
 * callback thread, and listener callbacks are posted to handler.
 */
package f.o.a.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.protocol.command.ChargeCommand;
import app.protocol.command.ProtocolCommand;
import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;
import app.util.frame.Logger;
import f.o.a.bluetooth.BluetoothListener;
import f.o.a.bluetooth.MeterListener;
import f.o.a.meter.FrameExtractor;

/**
 * <p>
 * BLE 4.0蓝牙客户端通信
 * 该客户端包括客户端主动发送数据和接收设备返回数据两部分
 */
public class BluetoothClient {

    /** 需要开启通知的特征UUID */
    public static final UUID   notifyCharacteristicUuid      = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /** 通知配置描述符UUID */
    public static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static, so it is shared by every instance. It collects notification packets from position 0
     * until a whole frame is extracted, and it is cleared on each accepted send, on each parsed
     * response and on disconnect. A response longer than 1024 bytes cannot fit and is dropped.
     */
    public static ByteBuffer receiveBuffer = ByteBuffer.allocate(1024);

    /**
     * Holds the retry count, the timeout and the optional handlers. WriteThread and RetryTask read
     * it without a null check, so it must be set before send.
     */
    private BluetoothConfig bluetoothConfig;

    /** 蓝牙适配器*/
    private BluetoothAdapter adapter;

    /** gatt连接 */
    private BluetoothGatt gatt;

    /** 连接的蓝牙 */
    private BluetoothDevice device;

    /** 是否连接状态*/
    private boolean connected = false;

    /** 是否连接设备并开启通知 */
    private boolean ready = false;

    /**
     * The one request waiting for a response; while it is non-null, send rejects new requests. It
     * is cleared on a response, when retries run out, on a failed write, on a discovery error, on
     * disconnect and on close.
     */
    private ProtocolMessage currentRequest = null;

    /**
     * Created lazily by getInstance and passed to every WriteThread.
     */
    private static BluetoothClient instance;

    /** 已经重试的次数 */
    private int retryAttempts = 0;

    private Context context;

    /**
     * Single-thread pool used only by RetryTask to run retry writes; a first send starts its own
     * WriteThread instead.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Callback of the latest accepted send. onCharacteristicChanged hands the parsed result to it,
     * while RetryTask keeps its own copy for timeouts.
     */
    private MeterListener sendCallback;

    /**
     * <p>
     * 单例模式
     *
     * @param context
     */
    public static BluetoothClient getInstance(Context context) {
        // Only the first call's context is kept; later calls return the same client whatever
        // context they pass.
        if (instance == null) {
            instance = new BluetoothClient(context);
        }
        return instance;
    }

    /**
     * <p>
     * 单例模式
     *
     * @param context
     */
    private BluetoothClient(Context context) {
        if (context == null) {
            throw new RuntimeException("上下文不能为空！");
        }
        this.context = context;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bm.getAdapter();
        // A Handler made without a Looper binds to the looper of the thread that runs this
        // constructor, so every posted listener and send callback runs on that thread.
        this.handler = new Handler();
    }

    public RetryTask getRetryTask() {
        return retryTask;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setBluetoothConfig(BluetoothConfig bluetoothConfig) {
        // Rejecting null lets later code that reads the config assume one exists once it has been
        // set.
        if(bluetoothConfig == null) {
            throw new IllegalArgumentException("蓝牙配置信息为空");
        }
        this.bluetoothConfig = bluetoothConfig;
    }

    public BluetoothConfig getBluetoothConfig() {
        return this.bluetoothConfig;
    }

    /**
     * WriteThread calls this with null after a failed write so that the next send is not blocked.
     */
    public void setCurrentRequest(ProtocolMessage request) {
        this.currentRequest = request;
    }

    /**
     * <p>
     * 设置蓝牙信息，并连接蓝牙
     * 调用这个方法之后开发者必须在蓝牙连接成功之后才调用send方法。
     * 也就是说调用connect之后开发者需要在实现BluetoothListener接口的onBluetoothDeliverPrepare方法
     * 之中调用send方法
     *
     * @param device 蓝牙信息
     * @param listener 蓝牙状态监听
     * @return 是否开始连接
     */
    public boolean connect(BluetoothDevice device, final BluetoothListener listener) {
        // The listener is stored before validation so that bad input is also reported through it.
        this.listener = listener;
        if(this.adapter == null || device == null) {
            Logger.log("BluetoothAdapter not initialized or unspecified address.");
            if(this.listener != null) {
                this.listener.onException(new Exception("入参错误"));
            }
            return false;
        }

        // 连接新的设备之前先关闭旧的连接
        close();

       return connectDevice(device);
    }

    /**
     * True only when the GATT link is up (connected), the notification characteristic has been
     * found and enabled (ready), and gatt is still held; send refuses otherwise.
     */
    public boolean isConnected() {
        return this.connected && this.ready && this.gatt != null;
    }

    /**
     * Used by the discovery failure paths: it drops any pending request so a later send is not
     * blocked, then passes the exception to the configured ErrorHandler, if one is set.
     */
    private void notifyError(Exception e) {
        setCurrentRequest(null);
        if(getBluetoothConfig() != null && getBluetoothConfig().getErrorHandler() != null) {
            getBluetoothConfig().getErrorHandler().onError(e);
        }
    }

    /**
     * <p>
     * 连接蓝牙
     *
     * @param device 蓝牙设备
     * @return 是否开始连接
     */
    public boolean connectDevice(BluetoothDevice device) {
        // Looks the device up again through the adapter by its address. A null result is reported
        // to the listener on the handler thread and the method returns false.
        final BluetoothDevice d = this.adapter.getRemoteDevice(device.getAddress());
        if(d == null) {
            Logger.log("Device not found.  Unable to connect.");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onException(new Exception("BluetoothDevice is null"));
                    }
                }
            });
            return false;
        }
        // onConnecting is posted before the connection starts. connectGatt below uses autoConnect
        // false, and its outcome arrives in gattCallback.onConnectionStateChange.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onConnecting();
                }
            }
        });
        // 连接蓝牙
        this.gatt = d.connectGatt(this.context, false, this.gattCallback);
        // The caller's device object is kept; onServicesDiscovered later passes it to
        // onBluetoothDeliverPrepare.
        this.device = device;
        return true;
    }

    public BluetoothGatt getGatt(){
        return this.gatt;
    }


    /**
     * <p>
     * 关闭连接并清理连接状态
     */
    public void close() {
        // Does nothing when no gatt is held, for example after a remote disconnect has already
        // closed and cleared it in onConnectionStateChange.
        if (gatt == null) {
            return;
        }
        this.disconnect();
        this.gatt.close();
        this.gatt = null;
        this.device = null;
        this.connected = false;
        this.ready = false;
        this.currentRequest = null;
        this.retryAttempts = 0;
        // shutdown stops the old pool from taking new retry writes, and a fresh pool replaces it
        // because RetryTask needs one after a reconnect.
        this.executor.shutdown();
        // 重新连接后重试任务仍需要线程池
        this.executor = Executors.newFixedThreadPool(1);
    }

    /**
     * <p>
     * 断开连接（但不会关闭对象，也不会把实例为空）
     */
    public void disconnect() {
        if (this.adapter == null || this.gatt == null) {
            Logger.log("BluetoothAdapter not initialized");
            return;
        }
        // Only asks the stack to disconnect. The gatt object stays set until
        // onConnectionStateChange reports STATE_DISCONNECTED, then it is closed and cleared.
        this.gatt.disconnect();
        this.device = null;
        this.connected = false;
        this.ready = false;
        this.currentRequest = null;
        this.retryAttempts = 0;
    }

    /**
     * <p>
     * 发送数据
     *
     * @param cmd ProtocolMessage 封装的消息
     * @param callback 发送回调
     */
    public void send(final ProtocolMessage cmd, final MeterListener callback) {
        // callback must not be null. onStart runs on the caller's thread before any check, so a
        // rejected request still gets onStart followed by onError.
        callback.onStart();
        // Each rejection below sets type 3 on the request, posts onError to the handler thread and
        // leaves currentRequest alone. A rejected call therefore never cancels the request already
        // in flight.
        if(cmd.getData() == null || cmd.getData().length == 0) {
            Logger.log("入参出错！");
            cmd.setType(3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onError(new Exception("入参出错！"));
                    }
                }
            });
            return;
        }

        // A charge command needs an amount of at least 0.01; for example, 0.005 is rejected here
        // before the connection is even checked.
        if(cmd instanceof ChargeCommand && ((ChargeCommand) cmd).getAmount() < 0.01) {
            Logger.log("入参出错！");
            cmd.setType(3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onError(new Exception("圈存初始化气量不能小于0.01"));
                    }
                }
            });
            return;
        }

        if(!isConnected()) {
            Logger.log("蓝牙已关闭或者没有连接设备！");
            cmd.setType(3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onError(new Exception("蓝牙已关闭或者没有连接设备！"));
                    }
                }
            });
            return;
        }

        // Only one request may be outstanding; a second one is rejected, not queued.
        if(this.currentRequest != null) {
            Logger.log("已经发送一个请求，请耐心等待");
            cmd.setType(3);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onError(new Exception("已经发送一个请求，请耐心等待"));
                    }
                }
            });
            return;
        }

        // This is replaced only after every check has passed, so a rejected call keeps the
        // previous request's callback.
        sendCallback = callback;

        // 写数据
        if(cmd != null && cmd.getData() != null && cmd.getData().length > 0) {
            // The request is marked and the buffer cleared before the write starts, so bytes left
            // from earlier traffic cannot be joined to this response.
            this.currentRequest = cmd;
            cmd.setType(0);
            ((Buffer) receiveBuffer).clear();
            // A new thread for each send does the paced, chunked write away from the caller's
            // thread; on success it arms RetryTask with the configured timeout.
            WriteThread writeThread = new WriteThread(this.currentRequest, BluetoothClient.instance, callback, false);
            writeThread.start();
        }

    }

    /**
     * Enables local notification delivery for any characteristic. The descriptor write is done
     * only for the characteristic with notifyCharacteristicUuid.
     */
    public void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Without a live gatt, no notification or descriptor change is attempted.
        if (this.adapter == null || this.gatt == null) {
            Logger.log("BluetoothAdapter not initialized");
            return;
        }
        this.gatt.setCharacteristicNotification(characteristic,enabled);
        if (notifyCharacteristicUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigDescriptorUuid);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.gatt.writeDescriptor(descriptor);
        }
    }

    private List<BluetoothDevice> devices = null;

    /**
     * Connection-state listener from the latest connect call; every call to it is posted to
     * handler.
     */
    private BluetoothListener listener;

    private Handler handler;

    /**
     * Timeout handler that WriteThread posts after each successful write. Each run either starts
     * one retry write on the executor or, once retryAttempts reaches the configured count, reports
     * onOutOfTime and frees the request slot.
     */
    public class RetryTask implements Runnable {

        /**
         * WriteThread sets this before posting the task, so a timeout reaches the callback of the
         * request that was written.
         */
        private MeterListener sendCallback;

        @Override
        public void run() {
            // Uses the same lock as onCharacteristicChanged. If a response was handled just before
            // this run got the lock, currentRequest is already null and nothing is resent.
            synchronized (BluetoothClient.this) {
            if (currentRequest == null) {
                return;
            }
            // The test passes once attempts reach retryCount. With retryCount 3, timeouts at
            // attempts 0, 1 and 2 each start a retry, and the fourth timeout finds 3 > 2 and gives
            // up, after four writes in all. With retryCount 0, the first timeout gives up without
            // a retry.
            if (retryAttempts > (bluetoothConfig.getRetryCount() - 1)) {
                retryAttempts = 0;
                currentRequest.setType(4);
                Logger.log("重试超过次数");
                if(sendCallback != null) {
                    sendCallback.onOutOfTime();
                }
                currentRequest = null;
            } else if(currentRequest != null){
                Logger.log("正在重试发送请求");
                // The retry WriteThread posts this task again after its write, so each retry gets
                // its own timeout; the counter goes up as soon as a retry is queued.
                executor.execute(new WriteThread(currentRequest, BluetoothClient.instance, sendCallback, true));
                retryAttempts++;
            }
            }

        }

        public void setSendCallback(MeterListener sendCallback) {
            this.sendCallback = sendCallback;
        }
    }

    /**
     * One shared instance, so handler.removeCallbacks(retryTask) cancels whichever timeout is
     * pending.
     */
    private RetryTask retryTask = new RetryTask();

    /**
     * These callbacks run on the thread that delivers GATT events, not on handler, which is why
     * listener calls are posted and shared state is touched under a lock.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        /**
         * 将byte数组转换成以空格分隔的十进制字符串
         *
         * @param bytes
         * @return
         */
        private String bytesToHex(byte[] bytes) {

            // Each byte is printed as a signed decimal, so {0x0A, 0xFF} becomes "10 -1 ".
            if (bytes == null || bytes.length == 0) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.valueOf((int) bytes[i]) + " ");
            }
            return sb.toString();

        }
        // 接受数据
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // One response frame may arrive split over several notifications, so each packet is
            // appended to receiveBuffer and the whole buffer is scanned again.
            byte[] buf = characteristic.getValue();
            Log.d("aaa",bytesToHex(buf));
            Logger.log("recive data:" + bytesToHex(buf));
            if (buf == null) {
                return;
            }
            // Overflow example: with 1000 bytes buffered, 24 remain free, so a 30-byte packet
            // clears the buffer and is stored from position 0. A single packet longer than 1024
            // bytes is dropped.
            if (buf.length > receiveBuffer.remaining()) {
                Logger.log("接收缓冲区空间不足，丢弃已缓存数据");
                ((Buffer) receiveBuffer).clear();
                if (buf.length > receiveBuffer.capacity()) {
                    Logger.log("接收数据超过缓冲区容量，已丢弃");
                    return;
                }
            }
            receiveBuffer.put(buf);

            // Copies everything buffered so far, so FrameExtractor always sees the accumulated
            // bytes from the start, not just the new packet.
            int length = receiveBuffer.position();
            byte[] data = new byte[length];
            System.arraycopy(receiveBuffer.array(), 0, data, 0, receiveBuffer.position());
            byte[] finalResult = null;
            synchronized (BluetoothClient.this) {
            // Bytes that arrive with no pending request stay buffered until the next accepted send
            // or a disconnect clears them.
            if(currentRequest == null) {
                Logger.log("没有等待中的请求");
                return;
            }
            // The type stays 0 from send until WriteThread finishes writing and sets 1. Until then
            // an empty name is passed; after that the request is treated as a ProtocolCommand and
            // its name is passed.
            if(currentRequest.getType() == 0) {
                // 开始寻找一个帧的数据以及判断是否接受到了完整的数据
                finalResult = FrameExtractor.extractFrame(data, "", currentRequest.getType());
            } else {
                // 开始寻找一个帧的数据以及判断是否接受到了完整的数据
                finalResult = FrameExtractor.extractFrame(data, ((ProtocolCommand)currentRequest).getName(), currentRequest.getType());
            }

            //处理数据
            if(currentRequest != null && finalResult != null && finalResult.length > 0) {
                // A complete frame ends the request. The pending timeout is cancelled first so
                // RetryTask cannot resend, then the retry counter, the request slot and the buffer
                // are reset before the result is delivered.
                Logger.log("fianl data:" + bytesToHex(finalResult));
                handler.removeCallbacks(retryTask);
                //状态机
                currentRequest.setType(2);
                retryAttempts = 0;
                // Parsing runs on the GATT callback thread while the lock is held; with
                // DefaultResponseParser the result is null.
                final ValueHolder result = currentRequest.getParser().parse(currentRequest, finalResult);
                currentRequest = null;
                ((Buffer) receiveBuffer).clear();
                // The send callback receives the result on the handler thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("已经收到数据");
                        if(sendCallback != null) {
                            sendCallback.onResponse2Mobile(result);
                        }
                    }
                });
                // onReceive is called directly on the GATT callback thread, not posted; this line
                // needs bluetoothConfig to be set.
                if(bluetoothConfig.getCallback() != null) {
                    bluetoothConfig.getCallback().onReceive(result);
                }

            } else {
                // A partial frame keeps its bytes buffered and waits for more notifications or for
                // the timeout.
                Logger.log("未收到完整数据");
            }
            }

        }

        //处理连接状态变化
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status,
                                            int newState) {

            Log.d("sss", "status:"+status+"  newState:"+newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if(listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("sss", "蓝牙已连接");
                            listener.onBluetoothConnected();
                        }

                    });
                }

                // connected stops a second CONNECTED report from starting discovery again, while
                // onBluetoothConnected is still posted each time.
                if(!connected) {
                    connected=true;
                    // Discovery is asynchronous and its result arrives in onServicesDiscovered. A
                    // false return is only reported to the listener, and connected stays true.
                    if(!BluetoothClient.this.gatt.discoverServices()) {
                        //这里应该通知应用层
                        if(listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onException(new Exception("搜索service 出现异常"));
                                }

                            });
                        }
                    }
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.log("Disconnected from GATT server.");
                // Clearing currentRequest makes any pending RetryTask run return without
                // resending; ready false makes send refuse until discovery succeeds again.
                connected = false;
                ready = false;
                retryAttempts = 0;
                currentRequest = null;
                ((Buffer) receiveBuffer).clear();
                // gatt is closed and cleared here, so a later close() returns early and a new
                // connection must go through connectDevice.
                BluetoothClient.this.gatt.close();
                BluetoothClient.this.gatt = null;
                if(listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("sss", "蓝牙断开连接");
                            listener.onDisconnected();

                        }
                    });
                }

            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only GATT_SUCCESS goes on. Each failure branch below sets ready false, posts
            // onException to the listener and calls notifyError.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(BluetoothClient.this.gatt != null) {
                    List<BluetoothGattService> services = BluetoothClient.this.gatt.getServices();
                    if(services != null && services.size() > 0) {
                        // Characteristics are grouped by service in discovery order, so index 3
                        // below means the fourth service found.
                        ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
                                new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

                        //提取各service的characteristic
                        for (BluetoothGattService gattService : services) {
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    gattService.getCharacteristics();
                            ArrayList<BluetoothGattCharacteristic> charas =
                                    new ArrayList<BluetoothGattCharacteristic>();

                            // Loops through available Characteristics.
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                charas.add(gattCharacteristic);
                            }
                            mGattCharacteristics.add(charas);


                        }

                        // Takes the second characteristic of the fourth service in discovery
                        // order, or null when the device has fewer services or that service has
                        // fewer characteristics.
                        BluetoothGattCharacteristic notification_characteristic =
                                mGattCharacteristics.size() > 3 && mGattCharacteristics.get(3).size() > 1 ? mGattCharacteristics.get(3).get(1) : null;
                        if(notification_characteristic != null){
                            Logger.log("notification_characteristic success");
                            enableNotification(notification_characteristic,true);
                            // ready is set as soon as the descriptor write has been issued; this
                            // makes isConnected true and lets send go ahead.
                            ready = true;
                            if(listener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("sss", "蓝牙可通信");
                                        // device is the object that was passed to connectDevice.
                                        listener.onBluetoothDeliverPrepare(device);
                                    }
                                });
                            }

                        }else{
                            ready = false;
                            if(listener != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onException(new Exception("BluetoothGattCharacteristic IS NULL"));
                                    }
                                });
                            }
                            notifyError(new Exception("BluetoothGattCharacteristic IS NULL"));

                        }
                    }else {
                        ready = false;
                        if(listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onException(new Exception("GattService IS NULL"));
                                }
                            });
                        }
                        notifyError(new Exception("GattService IS NULL"));
                    }
                }else {
                    ready = false;
                    if(listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onException(new Exception("GATT IS NULL"));
                            }
                        });
                    }
                    notifyError(new Exception("GATT IS NULL"));
                }
            } else {
                ready = false;
                if(listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(new Exception("BluetoothGatt.GATT_SUCCESS IS NOT SUCCESS"));
                        }
                    });
                }
                notifyError(new Exception("BluetoothGatt.GATT_SUCCESS IS NOT SUCCESS"));
            }}
    };

}
