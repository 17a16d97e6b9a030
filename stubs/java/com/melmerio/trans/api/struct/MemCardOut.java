// Stand-in for the vendor's A90 SDK memory-card output structure.
package com.melmerio.trans.api.struct;

public class MemCardOut {
	public byte[] OutBufHex = new byte[1024];
	public int OutLen;

	public byte[] getOutBufHex() {
		return OutBufHex;
	}

	public void setOutBufHex(byte[] outBufHex) {
		OutBufHex = outBufHex;
	}

	public void setOutLen(int outLen) {
		OutLen = outLen;
	}
}
