/*
 * Wraps the library's BlueToothHelper to run scans whose results come back through the inherited
 * callbacks. The constructor must run first, since it builds the helper with this object as its
 * callback. startLeScan then sets the filter mode, clears old results and restarts the scan, and
 * freeScan releases the helper's service and receivers.
 */
package com.fennefen.ble.scan;

import android.app.Activity;
import android.os.Handler;

import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.helper.ble.BlueToothBleHelper;
import com.sollanex.tkb.btjar.utils.AppContextUtil;

import java.util.List;
import java.util.Map;

public class bleScanObject extends bleBaseScan {
    private BlueToothHelper mBthHelper = null;
    private static String TAG = "bleScanObject";

    public bleScanObject(Handler handler, Activity activity) {
        super(handler);

        AppContextUtil.init(activity);
        mBthHelper = BlueToothHelper.getInstrance().build(activity, this, null);
    }

    public void clearLeScanDeviceList() {
        mLeList.clear();
    }

    public List<Map<String, Object>> getLeScanDeviceList() {
        return mLeList;
    }

    public void startLeScan(boolean isScanLe) {
        isScanLeMeter = isScanLe;

        if (null != mBthHelper) {
            // Clearing and stopping before scan(10) keeps results from an earlier scan out of the
            // new list.
            clearLeScanDeviceList();
            mBthHelper.stopScan();
            mBthHelper.scan(10);
        }
    }

    public void stopLeScan() {
        if (null != mBthHelper) {
            mBthHelper.stopScan();
        }
    }

    public void freeScan(){
        if(mBthHelper != null) {
            //用了Service连接就用重置
            mBthHelper.unbindService();
            mBthHelper.unregisterReceiver();
        }
        BlueToothBleHelper.getInstance().unregisterReceiver();
        mBthHelper.build(null, null,null);
    }
}
