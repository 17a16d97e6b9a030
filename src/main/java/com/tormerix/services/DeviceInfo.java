/*
 * Answers device-information queries from JavaScript. Most values come straight from
 * PosAccessoryManager: firmware, system version, serial and KSN each use getVersion with their own
 * integer selector, and the board clock is read and written as raw bytes. The app version comes
 * from the package manager. The SDK version is a fixed string, the seven isSupport queries each
 * return true, and getVID returns null.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.accessory.PosAccessoryManager;

import app.log.Logger;

public class DeviceInfo extends ParamChecker {
    public DeviceInfo(Context context) {
        this.context = context;
    }

    //获取KSN
    @JavascriptInterface
    public String getKSN() throws Exception {
        return PosAccessoryManager.getDefault().getVersion(8);
    }

    //获取设备SN
    @JavascriptInterface
    @SuppressLint("NewApi")
    public String getSN() throws Exception {
        // Queries the accessory manager twice, once for the log line and once for the returned
        // value.
        Logger.logInfo(getClass(), "getSN :" + PosAccessoryManager.getDefault().getVersion(7));
        return PosAccessoryManager.getDefault().getVersion(7);
    }

    //获取系统板主板时钟
    @JavascriptInterface
    public byte[] getSpTime() throws Exception {
        // Returns the raw bytes unchanged. Their layout is whatever the accessory manager uses,
        // and setSpTime expects bytes in that same form.
        return PosAccessoryManager.getDefault().getDateTime();
    }

    //获取系统板主板固件版本
    @JavascriptInterface
    public String getSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    /**
     * Uses the same selector as getSpVersion, so both methods return the same string.
     */
    @JavascriptInterface
    public String getSystemSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    //获取终端厂商
    @JavascriptInterface
    public String getVName() throws Exception {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getVersion() throws Exception {
        // Looks up this app's own package and returns its versionName. If NameNotFoundException is
        // thrown, it falls through and returns null.
        PackageInfo pi = null;
        try {
            // 获取包管理器
            PackageManager pm = context.getPackageManager();
            // 通过包管理器获取指定包名的包信息
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    //设置终端时间
    @JavascriptInterface
    public void setSpTime(byte[] time) throws Exception {
        PosAccessoryManager.getDefault().setDateTime(time);
    }

    @JavascriptInterface
    public String getSDKVersion() throws Exception {
        // Fixed string. It is not the ServiceManager.sdkVersion that checkSdkVersion compares
        // against.
        return "2.0.21";
    }

    //获取VID号码
    @JavascriptInterface
    public String getVID() throws Exception {
        return null;
    }

    //判断是否支持蜂鸣器功能
    @JavascriptInterface
    public boolean isSupportBeep() throws Exception {
        return true;
    }

    //判断是IC卡支持情况
    @JavascriptInterface
    public boolean isSupportIcCard() throws Exception {
        return true;
    }

    //判断是否支持LED功能
    @JavascriptInterface
    public boolean isSupportLed() throws Exception {
        return true;
    }

    //判断是否支持磁卡功能
    @JavascriptInterface
    public boolean isSupportMagCard() throws Exception {
        return true;
    }

    //判断是否支持离线功能
    @JavascriptInterface
    public boolean isSupportOffLine() throws Exception {
        return true;
    }

    //判断是否支持打印机功能
    @JavascriptInterface
    public boolean isSupportPrint() throws Exception {
        return true;
    }

    //判断是否支持RF卡功能
    @JavascriptInterface
    public boolean isSupportRFCard() throws Exception {
        return true;
    }

}
