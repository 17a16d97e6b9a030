// Stand-in for the vendor's A90 SDK memory-card slot structure.
package com.melmerio.trans.api.struct;

public class MemCardInfo {
	public int CardNo;

	public int getCardNo() {
		return CardNo;
	}
}
