/*
 * Packs a fixed-layout parameter set of byte buffers and single-byte flags into a Parcel and reads
 * it back. writeToParcel and the private Parcel constructor walk the fields in the same order. The
 * short lengthValue travels as a two-byte array converted by ByteUtils, and CREATOR rebuilds
 * instances through the constructor.
 */
package com.dralero.smartpos.aidl.pboc;

import android.os.Parcel;
import android.os.Parcelable;

import pos.sdk.support.util.ByteUtils;

public class DRLParam implements Parcelable
{
    /**
     * The buffer sizes (16, and 6 for each of the four smaller buffers) are part of the wire
     * format. The reader fills these preallocated arrays, and Parcel.readByteArray throws when a
     * written array has another length.
     */
    private byte[] buffer16 = new byte[16];
    private byte flagB;
    private byte flagC;
    private byte flagD;
    private byte flagE;
    private byte flagF;
    private byte[] buffer6A = new byte[6];
    private byte flagH;
    private byte[] buffer6B = new byte[6];
    private byte flagJ;
    private byte[] buffer6C = new byte[6];
    private byte[] buffer6D = new byte[6];
    private short lengthValue;

    public DRLParam()
    {

    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByteArray(this.buffer16);

        dest.writeByte(this.flagB);
        dest.writeByte(this.flagC);
        dest.writeByte(this.flagD);
        dest.writeByte(this.flagE);
        dest.writeByte(this.flagF);

        dest.writeByteArray(this.buffer6A);

        dest.writeByte(this.flagH);

        dest.writeByteArray(this.buffer6B);

        dest.writeByte(this.flagJ);

        dest.writeByteArray(this.buffer6C);
        dest.writeByteArray(this.buffer6D);

        // lengthValue is sent as a byte array rather than through writeInt, so the reader must
        // decode exactly two bytes; ByteUtils.shortToBytes has to return two bytes for that read
        // to succeed.
        byte[] lengthBt = ByteUtils.shortToBytes(this.lengthValue);
        dest.writeByteArray(lengthBt);
    }

    public int describeContents()
    {
        return 0;
    }

    private DRLParam(Parcel in)
    {
        super();

        in.readByteArray(this.buffer16);

        this.flagB = in.readByte();
        this.flagC = in.readByte();
        this.flagD = in.readByte();
        this.flagE = in.readByte();
        this.flagF = in.readByte();

        in.readByteArray(this.buffer6A);

        this.flagH = in.readByte();

        in.readByteArray(this.buffer6B);

        this.flagJ = in.readByte();

        in.readByteArray(this.buffer6C);
        in.readByteArray(this.buffer6D);

        byte[] lengthByte = new byte[2];
        in.readByteArray(lengthByte);
        this.lengthValue = ByteUtils.bytesToShort(lengthByte);
    }

    public static final Creator<DRLParam> CREATOR = new Creator<DRLParam>()
    {
        public DRLParam createFromParcel(Parcel source)
        {
            return new DRLParam(source);
        }

        public DRLParam[] newArray(int size)
        {
            return new DRLParam[size];
        }
    };

}
