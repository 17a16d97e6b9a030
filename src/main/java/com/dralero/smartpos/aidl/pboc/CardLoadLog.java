/*
 * Holds one card load-log record and moves it between processes as a Parcelable. writeToParcel
 * writes the six strings, then appTransCount, termCountryCode, merchantName and flag, and the
 * private Parcel constructor reads them back in that order; CREATOR calls that constructor.
 * Reading stops after appTransCount when ParcelUtils reports no extra data. This lets a shorter
 * parcel without the trailing fields still decode, with those fields left at their initial values.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Parcel;
import android.os.Parcelable;

import pos.sdk.support.util.ByteUtils;
import pos.sdk.support.util.ParcelUtils;

public class CardLoadLog implements Parcelable

{
    private String putData1;
    private String putData2;
    private String beforePutData;
    private String afterPutData;
    private String transDate;
    private String transTime;
    private byte flag;
    /**
     * These array sizes are part of the wire format. The Parcel constructor reads into these
     * preallocated arrays, and Parcel.readByteArray throws when the written array has another
     * length, so senders must keep 2, 2 and 20 bytes.
     */
    private byte[] appTransCount = new byte[2];
    private byte[] termCountryCode = new byte[2];
    private byte[] merchantName = new byte[20];

    public CardLoadLog()
    {

    }

    /**
     * Builds a multi-line dump with one label:value line per field, rendering the byte arrays
     * through ByteUtils.bytesToString; flag is not included.
     */
    public String toString()
    {
        String result = "";

        result += ("putdata p1:" + this.putData1 + "\n");
        result += ("putdata p2:" + this.putData2 + "\n");
        result += ("before putdata:" + this.beforePutData + "\n");
        result += ("after putdata:" + this.afterPutData + "\n");
        result += ("transDate:" + this.transDate + "\n");
        result += ("transTime:" + this.transTime + "\n");

        result += ("appTransCount:" + ByteUtils.bytesToString(this.appTransCount) + "\n");
        result += ("termCountryCode:" + ByteUtils.bytesToString(this.termCountryCode) + "\n");
        result += ("merchantName" + ByteUtils.bytesToString(this.merchantName) + "\n");

        return result;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.putData1);
        dest.writeString(this.putData2);
        dest.writeString(this.beforePutData);
        dest.writeString(this.afterPutData);
        dest.writeString(this.transDate);
        dest.writeString(this.transTime);

        dest.writeByteArray(this.appTransCount);
        dest.writeByteArray(this.termCountryCode);
        dest.writeByteArray(this.merchantName);
        // flag goes last so that it falls inside the optional trailing block, which the reader
        // reads only when hasExtraData is true.
        dest.writeByte(this.flag);
    }

    public int describeContents()
    {
        return 0;
    }

    private CardLoadLog(Parcel in)
    {
        super();

        this.putData1 = in.readString();
        this.putData2 = in.readString();
        this.beforePutData = in.readString();
        this.afterPutData = in.readString();
        this.transDate = in.readString();
        this.transTime = in.readString();

        if (this.appTransCount == null) {
            this.appTransCount = new byte[2];
        }
        in.readByteArray(this.appTransCount);

        // The trailing block is read only when extra data remains; otherwise termCountryCode and
        // merchantName stay as zero-filled arrays and flag stays 0.
        if (ParcelUtils.hasExtraData(in)) {

            if (this.termCountryCode == null) {
                this.termCountryCode = new byte[2];
            }
            in.readByteArray(this.termCountryCode);

            if (this.merchantName == null) {
                this.merchantName = new byte[20];
            }
            in.readByteArray(this.merchantName);

            this.flag = in.readByte();
        }
    }

    public static final Creator<CardLoadLog> CREATOR = new Creator<CardLoadLog>()
    {
        public CardLoadLog createFromParcel(Parcel source)
        {
            return new CardLoadLog(source);
        }

        public CardLoadLog[] newArray(int size)
        {
            return new CardLoadLog[size];
        }
    };
}
