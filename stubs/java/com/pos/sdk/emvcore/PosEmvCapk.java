package com.pos.sdk.emvcore;

/** Stand-in for the vendor EMV kernel's CA public key record. */
public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID, HashInd, ArithInd;
    public int ModulLen;
    public byte[] Modul = new byte[248];
    public int ExponentLen;
    public byte[] Exponent = new byte[3];
    public byte[] ExpDate = new byte[3];
    public byte[] CheckSum = new byte[20];
}
