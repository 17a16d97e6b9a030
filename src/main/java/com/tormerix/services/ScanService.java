/*
 * Starts a barcode scan for the page and routes the result back through a broadcast receiver. Both
 * entry points check the timeout and callback, store the timeout in PosSettings, and register a
 * BarcodeBroadcastReceiver for BarcodeResultAction before the scan begins. System properties then
 * choose between asking a system scan service by broadcast and opening a bundled scan activity.
 * startScan uses the capture screen or a special-scan broadcast, while startScanZbar uses the zbar
 * screen.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import app.callback.RemoteCallback;
import app.emv2.ByteUtils2;
import app.emv2.PosSettings;
import app.log.Logger;
import com.tormerix.base.application.ParamChecker;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

public class ScanService extends ParamChecker {

    /**
     * Replaced each time a scan starts; the receiver gets the callback and the context when it is
     * created.
     */
    private RemoteCallback barcodeCallback = null;
    private BarcodeBroadcastReceiver barcodeReceiver = null;

    public ScanService(Context context) {
        Logger.logInfo(this.getClass(), "创建扫码句柄");
        this.context = context;
    }

    @JavascriptInterface
    public void startScan(long timeout, RemoteCallback barcodeCallback) throws Exception {
        Logger.logInfo(this.getClass(), "跳转到扫码界面");
        // The lower bound given to the check is 0L, and the callback must be non-null before any
        // state is stored.
        checkLongNotLess(timeout, "timeout", 0L);
        checkNotNull(barcodeCallback, "barcodeCallBack");
        this.barcodeCallback = barcodeCallback;
        PosSettings.getInstance().timeoutSeconds = timeout;
        // The receiver is registered before the scan starts, so the result broadcast can reach the
        // callback even if an external service answers quickly.
        barcodeReceiver = new BarcodeBroadcastReceiver(this.barcodeCallback, this.context);
        IntentFilter intentFilter = new IntentFilter("BarcodeResultAction");
        if (barcodeReceiver == null) {
            Logger.logInfo(this.getClass(), "receiver为空");
        }
        if (context == null) {
            Logger.logInfo(this.getClass(), "mContext为空");
        }
        context.registerReceiver(barcodeReceiver, intentFilter);

        // Only the exact string "true" selects the external service. A missing property (null) or
        // any other text falls through to the bundled activity.
        String ifSupportService = ByteUtils2.getSystemProperty("ro.scan.ifscanservicesupport", null);
        if (ifSupportService != null && ifSupportService.equals("true")) {
            Logger.logInfo(this.getClass(), "存在扫码服务，不使用本地资源");
            String ifSpecialScan = ByteUtils2.getSystemProperty("ro.scan.ifusespecialscan", null);
            if (ifSpecialScan != null && ifSpecialScan.equals("true")) {
                Logger.logInfo(this.getClass(), "系统配置使用特殊扫码！");
                // The special scan type defaults to "1" when the property is absent, and it is
                // forwarded unchanged in an extra of the same name.
                String scanId = ByteUtils2.getSystemProperty("ro.scan.specialscantype", "1");
                Logger.logInfo(this.getClass(), "扫码编码" + scanId);
                Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype", scanId);
                context.sendBroadcast(intent);
                return;
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                context.sendBroadcast(intent);
                return;
            }

        }
        // 启用本地扫码的Activity
        DataVerify.getInstance().verifyScan();
        // verifyScan runs only on the local-activity path, before the activity starts.
        // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it when an activity is started
        // from a context that is not an Activity.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, MipcaActivityCapture.class);
        context.startActivity(intent);
    }

    /**
     * zbar方式
     *
     * @param timeout         超时时间
     * @param barcodeCallback 回调
     */
    @JavascriptInterface
    public void startScanZbar(long timeout, RemoteCallback barcodeCallback) throws Exception {
        Logger.logInfo(this.getClass(), "跳转到扫码界面");
        checkLongNotLess(timeout, "timeout", 0L);
        checkNotNull(barcodeCallback, "barcodeCallBack");
        this.barcodeCallback = barcodeCallback;
        PosSettings.getInstance().timeoutSeconds = timeout;
        barcodeReceiver = new BarcodeBroadcastReceiver(this.barcodeCallback, this.context);
        IntentFilter intentFilter = new IntentFilter("BarcodeResultAction");
        context.registerReceiver(barcodeReceiver, intentFilter);

        // This method has no special-scan branch. A supported service always gets the ZXING_SCAN
        // broadcast, and the local path skips verifyScan and opens ZbarScanActivity.
        String ifSupportService = ByteUtils2.getSystemProperty("ro.scan.ifscanservicesupport", null);
        if (ifSupportService != null && ifSupportService.equals("true")) {
            Logger.logInfo(this.getClass(), "存在扫码服务，不使用本地资源");
            Intent intent = new Intent("android.intent.action.ZXING_SCAN");
            context.sendBroadcast(intent);
            return;

        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, ZbarScanActivity.class);
        context.startActivity(intent);
    }

}
