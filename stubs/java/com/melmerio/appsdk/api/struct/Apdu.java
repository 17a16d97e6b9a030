// Stand-in for the vendor's A90 SDK APDU structure: the request and, filled in by the
// contactless handler, the response.
package com.melmerio.appsdk.api.struct;

public class Apdu {
	public byte[] Command = new byte[4];
	public short Lc;
	public byte[] DataIn = new byte[512];
	public short Le;
	public byte EnableCancel;
	public byte readCardDataOk;
	public short lenOut;
	public byte[] dataOut = new byte[512];
	public byte sWA;
	public byte sWB;
}
