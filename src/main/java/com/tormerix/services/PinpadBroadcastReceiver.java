/*
 * Receives one PIN-entry result broadcast, unregisters itself, and maps the result code onto a
 * DataCallback. Code 0 delivers the data through onChunk, -1 calls onCancel, and any other value
 * goes to onError.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import app.callback.DataCallback;
import app.log.Logger;

public class PinpadBroadcastReceiver extends BroadcastReceiver {
    private DataCallback callback = null;
    private Context context;

    public PinpadBroadcastReceiver(DataCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo(getClass(), "进入PinpadBroadcastReceiver");
        Logger.logInfo(getClass(), "接收广播recvpinblock");
        // A broadcast without a resultCode extra defaults to -1 and is therefore treated as a
        // cancellation.
        int resultCode = intent.getIntExtra("resultCode", -1);
        Logger.logInfo(getClass(), "resultCode = " + resultCode);
        // Unregisters through the constructor's context, so each registration handles exactly one
        // broadcast and must have been made on that context.
        this.context.unregisterReceiver(this);
        try {
            if (resultCode == 0) {
                Logger.logInfo(getClass(), "onFinish");
                byte[] data = intent.getByteArrayExtra("resultData");
                // When a resultData extra is present, onChunk receives it with false. When it is
                // absent, onChunk receives null with true.
                if (data != null) {
                    Logger.logInfo(getClass(), "存在data数据");
                    callback.onChunk(data, false);
                } else {
                    Logger.logInfo(getClass(), "直接确认");
                    callback.onChunk(data, true);
                }
            } else if (resultCode == -1){
                callback.onCancel();
            } else {
                callback.onError(resultCode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
