/*
 * Lets the page switch or flash terminal LEDs through PosAccessoryManager, after checking the
 * index against a fixed list of permitted values.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.log.Logger;
import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.accessory.PosAccessoryManager;

/** 使用Context模块 */
public class LedService extends ParamChecker {

    /**
     * These values are the permitted indexes handed to checkIntInArray. The index goes to the
     * hardware unchanged, so callers pass the value itself, such as 32, not its position in this
     * array, which would be 1.
     */
    private final static int[] ledIndexes = {16, 32, 128, 64};

    private PosAccessoryManager ledManager = null;

    public LedService(Context context) {
        this.context = context;
        ledManager = PosAccessoryManager.getDefault();
    }

    /**
     * 设置对应灯亮灭状态
     *
     * @param idx  灯索引
     * @param bOpen true：亮 false：灭
     * @return true
     */
    @JavascriptInterface
    public boolean enableLedIndex(int idx, boolean bOpen) throws Exception {
        Logger.logInfo(getClass(),"led");
        checkIntInArray(idx, "idx", ledIndexes);
        ledManager.setLed(idx, bOpen);
        return true;
    }

    /**
     * 默认时间闪动灯
     * @param idex  灯索引
     * @param ontime 闪动一次时间（亮起时间）  ms
     * @param offtime 闪动一次时间（关闭时间）
     * @return true
     */
    @JavascriptInterface
    public boolean enableLedIndex(int idex, int ontime, int offtime) throws Exception {
        Logger.logInfo(getClass(),"led");
        checkIntInArray(idex, "idx", ledIndexes);
        // ontime and offtime are not range-checked here and go to setLedFlash as given.
        ledManager.setLedFlash(idex,ontime,offtime);
        return true;
    }
}
