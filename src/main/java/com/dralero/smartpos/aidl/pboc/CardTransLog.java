/*
 * Holds one card transaction-log record and transfers it as a Parcelable. writeToParcel writes
 * seven strings, the int transType and the two-byte appTransCount, and the private Parcel
 * constructor reads them back in the same order when CREATOR invokes it. toString renders the same
 * fields for logging.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Parcel;
import android.os.Parcelable;

import pos.sdk.support.util.ByteUtils;

public class CardTransLog implements Parcelable

{
    private String transDate;
    private String transTime;
    private String amount;
    private String otherAmount;
    private String countryCode;
    private String moneyCode;
    private String merchantName;
    private int transType;
    /**
     * Must stay exactly two bytes on both sides, because the reader fills this preallocated array
     * and Parcel.readByteArray rejects a written array of another length.
     */
    private byte[] appTransCount = new byte[2];

    public CardTransLog()
    {

    }

    /**
     * Produces one label:value line per field; appTransCount is formatted through
     * ByteUtils.bytesToString rather than printed as an array reference.
     */
    public String toString()
    {
        String result = "";

        result += ("transDate:" + this.transDate + "\n");
        result += ("transTime:" + this.transTime + "\n");
        result += ("amount:" + this.amount + "\n");
        result += ("otherAmount:" + this.otherAmount + "\n");
        result += ("countryCode:" + this.countryCode + "\n");
        result += ("moneyCode:" + this.moneyCode + "\n");
        result += ("merchantName:" + this.merchantName + "\n");
        result += ("transType:" + this.transType + "\n");
        result += ("appTransCount:" + ByteUtils.bytesToString(this.appTransCount) + "\n");

        return result;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.transDate);
        dest.writeString(this.transTime);
        dest.writeString(this.amount);
        dest.writeString(this.otherAmount);
        dest.writeString(this.countryCode);
        dest.writeString(this.moneyCode);
        dest.writeString(this.merchantName);

        dest.writeInt(this.transType);
        dest.writeByteArray(this.appTransCount);
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Field order here must mirror writeToParcel exactly; since all seven are plain strings,
     * swapping two reads would silently exchange their values.
     */
    private CardTransLog(Parcel in)
    {
        super();

        this.transDate = in.readString();
        this.transTime = in.readString();
        this.amount = in.readString();
        this.otherAmount = in.readString();
        this.countryCode = in.readString();
        this.moneyCode = in.readString();
        this.merchantName = in.readString();
        this.transType = in.readInt();

        if (this.appTransCount == null) {
            this.appTransCount = new byte[2];
        }
        in.readByteArray(this.appTransCount);
    }

    public static final Creator<CardTransLog> CREATOR = new Creator<CardTransLog>()
    {
        public CardTransLog createFromParcel(Parcel source)
        {
            return new CardTransLog(source);
        }

        public CardTransLog[] newArray(int size)
        {
            return new CardTransLog[size];
        }
    };
}
