/*
 * Exposes a beep call to JavaScript that validates its arguments and then drives the accessory
 * manager's beeper. Construction also stores the secure processor version string in
 * PosSettings.lastError and logs it.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.accessory.PosAccessoryManager;

import app.emv2.PosSettings;
import app.log.Logger;

public class BeeperService extends ParamChecker {
    private PosAccessoryManager accessoryManager;
    public BeeperService(Context context) {
        Logger.logInfo(getClass(), "获取BeeperBinder");
        this.context = context;
        accessoryManager = PosAccessoryManager.getDefault();
        PosSettings.getInstance().lastError = PosAccessoryManager.getDefault().getSpVersion();
        Logger.logInfo(getClass(), "spVersion = " + PosSettings.getInstance().lastError);
    }

    /**
     * Each argument must be zero or more, or ParamChecker throws before the beeper is touched.
     * Note that setBeep receives frequency before time, the reverse of this method's parameter
     * order.
     */
    @JavascriptInterface
    public void beep(int time, int frequency, int voice) throws Exception {
        Logger.logInfo(getClass(), "beep");
        checkIntNotLess(time, "time", 0);
        checkIntNotLess(frequency, "frequency", 0);
        checkIntNotLess(voice, "voice", 0);
        accessoryManager.setBeep(true, frequency, time);
    }
}
