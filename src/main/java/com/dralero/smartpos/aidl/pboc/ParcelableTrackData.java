/*
 * Transfers up to four track byte arrays as a Parcelable. writeTrackBytes encodes each track as an
 * int length followed by its bytes, and readTrackBytes decodes them in the same order inside the
 * Parcel constructor.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableTrackData implements Parcelable {
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;
    private byte[] track4;

    public ParcelableTrackData() {

    }

    /**
     * A negative length marks a null track and returns null; a length of 0 gives an empty array,
     * so empty and null tracks stay distinct.
     */
    private byte[] readTrackBytes(Parcel in) {
        int len = in.readInt();
        if (len >= 0) {
            byte[] res = new byte[len];
            in.readByteArray(res);
            return res;
        }
        return null;
    }

    /**
     * Writes -1 with no array for null, otherwise the length followed by the array; readTrackBytes
     * relies on this prefix to size its buffer.
     */
    private void writeTrackBytes(Parcel out, byte[] buff) {
        int len = -1;
        if (buff != null) {
            len = buff.length;
            out.writeInt(len);
            out.writeByteArray(buff);
        } else {
            out.writeInt(len);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        writeTrackBytes(dest, this.track1);
        writeTrackBytes(dest, this.track2);
        writeTrackBytes(dest, this.track3);
        writeTrackBytes(dest, this.track4);
    }

    public ParcelableTrackData(Parcel in) {
        this.track1 = readTrackBytes(in);
        this.track2 = readTrackBytes(in);
        this.track3 = readTrackBytes(in);
        this.track4 = readTrackBytes(in);
    }

    public static final Creator<ParcelableTrackData> CREATOR = new Creator<ParcelableTrackData>() {
        public ParcelableTrackData createFromParcel(Parcel source) {
            return new ParcelableTrackData(source);
        }

        public ParcelableTrackData[] newArray(int size) {
            return new ParcelableTrackData[size];
        }
    };
}
