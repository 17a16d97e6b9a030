/*
 * Receives one barcode-scan broadcast and forwards the result to a remote callback. The receiver
 * unregisters itself on the first broadcast, so each registration delivers exactly one result. A
 * null or empty "code" extra is reported through onFinish, and any other value through onMessage.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import app.callback.RemoteCallback;
import app.log.Logger;

public class BarcodeBroadcastReceiver extends BroadcastReceiver {
    private RemoteCallback callback = null;
    private Context context;

    public BarcodeBroadcastReceiver(RemoteCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(getClass(), "进入BarcodeBroadcastReceiver");
        Logger.logInfo(getClass(), "接收广播BarcodeResultAction");
        String barCodeStr = intent.getStringExtra("code");
        Logger.logInfo(getClass(), barCodeStr);
        // Unregisters through the context given to the constructor, so the receiver must have been
        // registered on that same context. Otherwise unregisterReceiver throws
        // IllegalArgumentException.
        this.context.unregisterReceiver(this);
        try {
            if (barCodeStr == null || barCodeStr.equals("")) {
                Logger.logInfo(getClass(), "onFinish");
                callback.onFinish();
            } else {
                Logger.logInfo(getClass(), "回调扫描结果给上层");
                callback.onMessage(barCodeStr);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
