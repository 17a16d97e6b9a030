package com.fennefen.ble.connect.reader;

import android.app.Activity;
import android.os.Handler;

import com.lantafen.utils.Entrance;
import com.lantafen.utils.UtilsBeanRecharge;
import com.fennefen.ble.basic.ILeBase;
import com.fennefen.ble.connect.bleBaseObject;
import com.fennefen.ble.scan.bleScanObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Holds the active ILeBase reader. Recharges run one at a time, in submission order, on a
 * single-thread executor.
 */
public class leReaderObject extends bleBaseObject {

    private static String TAG = bleBaseObject.class.getSimpleName();
    private volatile ExecutorService mSingleExecutor = Executors.newSingleThreadExecutor();

    public void closeLeReaderDevice() {

        final ExecutorService executor = mSingleExecutor;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The device is closed after the executor is shut down. Up to 30000 ms (30 s) is
                // allowed for a running charge to finish before it is interrupted, and an
                // interrupted wait also forces shutdownNow. All of this runs on its own thread, so
                // the caller never waits. If no card operation exists, the executor is left
                // running.
                if (Entrance.getCardOperation() != null) {
                    try {
                        executor.shutdown();

                        if(!executor.awaitTermination(30000, TimeUnit.MILLISECONDS)){
                            executor.shutdownNow();
                        }

                    } catch (InterruptedException e) {
                        executor.shutdownNow();
                    }
                    Entrance.getCardOperation().CloseDevice();
                }

            }
        }).start();

    }

    /**
     * Each create method replaces mLeObject and then lets the new reader initialise itself with
     * the activity.
     */
    public void createLeReaderObject_HTXX(Activity activity, Handler handler, List<Map<String, Object>> leScanList) {
        mLeObject = new hxBLEReaderCallback(activity, handler, leScanList);
        mLeObject.LeCreateObject(activity);
    }

    public void createLeReaderObject_WQ(Activity activity, Handler handler, List<Map<String, Object>> leScanList) {
        mLeObject = new wqBLEReaderCallback(activity, handler, leScanList);
        mLeObject.LeCreateObject(activity);
    }

    public void createLeReaderObject_ZX(Activity activity, Handler handler, bleScanObject callback) {
        mLeObject = new zxBLEReaderCallback(activity, handler, callback);
        mLeObject.LeCreateObject(activity);
    }

    public ILeBase getLeObject() {
        return mLeObject;
    }

    public void startLeReaderRecharge(Map<String, Object> arguments) {
        // When no reader is connected, the call returns without queueing anything and without
        // sending any result message.
        if (!this.isLeConnected())
            return;

        // Once closeLeReaderDevice has shut the executor down, a new executor is created for
        // any later charge.
        final UtilsBeanRecharge bean = new UtilsBeanRecharge(arguments);
        if (mSingleExecutor.isShutdown())
            mSingleExecutor = Executors.newSingleThreadExecutor();

        // 充值任务交给单线程执行器串行执行
        mSingleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Entrance.goCardCharge(bean);
            }
        });
    }

}
