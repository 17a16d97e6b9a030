// Stand-in for the vendor's A90 SDK memory-card password structure: 0 checks OldPwd, 1 also
// changes it to NewPwd.
package com.melmerio.trans.api.struct;

public class MemCardPwd {
	public int CheckOrModify;
	public byte[] NewPwd;
	public byte[] OldPwd;

	public int getCheckOrModify() {
		return CheckOrModify;
	}

	public byte[] getNewPwd() {
		return NewPwd;
	}

	public byte[] getOldPwd() {
		return OldPwd;
	}
}
