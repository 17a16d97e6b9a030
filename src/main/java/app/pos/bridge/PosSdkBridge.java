/*
 * A single shared instance hands out one BeeperBridge, CardBridge and DeviceInfoBridge, each built
 * lazily with the Context passed to init.
 */
package app.pos.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.pos.bridge.base.BaseJsBridge;

/**
 * POS Factory.
 */
public class PosSdkBridge extends BaseJsBridge {

    private DeviceInfoBridge deviceInfoBridge = null;
    private BeeperBridge beeperBridge = null;
    private CardBridge cardBridge = null;

    private static PosSdkBridge instance = null;
    @JavascriptInterface
    public static PosSdkBridge getInstence() {
        // The instance is created on the first call and returned unchanged on every later call.
        if(instance == null)
            instance = new PosSdkBridge();

        return instance;
    }

    @JavascriptInterface
    public void init(Context context) {
        // Call this before the getters. Each getter builds its bridge once with the current
        // context and caches it, so a bridge built before init keeps a null context, and later
        // init calls do not reach it.
        this.context = context;
    }

    @JavascriptInterface
    public BeeperBridge getBeeper() throws Exception {

        if (beeperBridge!=null)
            return beeperBridge;

        beeperBridge = new BeeperBridge(context);
        return beeperBridge;
    }

    @JavascriptInterface
    public CardBridge getCard() throws Exception {

        if (cardBridge!=null)
            return cardBridge;

        cardBridge = new CardBridge(context);
        return cardBridge;
    }

    @JavascriptInterface
    public DeviceInfoBridge getDeviceinfo() throws Exception {

        if (deviceInfoBridge!=null)
            return deviceInfoBridge;

        deviceInfoBridge = new DeviceInfoBridge(context);
        return deviceInfoBridge;
    }
}
