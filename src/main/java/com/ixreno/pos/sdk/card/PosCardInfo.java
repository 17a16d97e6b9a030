/*
 * Carries one card's category, type, channel, serial number and attribute bytes, and moves them
 * across an Android Parcel. writeToParcel and CREATOR must keep the same order, three ints and
 * then the two byte arrays; changing either one alone shifts every later field. toString shows
 * both byte arrays as hex.
 */
package com.ixreno.pos.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreno.pos.sdk.utils.HexUtils;

public class PosCardInfo
  implements Parcelable
{
  /**
   * The fields are public and mutable; they stay at 0 and null until a caller sets them or CREATOR
   * reads them from a Parcel.
   */
  public int mCardChannel = 0;
  public int mCardType = 0;
  public int mCategory = 0;
  public byte[] mAttribute = null;
  public byte[] mSerialNum = null;
  
  public static final Parcelable.Creator<PosCardInfo> CREATOR = new Parcelable.Creator<PosCardInfo>() {
    // Builds the object with the no-argument constructor, then sets each field in the order
    // writeToParcel wrote it.
    public PosCardInfo createFromParcel(Parcel in) {
      PosCardInfo info = new PosCardInfo();
      info.mCategory = in.readInt();
      info.mCardType = in.readInt();
      info.mCardChannel = in.readInt();
      info.mSerialNum = in.createByteArray();
      info.mAttribute = in.createByteArray();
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
  
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.mCategory);
    dest.writeInt(this.mCardType);
    dest.writeInt(this.mCardChannel);
    dest.writeByteArray(this.mSerialNum);
    dest.writeByteArray(this.mAttribute);
  }
}
