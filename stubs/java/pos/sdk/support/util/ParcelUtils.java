package pos.sdk.support.util;

import android.os.Parcel;

/**
 * Stand-in for the parcel helper of the POS service SDK: whether a parcel holds more data, the
 * fields a newer service version appends.
 */
public class ParcelUtils {

    public static boolean hasExtraData(Parcel in) {
        return in.dataAvail() > 0;
    }
}
