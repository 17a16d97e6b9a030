/*
 * A JavaScript-callable beeper bridge that stores the given Context in the inherited field. Its
 * single method is beep.
 */
package app.pos.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.pos.bridge.base.BaseJsBridge;

/**
 * Beep device.
 */
public class BeeperBridge extends BaseJsBridge {

    public BeeperBridge(Context context) {
        super.context = context;
    }

    /**
     * Does nothing.
     */
    @JavascriptInterface
    public void beep(int nFreq, int nTime, int nCount) throws Exception {
    }
}
