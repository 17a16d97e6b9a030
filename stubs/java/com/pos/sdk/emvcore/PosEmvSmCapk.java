package com.pos.sdk.emvcore;

/** Stand-in for the vendor EMV kernel's SM2 CA public key record. */
public class PosEmvSmCapk {
    public byte[] RID = new byte[5];
    public byte KeyID, HashInd, ArithInd;
    public int ExponentLen;
    public byte[] Exponent = new byte[3];
    public byte[] ExpDate = new byte[3];
    public byte[] Px = new byte[32];
    public byte[] Py = new byte[32];
    public byte[] checkSum = new byte[20];
}
