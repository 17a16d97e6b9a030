// Stand-in for the vendor's A90 SDK APDU response structure.
package com.melmerio.trans.api.struct;

public class ApduResp {
	public byte readCardDataOk;
	public short lenOut;
	public byte[] dataOut = new byte[512];
	public byte sWA;
	public byte sWB;
}
