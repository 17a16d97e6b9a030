/*
 * Holds the same five fields as PosCardInfo with the same Parcel layout: three ints for category,
 * type and channel, then the serial number and attribute bytes. IccCardReader.getCardReaderInfo
 * fills mAttribute with the ATR. CREATOR reads the values into locals and passes them to the full
 * constructor, so that constructor's argument order must match the write order.
 */
package com.ixreno.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreno.pos.sdk.utils.HexUtils;

public class PosCardReaderInfo
  implements Parcelable
{
  public int mCardChannel = 0;
  public int mCardType = 0;
  public int mCategory = 0;
  public byte[] mAttribute = null;
  public byte[] mSerialNum = null;
  
  /**
   * Leaves every field at 0 or null; getCardReaderInfo uses this constructor and then sets only
   * mAttribute.
   */
  public PosCardReaderInfo() {}
  
  public static final Parcelable.Creator<PosCardReaderInfo> CREATOR = new Parcelable.Creator<PosCardReaderInfo>() {
    public PosCardReaderInfo createFromParcel(Parcel in) {
      int category = in.readInt();
      int cardType = in.readInt();
      int cardChannel = in.readInt();
      byte[] serialNum = in.createByteArray();
      byte[] attribute = in.createByteArray();
      return new PosCardReaderInfo(category, cardType, cardChannel, serialNum, attribute);
    }
    
    public PosCardReaderInfo[] newArray(int size) {
      return new PosCardReaderInfo[size];
    }
  };
  
  /**
   * Stores both arrays as given, without copying them.
   */
  public PosCardReaderInfo(int category, int cardType, int cardChannel, byte[] serialNum, byte[] attribute) {
    this.mCategory = category;
    this.mCardType = cardType;
    this.mCardChannel = cardChannel;
    this.mSerialNum = serialNum;
    this.mAttribute = attribute;
  }
  
  public int describeContents() {
    return 0;
  }
  
  public String toString() {
    return "PosCardReaderInfo:mCategory= " + this.mCategory + ", " + "mCardType= " + this.mCardType + ", " + "mCardChannel= " + this.mCardChannel + ", " + "mSerialNum= " + HexUtils.toHexString(this.mSerialNum) + ", " + "mAttribute= " + HexUtils.toHexString(this.mAttribute);
  }
  
  /**
   * The order here must match the reads in CREATOR.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.mCategory);
    dest.writeInt(this.mCardType);
    dest.writeInt(this.mCardChannel);
    dest.writeByteArray(this.mSerialNum);
    dest.writeByteArray(this.mAttribute);
  }
}
