/*
 * Delivers numbered result events to one registered IntentCallback, each on a new background
 * thread. Callers register the listener with setListener, usually on the shared instance from
 * getInstance, and then call notifyType, notifyWithData or notifyResult. All three go through
 * notifyResult, which checks the code and maps it to one callback method, casting data and extra
 * to that method's argument types. Codes 0, 1 and 8 also call ByteUtils2.logTransEnd before the
 * callback.
 */
package app.emv;

import android.content.Intent;
import android.os.RemoteException;

import app.callback.IntentCallback;
import app.emv2.ByteUtils2;
import app.log.Logger;

import java.util.List;

public class ResultDispatcher {
    /**
     * Created on the first getInstance call. The constructor is public, so objects made with new
     * keep their own listener apart from this one.
     */
    private static ResultDispatcher instance;
    /**
     * Null until setListener runs; while it is null, notifyResult logs and drops every event.
     */
    private IntentCallback listener = null;



    public static ResultDispatcher getInstance() {
        if (instance == null) {
            instance = new ResultDispatcher();
        }
        return instance;
    }

    public ResultDispatcher() {
    }

    public void setListener(IntentCallback listener) {
        this.listener = listener;
    }

    //only notify type without data
    public void notifyType(int type) {
        notifyResult(type, null, null);
    }

    public void notifyWithData(int type, Object data) {
        notifyResult(type, data, null);

    }

    /**
     * Accepted codes are 0 to 11; a code outside that range is logged and dropped without
     * throwing. For example, type 6 with data Boolean.TRUE and extra 3 calls onStatusChanged(true,
     * 3).
     */
    public void notifyResult(final int type, final Object data, final Object extra) {
        Logger.logInfo(ResultDispatcher.class,"notifyResult:type = "+ type);
        if (listener == null) {
            Logger.logException(ResultDispatcher.class, new Exception("notifyResult 回调监听为空，报错"));
            return;
        }
        if (type > 11 || type < 0) {
            Logger.logException(ResultDispatcher.class, new Exception("notifyResult type错误，报错"));
            return;
        }
        // Each event gets its own new thread, so two back-to-back calls may reach the listener in
        // either order, and the callback never runs on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The casts must match the callback's parameter types; a mismatched object
                    // throws ClassCastException on the worker thread, which the catch below does
                    // not handle.
                    switch (type) {
                        case 0:
                            ByteUtils2.logTransEnd();
                            listener.onReturnIntent((Intent) data);
                            break;
                        case 1:
                            ByteUtils2.logTransEnd();
                            listener.onResultCode((Integer) data, (Intent) extra);
                            break;
                        case 2:
                            listener.onReady();
                            break;
                        case 3:
                            listener.onListResult((List) data);
                            break;
                        case 4:
                            listener.onPair((String) data, (String) extra);
                            break;
                        case 5:
                            listener.onOpenIntent((Intent) data);
                            break;
                        case 6:
                            listener.onStatusChanged((Boolean) data, (Integer) extra);
                            break;
                        case 7:
                            listener.onLaunchIntent((Intent) data);
                            break;
                        case 8:
                            ByteUtils2.logTransEnd();
                            listener.onHandledResult((Integer) data, (Intent) extra);
                            break;
                        case 9:
                            listener.onDone();
                            break;
                        case 10:
                            listener.onCloseIntent((Intent) data);
                            break;
                        case 11:
                            listener.onShareIntent((Intent) data);
                            break;
                    }
                } catch (RemoteException e) {
                    // Only a RemoteException from the callback is caught; it is printed and the
                    // event is not retried.
                    e.printStackTrace();
                }

            }
        }).start();
    }
}
