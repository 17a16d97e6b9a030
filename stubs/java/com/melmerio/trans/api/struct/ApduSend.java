// Stand-in for the vendor's A90 SDK APDU request structure.
package com.melmerio.trans.api.struct;

public class ApduSend {
	public byte[] Command = new byte[4];
	public short Lc;
	public byte[] DataIn = new byte[512];
	public short Le;
	public byte EnableCancel;
}
