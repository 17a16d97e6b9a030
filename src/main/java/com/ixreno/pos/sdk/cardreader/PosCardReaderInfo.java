package com.ixreno.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreno.pos.sdk.utils.HexUtils;

/**
 * Same layout as PosCardInfo. IccCardReader fills only mAttribute, with the ATR.
 */
public class PosCardReaderInfo
  implements Parcelable
{
  public int mCardChannel = 0;
  public int mCardType = 0;
  public int mCategory = 0;
  public byte[] mAttribute = null;
  public byte[] mSerialNum = null;
  
  public PosCardReaderInfo() {}
  
  public static final Parcelable.Creator<PosCardReaderInfo> CREATOR = new Parcelable.Creator<PosCardReaderInfo>() {
    public PosCardReaderInfo createFromParcel(Parcel paramParcel) {
      int category = paramParcel.readInt();
      int cardType = paramParcel.readInt();
      int cardChannel = paramParcel.readInt();
      byte[] serialNum = paramParcel.createByteArray();
      byte[] attribute = paramParcel.createByteArray();
      return new PosCardReaderInfo(category, cardType, cardChannel, serialNum, attribute);
    }
    
    public PosCardReaderInfo[] newArray(int paramInt) {
      return new PosCardReaderInfo[paramInt];
    }
  };
  
  /**
   * Arguments are category, type, channel, serial number, then attribute. Arrays are kept by
   * reference, not copied.
   */
  public PosCardReaderInfo(int paramInt1, int paramInt2, int paramInt3, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2) {
    this.mCategory = paramInt1;
    this.mCardType = paramInt2;
    this.mCardChannel = paramInt3;
    this.mSerialNum = paramArrayOfByte1;
    this.mAttribute = paramArrayOfByte2;
  }
  
  public int describeContents() {
    return 0;
  }
  
  public String toString() {
    return "PosCardReaderInfo:mCategory= " + this.mCategory + ", " + "mCardType= " + this.mCardType + ", " + "mCardChannel= " + this.mCardChannel + ", " + "mSerialNum= " + HexUtils.toHexString(this.mSerialNum) + ", " + "mAttribute= " + HexUtils.toHexString(this.mAttribute);
  }
  
  public void writeToParcel(Parcel paramParcel, int paramInt) {
    // Same field order as PosCardInfo; either array may be null.
    paramParcel.writeInt(this.mCategory);
    paramParcel.writeInt(this.mCardType);
    paramParcel.writeInt(this.mCardChannel);
    paramParcel.writeByteArray(this.mSerialNum);
    paramParcel.writeByteArray(this.mAttribute);
  }
}
