/*
 * JavaScript-callable device information. It returns a fixed SDK version string and Build.SERIAL,
 * and gets the firmware version from BleReader.
 */
package app.pos.bridge;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import app.ble.util.BleReader;
import app.pos.bridge.base.BaseJsBridge;

/**
 * Device information
 *
 */
public class DeviceInfoBridge extends BaseJsBridge {

    public DeviceInfoBridge(Context context) {
        super.context = context;
    }

    @JavascriptInterface
    public String getSDKVersion() throws Exception {

        return "1.0.5.20190911.1";
    }

    /**
     * Get the device serial number.
     * @return the value of Build.SERIAL.
     */
    @JavascriptInterface
    public String getSN() throws Exception
    {
        return  Build.SERIAL;
    }

    @JavascriptInterface
    public String getSPVerson() throws Exception {

        int version = BleReader.getInstance().getFirmwareVersion2();
        // Only a positive version becomes text: 12 gives "12", while 0 or a negative value gives
        // "".
        if (version > 0) {
            return "" + version;
        }
        return "";
    }
}
