/*
 * Wraps an external location service for the page. The constructor starts that service, startGPS
 * registers a receiver for its location broadcasts and asks it to start, and closeGPS unregisters
 * the receiver and asks the service to stop. Each received broadcast is copied into one reused
 * GpsSource and pushed to the MessageListener given to startGPS. If the service cannot be started,
 * gpsEnabled becomes false and the constructor throws.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import app.callback.MessageListener;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.GpsSource;
import com.tormerix.base.application.ParamChecker;

/** 使用Context模块 */
public class GpsService extends ParamChecker {

    /**
     * Created on the first broadcast and then updated in place, so a listener holding this object
     * sees later values.
     */
    private GpsSource gpsInfo = null;
    /**
     * Starts true and is set false only when initGPS fails.
     */
    private boolean gpsEnabled = true;

    private MessageListener locationCallback = null;

    /**
     * Ignores null intents and any action other than bd.request.location; for that action, the
     * five extras are logged, copied and then forwarded.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent in) {
            if (in != null) {
                String action = in.getAction();
                Logger.logInfo(this.getClass(), "获取GPS定位广播");
                if (action.equals("bd.request.location")) {
                    Logger.logInfo(this.getClass(), in.getStringExtra("latitude"));
                    Logger.logInfo(this.getClass(), in.getStringExtra("lontitude"));
                    Logger.logInfo(this.getClass(), in.getStringExtra("time"));
                    Logger.logInfo(this.getClass(), in.getStringExtra("radius"));
                    Logger.logInfo(this.getClass(), in.getStringExtra("msg"));
                    if (gpsInfo == null) {
                        gpsInfo = new GpsSource();
                    }
                    gpsInfo.setLatitude(in.getStringExtra("latitude"));
                    // The longitude is read from the extra key spelled lontitude. getStringExtra
                    // returns null for an absent key, so changing the spelling on only one side
                    // would leave the longitude null.
                    gpsInfo.setLongitude(in.getStringExtra("lontitude"));
                    gpsInfo.setTime(in.getStringExtra("time"));
                    gpsInfo.setRadius(in.getStringExtra("radius"));
                    gpsInfo.setMessage(in.getStringExtra("msg"));
                    // The callback stays null until startGPS runs, so earlier broadcasts only
                    // update gpsInfo.
                    if (locationCallback != null)
                        locationCallback.onData(gpsInfo);

                }
            }
        }
    };

    /**
     * Because initGPS may throw, a failed service start means no instance is created.
     */
    public GpsService(Context context) throws Exception {
        Logger.logInfo(this.getClass(), "创建GPS句柄");
        this.context = context;
        initGPS();
    }

    /**
     * 初始化并启动GPS服务（需要确保其服务存在）
     */
    @JavascriptInterface
    private void initGPS() throws Exception {
        Logger.logInfo(this.getClass(), "初始化GPS服务");
        try {
            Intent intent = new Intent();
            intent.setAction("com.mdm.location.service");
            intent.setPackage("com.mdm.location");
            // The intent names the com.mdm.location package explicitly, and any exception from the
            // start is turned into a localized error.
            context.startService(intent);
        } catch (Exception e) {
            gpsEnabled = false;
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "请确保GPS服务apk存在于系统当中！",
                    "Please ensure that the GPS service apk exists in the system!"));
        }
    }

    /**
     * 关闭GPS服务
     */
    @JavascriptInterface
    public void closeGPS() {
        Logger.logInfo(this.getClass(), "关闭GPS服务");
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example when closeGPS runs before startGPS. That case is only
            // logged, and the stop broadcast is still sent.
            context.unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException e) {
            Logger.logInfo(this.getClass(), "GPS广播接收器未注册");
        }
        Intent intent = new Intent();
        intent.setAction("bd.stop.location");
        context.sendBroadcast(intent);
    }

    /**
     * 请求GPS服务
     *
     * @param locationCallback 回调
     */
    @JavascriptInterface
    public void startGPS(MessageListener locationCallback) {
        Logger.logInfo(this.getClass(), "启动GPS服务请求");
        if (!gpsEnabled)
            locationCallback.onText(LanguageHelper.getInstance().chooseText(
                    "GPS服务未安装，不能提供服务",
                    "GPS service is not installed and cannot provide service"));
        this.locationCallback = locationCallback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("bd.request.location");
        // The receiver is registered before bd.start.location is sent, so a reply that arrives
        // right away still has somewhere to land.
        context.registerReceiver(locationReceiver, filter);
        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        context.sendBroadcast(intent);
    }


}
