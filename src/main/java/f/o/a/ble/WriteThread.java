/*
 * Writes one request to the meter's write characteristic in packets of up to 20 bytes on its own
 * thread, then arms the client's timeout retry. run fires ResponseHandler.onSend, calls writeData
 * and, on success, posts RetryTask after the configured timeout; a first send also sets type 1 and
 * posts onSend2BuleDeviceComplete, which a retry skips. If a write fails, it sets type 3, posts
 * onError, frees the client's pending request and calls the ErrorHandler, and it arms no retry.
 */
package f.o.a.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import app.protocol.command.ProtocolMessage;
import f.o.a.meter.ByteUtils2;
import app.util.frame.Logger;
import f.o.a.bluetooth.MeterListener;

public class WriteThread extends Thread{

    /** 状态服务UUID */
    public static final UUID   meterServiceUuid = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");

    /** 通信写入特征UUID */
    public static final UUID   writeCharacteristicUuid      = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    private BluetoothClient bluetooth;

    private MeterListener callback;

    private ProtocolMessage request;

    /**
     * retry picks the path in run: false for a first send started by BluetoothClient.send, true
     * for a resend queued by RetryTask.
     */
    public WriteThread(ProtocolMessage request, BluetoothClient bluetooth, MeterListener callback, boolean retry) {
        this.callback = callback;
        this.retry = retry;
        this.bluetooth = bluetooth;
        this.request = request;
    }

    private boolean retry = false;

    /**
     * 分包写入数据，每包最多20字节
     *
     * @param data 要写入的数据
     * @throws Exception
     */
    public void writeData(byte[] data) throws Exception {

        // The service and characteristic are looked up by fixed UUIDs on every write, so a device
        // without them raises an exception that run turns into onError.
        BluetoothGattService service =bluetooth.getGatt()
                .getService(meterServiceUuid);
        if (service == null) {
            Logger.log("link loss Alert service not found!");
            throw new Exception("link loss Alert service not found!");
        }

        BluetoothGattCharacteristic writeCharacteristic =
                service.getCharacteristic(writeCharacteristicUuid);
        if (writeCharacteristic == null) {
            Logger.log("link loss Alert Level charateristic not found!");
            throw new Exception("link loss Alert Level charateristic not found!");
        }
        Logger.log("storedLevel() - storedLevel="	+ writeCharacteristic.getWriteType());
        // 20 bytes is the payload of one write at the default BLE ATT MTU of 23 bytes, so longer
        // data is split into several writes.
        int eachMaxLength = 20;
        int dataLength = data.length;
        int sendTime;
        // Ceiling division: 40 bytes gives 2 packets, and 45 bytes gives 3.
        if(dataLength % eachMaxLength == 0) {
            sendTime = dataLength / eachMaxLength;
        } else {
            sendTime = dataLength / eachMaxLength + 1;
        }
        int pos = 0;
        for (int i = 0; i < sendTime; i++) {
            try {
                // Waits 200 ms before each packet and 100 ms after it, so 3 packets take at least
                // about 900 ms; the blocking is why writing happens on its own thread.
                Thread.sleep(200);
                byte[] data20 = null;
                if(i == sendTime-1) {
                    // 不是20的整数倍
                    if(dataLength % eachMaxLength != 0) {
                        // Last packet: for 45 bytes the packets are 20 and 20 from positions 0 and
                        // 20, then 45 % 20 = 5 bytes from position 40. For 40 bytes the last
                        // packet stays 20 bytes long.
                        eachMaxLength = dataLength % eachMaxLength;
                    }
                    data20 = new byte[eachMaxLength];
                    ByteUtils2.copyRange(data, data20, pos, eachMaxLength);
                    System.out.println(ByteUtils2.toHex(data20));
                } else {
                    // The size is reset to 20 on each earlier packet. pos moves forward only here,
                    // because nothing is read after the last packet.
                    eachMaxLength = 20;
                    data20 = new byte[eachMaxLength];
                    ByteUtils2.copyRange(data, data20, pos, eachMaxLength);
                    pos = pos + eachMaxLength;
                    System.out.println(ByteUtils2.toHex(data20));
                }
                writeCharacteristic.setValue(data20);
                // With no-response writes the device does not acknowledge each packet, so a true
                // status only means the stack accepted it, and the fixed sleeps set the pace.
                writeCharacteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean status =  bluetooth.getGatt().writeCharacteristic(writeCharacteristic);

                Logger.log("writeLlsAlertLevel() - status=" + status + "sendTime:"+i);
                // A false status stops the remaining packets; the exception goes up to run, which
                // reports it.
                if(!status) {
                    throw new Exception("写入数据出现异常");
                }
                Thread.sleep(100);

            }

            catch (Exception e) {
                throw e;
            }
        }

    }

    @Override
    public void run() {
        if(!retry) {
            Logger.log("线程开始执行onStart");
            try {
                // onSend fires before every write attempt, on the first send and on each retry.
                if(bluetooth.getBluetoothConfig() != null && bluetooth.getBluetoothConfig().getCallback() != null) {
                    bluetooth.getBluetoothConfig().getCallback().onSend(request);
                }
                writeData(request.getData());
            } catch (final Exception e) {
                request.setType(3);
                Logger.log("线程执行出错onError");
                bluetooth.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
                // Freeing the client's request slot lets the next send go ahead; because of the
                // return below, no RetryTask is posted after a failed write.
                bluetooth.setCurrentRequest(null);
                if(bluetooth.getBluetoothConfig() != null && bluetooth.getBluetoothConfig().getErrorHandler() != null) {
                    bluetooth.getBluetoothConfig().getErrorHandler().onError(e);
                }
                return;
            }
            // The shared RetryTask is pointed at this request's callback, then armed. getTimeout
            // is read without a null check, so a config must exist by this point.
            bluetooth.getRetryTask().setSendCallback(callback);
            bluetooth.getHandler().postDelayed(bluetooth.getRetryTask(), bluetooth.getBluetoothConfig().getTimeout());
            Logger.log("onSend2BuleDeviceComplete");
            // Type 1 is set after the timeout is armed; from then on onCharacteristicChanged
            // passes the command's name to FrameExtractor.
            request.setType(1);
            bluetooth.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onSend2BuleDeviceComplete();
                }
            });

        } else {
            // The retry path repeats the write and the error handling but sends no completion
            // notice and leaves the request type unchanged on success.
            Logger.log("重试请求。");
            try {
                if(bluetooth.getBluetoothConfig() != null && bluetooth.getBluetoothConfig().getCallback() != null) {
                    bluetooth.getBluetoothConfig().getCallback().onSend(request);
                }
                writeData(request.getData());
            } catch (final Exception e) {
                request.setType(3);
                Logger.log("重试线程执行出错onError");
                bluetooth.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
                bluetooth.setCurrentRequest(null);
                if(bluetooth.getBluetoothConfig() != null && bluetooth.getBluetoothConfig().getErrorHandler() != null) {
                    bluetooth.getBluetoothConfig().getErrorHandler().onError(e);
                }
                return;
            }
            // Each retry arms the same RetryTask again, which counts attempts against the
            // configured retry count.
            bluetooth.getRetryTask().setSendCallback(callback);
            bluetooth.getHandler().postDelayed(bluetooth.getRetryTask(), bluetooth.getBluetoothConfig().getTimeout());

        }

    }
}
