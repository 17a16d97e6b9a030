package pos.sdk.support.util;

import android.content.Context;

/**
 * Stand-in for the POS service SDK's version information: version 3.1.0 (which appends the extras
 * map to parcels), parcel mode 2.
 */
public class SdkInfo {
    private static final SdkInfo INSTANCE = new SdkInfo();

    public static SdkInfo getInstance(Context context) {
        return INSTANCE;
    }

    public int getMode() {
        return 2;
    }

    public String getVersionName() {
        return "3.1.0";
    }
}
