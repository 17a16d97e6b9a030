package com.pos.sdk.cardreader;

/** Stand-in for the vendor SDK's card reader information holder. */
public class PosCardReaderInfo {
    public int mCategory;
    public int mCardType;
    public int mCardChannel;
    public byte[] mSerialNum;
    public byte[] mAttribute;
}
