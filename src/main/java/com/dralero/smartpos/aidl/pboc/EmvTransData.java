/*
 * Carries EMV transaction options between processes as a Parcelable: two version bytes, flags and
 * mode bytes, a three-byte keyBytes array and an optional extras map. The wire layout varies with
 * the environment. writeToParcel adds a second flagJ byte when SdkInfo reports mode 1, and appends
 * the extras map only when the SDK version name sorts at or above "3.1.0". The Parcel constructor
 * decides what to read from the remaining byte count and from ParcelUtils.hasExtraData.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import pos.sdk.support.util.ParcelUtils;
import pos.sdk.support.util.SdkInfo;

import java.util.HashMap;

public class EmvTransData implements Parcelable {

    private byte versionMajor;
    private byte versionMinor;
    private boolean flagC3;
    private boolean flagD4;
    private boolean flagE5;
    private byte statusByte;
    private byte modeByte;
    private byte[] keyBytes;
    private boolean checked;
    private boolean flagI;
    private boolean flagJ;
    private HashMap<String, Object> extras;

    /**
     * These defaults matter because the Parcel constructor repeats them before reading, so any
     * field missing from a short parcel keeps these values.
     */
    public EmvTransData() {
        this.checked = false;
        this.keyBytes = new byte[3];
        this.extras = new HashMap<>();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(versionMajor);
        dest.writeByte(versionMinor);
        dest.writeByte(this.flagC3 ? (byte) 0x01 : 0x00);
        dest.writeByte(this.flagD4 ? (byte) 0x01 : 0x00);
        dest.writeByte(this.flagE5 ? (byte) 0x01 : 0x00);
        dest.writeByte(this.statusByte);
        dest.writeByte(this.modeByte);
        dest.writeByteArray(this.keyBytes);
        dest.writeByte(this.checked ? (byte) 0x01 : 0x00);
        dest.writeByte(this.flagI ? (byte) 0x01 : 0x00);
        dest.writeByte(this.flagJ ? (byte) 0x01 : 0x00);

        // Falls back to mode 2 when SdkInfo throws, and mode 2 leaves out the extra flagJ byte.
        int mode = 2;
        try {
            mode = SdkInfo.getInstance(null).getMode();
        } catch (Exception e) {
        }
        if (mode == 1) {
            dest.writeByte(this.flagJ ? (byte) 0x01 : 0x00);
        }

        String libName = SdkInfo.getInstance(null).getVersionName();
        // The version comparison is lexicographic on the strings: "3.2.0" passes and "3.0.9"
        // fails.
        if (libName.compareTo("3.1.0") >= 0) {
            dest.writeMap(this.extras);
        }
    }

    public int describeContents() {
        return 0;
    }

    private EmvTransData(Parcel in) {
        super();
        this.checked = false;
        this.keyBytes = new byte[3];
        this.extras = new HashMap<>();

        this.versionMajor = in.readByte();
        this.versionMinor = in.readByte();
        this.flagC3 = (in.readByte() == 1);
        this.flagD4 = (in.readByte() == 1);
        this.flagE5 = (in.readByte() == 1);
        this.statusByte = in.readByte();
        this.modeByte = in.readByte();
        if (this.keyBytes == null) {
            this.keyBytes = new byte[3];
        }
        in.readByteArray(this.keyBytes);

        this.checked = (in.readByte() == 1);
        this.flagI = (in.readByte() == 1);

        // flagJ is read only if more bytes remain than a trailing allowance of 24 on arm64-v8a
        // devices or 16 otherwise. For example, with 20 bytes remaining, 20 - 16 = 4 > 0 on a
        // 32-bit ABI, so flagJ is read, while 20 - 24 < 0 on arm64, so it is skipped.
        boolean is64bit = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] ss = Build.SUPPORTED_ABIS;
            for (String ns : ss) {
                if (ns.equals("arm64-v8a")) {
                    is64bit = true;
                    break;
                }
            }
        }
        int extraSize = is64bit ? 24 : 16;
        if (in.dataSize() - in.dataPosition() - extraSize > 0) {
            this.flagJ = (in.readByte() == 1);
        }

        if (ParcelUtils.hasExtraData(in)) {
            this.extras = in.readHashMap(HashMap.class.getClassLoader());
        }
    }

    public static final Creator<EmvTransData> CREATOR = new Creator<EmvTransData>() {
        public EmvTransData createFromParcel(Parcel source) {
            return new EmvTransData(source);
        }

        public EmvTransData[] newArray(int size) {
            return new EmvTransData[size];
        }
    };
}
