/*
 * Exposes a serial device to JavaScript running in a WebView. open() picks the device node by
 * Android SDK level and creates the TtyDevice that the other methods use. init() then configures
 * it either for USB or with line settings. readData() polls until bytes arrive or a deadline
 * passes, sendData() writes a whole buffer, and close() releases the port. The ttyDevice field is
 * the only state the methods share, so open() has to run before init, read, send or close. Each
 * failure is raised as an Exception whose message LanguageHelper picks in Chinese or English.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.odm.tty.TtyDevice;
import app.emv2.HexUtils;
import app.log.Logger;
import app.i18n.LanguageHelper;

public class TtyPort extends ParamChecker {

    /**
     * Created by open() and replaced on every later open(); it stays null until the first open().
     */
    private TtyDevice ttyDevice;

    public TtyPort(Context context) {
        this.context = context;
        // Logs the SDK level at error level; open() later uses the same value to choose the device
        // node.
        Logger.logError(this.getClass(), "安卓sdk版本 " + Build.VERSION.SDK_INT);
    }

    /**
     * Returns true once more than timeout + 20 ms have passed since beginTime, and a negative
     * timeout never expires. Example: with timeout 100 and beginTime 0 it gives false at 120 ms
     * and true at 121 ms.
     */
    private boolean isTimedOut(long beginTime, int timeout) {
        Logger.logInfo(this.getClass(), "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
        if (timeout < 0)
            return false;
        //这里多加了20ms处理
        return System.currentTimeMillis() - beginTime > (timeout + 20);
    }

    // 关闭串口
    @JavascriptInterface
    public boolean close() throws Exception {
        Logger.logInfo(this.getClass(), "close");
        // Closing a port that is not open throws instead of doing nothing, so callers must track
        // whether the port is open.
        if (ttyDevice.isOpened()) {
            int ret = ttyDevice.ttyClose();
            if (ret != 0) {
                Logger.logInfo(this.getClass(), "init error: " + ret);
                throw new Exception(LanguageHelper.getInstance().chooseText("串口关闭失败", "Serial port closure failed"));
            }
        } else {
            Logger.logInfo(this.getClass(), "not opened");
            throw new Exception(LanguageHelper.getInstance().chooseText("串口未打开", "Unopened serial port"));
        }
        return true;
    }

    /**
     *   初始化串口
     *   iSpeed 波特率
     *   iDatabits 数据位
     *   iStopbits 停止位
     *   iParity 校验
     */
    @JavascriptInterface
    public boolean init(int iSpeed, byte iDatabits, byte iStopbits, byte iParity, boolean isUsb) throws Exception {
        Logger.logInfo(this.getClass(), "init");
        if (ttyDevice.isOpened()) {

            /**
             * usb打开选true
             */
            if(isUsb){
                // USB mode calls only ttyUsbInit, so iSpeed, iDatabits, iStopbits and iParity are
                // ignored.
                int ret = ttyDevice.ttyUsbInit(true);
                if (ret != 0) {
                    Logger.logInfo(this.getClass(), "open2 error: " + ret);
                    throw new Exception(LanguageHelper.getInstance().chooseText("ttyUsbInit失败 " + ret,"ttyUsbInit failure " + ret));
                }
            }else{
                // ttyInit takes parity before stop bits, the reverse of this method's parameter
                // order.
                int ret = ttyDevice.ttyInit(iSpeed, iDatabits, iParity, iStopbits);
                if (ret != 0) {
                    Logger.logInfo(this.getClass(), "init error: " + ret);
                    throw new Exception(LanguageHelper.getInstance().chooseText("ttyInit失败 " + ret,"ttyInit failure " + ret));
                }
            }
        } else {
            Logger.logInfo(this.getClass(), "init error, not opened");
            throw new Exception(LanguageHelper.getInstance().chooseText("init失败,串口未打开","Init failed and the string is not opened"));
        }
        return true;
    }

    // 打开串口
    @JavascriptInterface
    public boolean open() throws Exception {
        // A device that is already open is closed first, so reopening does not leave the old
        // handle open; the result of that close is not checked.
        if (ttyDevice != null && ttyDevice.isOpened()) {
            ttyDevice.ttyClose();
        }
        // SDK levels below 22 use /dev/ttyGS1, and all other levels use /dev/ttyGS0.
        if (Build.VERSION.SDK_INT < 22) {
            Logger.logError(this.getClass(), "/dev/ttyGS1串口");
            ttyDevice = new TtyDevice("/dev/ttyGS1");
        }else {
            Logger.logError(this.getClass(), "/dev/ttyGS0串口");
            ttyDevice = new TtyDevice("/dev/ttyGS0");
        }
        int ret = ttyDevice.ttyOpen(17410);
        // Only a negative result counts as failure here, unlike close and init, which require
        // exactly 0.
        if (ret < 0) {
            Logger.logInfo(this.getClass(), "open1 error: " + ret);
            throw new Exception(LanguageHelper.getInstance().chooseText("ttyOpen失败 " + ret,"ttyOpen failure " + ret));
        }
        return true;
    }

    // 读取串口数据
    @JavascriptInterface
    public byte[] readData(int timeout) throws Exception {
        Logger.logInfo(this.getClass(), "readData ");
        // The timeout is checked against a minimum of 0 before any reading starts.
        checkIntNotLess(timeout, "timeout", 0);
        byte[] result = null;
        if (!ttyDevice.isOpened()) {
            Logger.logInfo(this.getClass(), "readData error, not opened");
            throw new Exception(LanguageHelper.getInstance().chooseText("readData error,串口未打开","readData error, the serial port is not opened"));
        }

        Logger.logInfo(this.getClass(), "timeout:" + timeout);
        long startTime = System.currentTimeMillis();
        // ttyRead fills this buffer on each pass, and the result is a copy trimmed to the count
        // read.
        byte[] data = new byte[1024];
        // Polls without sleeping. A return of 0, or any negative value other than -1, just repeats
        // the read. With timeout 0 the loop still runs for about 20 ms because of the margin in
        // isTimedOut.
        while (!isTimedOut(startTime, timeout)) {
            int readRet = ttyDevice.ttyRead(data);
            Logger.logInfo(this.getClass(), "readRet:" + readRet);
            if (readRet > 0) {
                Logger.logInfo(this.getClass(), "read ok:" + readRet);
                // Returns as soon as one read yields data, so a message split across reads needs
                // further calls.
                result = new byte[readRet];
                System.arraycopy(data, 0, result, 0, readRet);
                break;
            } else if (readRet == -1) {
                throw new Exception(LanguageHelper.getInstance().chooseText("ttyReadBlock出错 " + readRet,"ttyReadBlock error " + readRet));
            }
        }
        // Reaching here with no data means the deadline passed; this is reported as a timeout
        // exception rather than an empty array.
        if (result == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("串口超时", "A serial port timeout"));
        }
        return result;
    }

    // 往串口发送数据
    @JavascriptInterface
    public boolean sendData(byte[] data) throws Exception {
        boolean ret = false;
        Logger.logInfo(this.getClass(), "sendData");
        checkNotNull(data, "data");
        if (!ttyDevice.isOpened()) {
            Logger.logInfo(this.getClass(), "readData error, not opened");
            throw new Exception(LanguageHelper.getInstance().chooseText("readData error,串口未打开","readData error, the serial port is not opened"));
        }
        if (ttyDevice.isOpened() && data != null) {
            int sendRet = ttyDevice.ttyWrite(data);
            // A short write counts as failure, and the remaining bytes are not retried.
            if (sendRet != data.length) {
                Logger.logInfo(this.getClass(), "sendData error:" + sendRet);
                throw new Exception(LanguageHelper.getInstance().chooseText("串口发送数据异常 " + sendRet,"The serial port sends the data exception " + sendRet));
            }
            ret = true;
            // The hex dump is logged only after a complete write.
            Logger.logInfo(this.getClass(), "sendData:" + HexUtils.toHexString(data, 0, data.length));
        } else {
            Logger.logInfo(this.getClass(), "not opened or data null");
            throw new  Exception(LanguageHelper.getInstance().chooseText("串口发送数据异常 not opened or data null","The serial port sends the data exception not opened or data nul"));
        }
        return ret;
    }
}
