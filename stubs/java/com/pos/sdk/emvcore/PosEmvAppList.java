package com.pos.sdk.emvcore;

/** Stand-in for the vendor EMV kernel's terminal application (AID) parameters. */
public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte[] Version = new byte[2];
    public byte SelFlag;
    public int FloorLimit;
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    public byte[] dDOL = new byte[256];
    public int Threshold;
    public byte MaxTargetPer, TargetPer, OnlinePinSpt;
    public int IfContactlessOfflineTransMoneyLimitExist, IfContactlessTransMoneyLimitExist, IfTermDoCvmMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit, ContactlessTransMoneyLimit, TermDoCvmMoneyLimit;
    public byte ucECTSIFlg, ucECTSIVal, ucECTTLFlg;
    public int ulECTTLVal;
    public byte RandTransSel, VelocityCheck, FloorLimitCheck;
    public int TermLeastTransLimit;
}
