package com.tormerix.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;

import app.callback.LifecycleCallback;
import app.log.Logger;
import pos.printer.PrintJob;
import pos.printer.PrintParams;

/** 打印服务: the printer that ServiceManager hands out, over the pos.printer pipeline. */
public class Printer extends ParamChecker {

    public Printer(Context context) {
        this.context = context;
    }

    /**
     * 按模板打印
     *
     * @param template 打印模板(JSON), its items in the order they print
     * @param bitmaps  the images of the template's jpg items, in that order
     * @param callback onStart, then onFinish when the printer has answered every frame, or onError
     */
    @JavascriptInterface
    public void print(String template, Bitmap[] bitmaps, LifecycleCallback callback) throws Exception {
        Logger.logInfo(getClass(), "print");
        checkNotNull(template, "template");
        checkNotNull(callback, "callback");
        new PrintJob(template, bitmaps).print(new PrintParams(1, 0, 4));
        pos.printer.Printer.getInstance().print(callback);
    }

    /** 取消打印 */
    @JavascriptInterface
    public void cancel() {
        Logger.logInfo(getClass(), "cancel");
        pos.printer.Printer.getInstance().cancel(0);
    }
}
