/*
 * Keeps one classic Bluetooth socket and exchanges hex-encoded command frames over it. connectDev
 * hands the device and callback to a WorkThread and passes this helper as the IClaConnectCallBack,
 * whose connectSocket stores the socket and device. send and recv write to and read from that
 * socket, and they throw code 9999 when it is missing or closed. sendApdu runs one request and
 * reply on a single-thread executor within a timeout, sends one follow-up frame when the reply
 * calls for it, and checks the reply header before returning the payload as hex. An IO failure
 * closes the socket, so later exchanges fail until a new socket is stored.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.inf.IClaConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.BCDHelper;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.sollanex.tkb.btjar.utils.L;
import com.sollanex.tkb.btjar.utils.MyHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BlueToothClaHelper implements IClaConnectCallBack {
    private static final String TAG = "BlueToothClaHelper";
    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothSocket mSocket;

    private ScanDeviceBean mDevice;

    /**
     * Holds a single thread, so exchanges submitted by sendApdu run one after another.
     */
    private ExecutorService service;

    private static BlueToothClaHelper blueToothClaHelper;

    public BlueToothClaHelper() {
        service = Executors.newFixedThreadPool(1);
        init();
    }

    public static BlueToothClaHelper getInstrance() {
        if (blueToothClaHelper == null) {
            blueToothClaHelper = new BlueToothClaHelper();
        }
        return blueToothClaHelper;
    }

    /**
     * Makes one read call of up to maxLen bytes into recv at offset and returns the count, which
     * is -1 at end of stream. The received bytes are logged only when the count is positive. An
     * IOException closes the socket and is rethrown as CardException 9999.
     */
    private int recv(byte[] recv, int offset, int maxLen) throws CardException {
        if (mSocket == null || !isConnected()) {
            throw new CardException("9999", CardErrorUtil.getErrorMsg("9999"));
        }
        int count = -1;
        try {

            InputStream inputStream = mSocket.getInputStream();
            count = inputStream.read(recv, offset, maxLen);
            if (count > 0) {
                String resul = BCDHelper.bcdToString(recv, offset, count * 2);
                L.e("RECV:" + resul);
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            disConnected();
            throw new CardException("9999", CardErrorUtil.getErrorMsg("9999"));
        }
        return count;
    }

    /**
     * Logs the frame before checking the socket, then writes len bytes from offset. An IOException
     * closes the socket and is rethrown as CardException 9999.
     */
    private void send(byte sendByte[], int offset, int len) throws CardException {
        L.e("SEND:" + BCDHelper.bcdToString(sendByte, offset, len * 2));
        if (mSocket == null || !isConnected()) {
            throw new CardException("9999", CardErrorUtil.getErrorMsg("9999"));
        }
        try {
            OutputStream outputStream = mSocket.getOutputStream();
            outputStream.write(sendByte, offset, len);

        } catch (IOException e1) {
            e1.printStackTrace();
            disConnected();
            throw new CardException("9999", CardErrorUtil.getErrorMsg("9999"));
        }

    }

    /**
     * 连接
     *
     * @param bluetoothDevice
     */
    public void connectDev(ScanDeviceBean bluetoothDevice, IConnectCallBack connectCallBack) {
        WorkThread workThread = new WorkThread(bluetoothDevice, connectCallBack, this);
        workThread.run();
    }

    @Override
    public void connectSocket(ScanDeviceBean scanBlueToothDevBean, BluetoothSocket mSocket) {
        this.mSocket = mSocket;
        this.mDevice = scanBlueToothDevBean;
    }

    /**
     * Closes only a connected socket, and a failed close is just logged, so the field keeps the
     * old socket and isConnected then reports false.
     */
    public void disConnected() {
        if (mSocket != null && mSocket.isConnected()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void init() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 连接
     *
     * @return 是否连接
     */
    public boolean isConnected() {
        if (mSocket != null) return mSocket.isConnected();
        return false;
    }

    /**
     * Hold the last reply buffer and request bytes so the checks that run after the wait can read
     * them; each sendApdu call overwrites both.
     */
    private byte[] recvData;

    private byte[] apduByte;

    public String sendApdu(final String sendApdu, int overTime, boolean is_raw_hexstr) throws CardException {

        final byte[] recvBuf = new byte[512];
        recvData = recvBuf;
        // A zero byte is put in front of the caller's hex, so apduByte[1] is the caller's first
        // byte; for example "A1B2" becomes "00A1B2".
        final String sendApdu2 = "00" + sendApdu;
        Future<Integer> future = service.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int count;
                apduByte = ByteUtil.hexStr2Byte(sendApdu2);
                send(apduByte, 0, apduByte.length);
                MyHelper.sleep_ms(20);

                // A single read of at most 256 bytes, so a reply that arrives in several pieces
                // returns only the first piece.
                count = recv(recvBuf, 0, 256);
                if (count < 0) {
                    return count;
                }
                // 如果返回数据长度为6，并且状态为61，则发送取响应指令
                if (count == 6 && recvBuf[4] == 0x61) {
                    byte[] data = new byte[]{00, 111, 00, -64, 00, 00, 0};
                    // The follow-up frame takes the reply's byte 5 as its last byte. Only the
                    // first 10 buffer bytes are cleared before the second reply is read over the
                    // first.
                    data[6] = recvBuf[5];
                    MyHelper.memset(recvBuf, (byte) 0, 10);
                    send(data, 0, data.length);
                    count = recv(recvBuf, 0, 256);
                }
                return count;
            }
        });
        int count = -1;
        try {
            // If the wait fails or times out, the task is cancelled; it only ever fills this call's buffer.
            count = future.get(overTime, TimeUnit.MILLISECONDS);
        } catch (Exception e1) {
            // Timeout, interruption, and a CardException thrown inside the task (which arrives
            // wrapped in ExecutionException) all end here as 9999, after the task is cancelled
            // with an interrupt.
            future.cancel(true);
            e1.printStackTrace();
            throw new CardException("9999", CardErrorUtil.getErrorMsg("9999"));
        }
        String result = null;
        // A count of 0 or -1 returns null instead of throwing.
        if (count > 0) {
            if (!is_raw_hexstr) {

                // The header needs 4 bytes: bytes 0 and 1, then a two-byte status in bytes 2 and
                // 3.
                if (count < 4) {
                    throw new CardException("1003", CardErrorUtil.getErrorMsg("1003"));
                }
                //If return_byte[1] is not request_byte[1] plus one ---> ERROR
                if (apduByte[1] + 1 != recvData[1]) {
                    throw new CardException("6E81", CardErrorUtil.getErrorMsg("6E81"));
                }
                //If return_byte[2..3] is not 9000 ---> ERROR
                if (!"9000".equals(ByteUtil.hexToStr(recvData, 2, 2))) {
                    L.e(ByteUtil.hexToStr(recvData, 2, 2));
                    throw new CardException(ByteUtil.hexToStr(recvData, 2, 2), CardErrorUtil.getErrorMsg(ByteUtil.hexToStr(recvData, 2, 2)));
                }

                // When the request's command byte is 111, the last two received bytes must also
                // read 9000. For example, with count 10 that means bytes 8 and 9.
                if (apduByte[1] == 111) {
                    if (!"9000".equals(ByteUtil.hexToStr(recvData, count - 2, 2))) {
                        throw new CardException(ByteUtil.hexToStr(recvData, count - 2, 2),
                                CardErrorUtil.getErrorMsg(ByteUtil.hexToStr(recvData, count - 2, 2)));
                    }
                }
                // The payload starts after the 4-byte header.
                result = BCDHelper.bcdToString(recvData, 4, count * 2);
            } else {
                // Raw mode returns the reply from byte 0 and skips every header check.
                result = BCDHelper.bcdToString(recvData, 0, count * 2);
            }
        }
        return result;

    }
}
