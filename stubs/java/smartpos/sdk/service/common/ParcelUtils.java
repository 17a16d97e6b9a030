package smartpos.sdk.service.common;

import android.os.Parcel;

/**
 * Stand-in for the parcel helper of the smart POS service: whether an extras map follows in a
 * parcel, that is whether it holds more data.
 */
public class ParcelUtils {

    public static boolean hasExtras(Parcel in) {
        return in.dataAvail() > 0;
    }
}
