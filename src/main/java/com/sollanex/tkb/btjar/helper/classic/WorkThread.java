/*
 * Opens an RFCOMM client connection to one scanned device on its own thread and reports the
 * outcome through two callbacks. run builds the socket through ImprovedBluetoothDevice with a
 * fixed service UUID, using the secure variant below SDK 10 and the insecure one otherwise, then
 * blocks in connect. On success the socket goes to the IClaConnectCallBack before gattConnect is
 * signalled. On failure the socket is closed and connectError(null) is reported instead.
 */
package com.sollanex.tkb.btjar.helper.classic;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.inf.IClaConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkThread extends Thread {
    String TAG = "thread";
    private BluetoothSocket mmSocket;
    private ScanDeviceBean mmDevice;
    private IConnectCallBack callBack;
    private IClaConnectCallBack iClaConnectCallBack;
    String LANAccessUsingPPPServiceClass_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    Message mMyMsg;
    ImprovedBluetoothDevice IDevice;
    int sdk;
    ExecutorService service;
    boolean bStopRun = false;

    /**
     * The SDK level is read once here; run uses it to choose the socket variant.
     */
    public WorkThread(ScanDeviceBean device, IConnectCallBack callBack, IClaConnectCallBack mClaConnectCallBack) {
        mmDevice = device;
        IDevice = new ImprovedBluetoothDevice(mmDevice.getDevice());
        service = Executors.newFixedThreadPool(2);
        sdk = Build.VERSION.SDK_INT;
        this.callBack = callBack;
        iClaConnectCallBack = mClaConnectCallBack;
    }

    public void run() {//原线程运行主体内容，子类继承后表示一个和原线程类似的线程
        // A socket already held skips creation and goes straight to the success callbacks.
        if (mmSocket == null) {
            if (sdk < 10) {
                try {
                    Log.e(TAG, "uuid-->createRfcommSocketToServiceRecord");
                    mmSocket = IDevice.createRfcommSocketToServiceRecord(UUID.fromString(LANAccessUsingPPPServiceClass_UUID));
                    mmSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeSocketQuietly();
                    // a socket that failed to connect must not be reported as connected
                    mmSocket = null;
                }
            } else {
                try {
                    mmSocket = IDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(LANAccessUsingPPPServiceClass_UUID));
                    mmSocket.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeSocketQuietly();
                    // a socket that failed to connect must not be reported as connected
                    mmSocket = null;
                }
            }
        }
        // Both failure paths leave mmSocket null, so each run reports either success or
        // connectError, never both.
        if (mmSocket != null) {
            // The open socket is delivered before gattConnect fires.
            if (iClaConnectCallBack != null) {
                iClaConnectCallBack.connectSocket(mmDevice, mmSocket);
            }
            if (this.callBack != null) {
                this.callBack.gattConnect(mmDevice);
            }
        } else {
            if (this.callBack != null) {
                this.callBack.connectError(null);
            }
        }
    }

    /**
     * Close errors are only printed, so the caller can still clear mmSocket and report the
     * failure.
     */
    private void closeSocketQuietly() {
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //stop thread
    public void stopThread() {
        this.bStopRun = true;
    }
}
