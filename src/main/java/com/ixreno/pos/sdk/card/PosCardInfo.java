package com.ixreno.pos.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreno.pos.sdk.utils.HexUtils;

/**
 * Parcelable snapshot of a card's category, type, channel, serial number and attribute bytes.
 * Fields are public and start at zero or null.
 */
public class PosCardInfo
  implements Parcelable
{
  public int mCardChannel = 0;
  public int mCardType = 0;
  public int mCategory = 0;
  public byte[] mAttribute = null;
  public byte[] mSerialNum = null;
  
  public static final Parcelable.Creator<PosCardInfo> CREATOR = new Parcelable.Creator<PosCardInfo>() {
    public PosCardInfo createFromParcel(Parcel paramParcel) {
      PosCardInfo info = new PosCardInfo();
      info.mCategory = paramParcel.readInt();
      info.mCardType = paramParcel.readInt();
      info.mCardChannel = paramParcel.readInt();
      info.mSerialNum = paramParcel.createByteArray();
      info.mAttribute = paramParcel.createByteArray();
      return info;
    }
    
    public PosCardInfo[] newArray(int size) {
      return new PosCardInfo[size];
    }
  };
  
  public int describeContents() {
    return 0;
  }
  
  public String toString() {
    return "PosCardInfo:mCategory= " + this.mCategory + ", " + "mCardType= " + this.mCardType + ", " + "mCardChannel= " + this.mCardChannel + ", " + "mSerialNum= " + HexUtils.toHexString(this.mSerialNum) + ", " + "mAttribute= " + HexUtils.toHexString(this.mAttribute);
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    // Fields are written in this fixed order, and a reader must consume them in the same order.
    paramParcel.writeInt(this.mCategory);
    paramParcel.writeInt(this.mCardType);
    paramParcel.writeInt(this.mCardChannel);
    paramParcel.writeByteArray(this.mSerialNum);
    paramParcel.writeByteArray(this.mAttribute);
  }
}
