package com.pos.sdk.card;

/** Stand-in for the vendor terminal SDK's card information holder. */
public class PosCardInfo {
    public int mCategory;
    public int mCardType;
    public int mCardChannel;
    public byte[] mSerialNum;
    public byte[] mAttribute;
}
