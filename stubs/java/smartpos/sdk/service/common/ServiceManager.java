package smartpos.sdk.service.common;

import android.content.Context;

/**
 * Stand-in for the smart POS service's version information: service 3.1.0 (parcels carry the
 * extras map), parcel version 2 (PIN results carry three flags).
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance(Context context) {
        return INSTANCE;
    }

    public String getVersionName() {
        return "3.1.0";
    }

    public int getParcelVersion() {
        return 2;
    }
}
