package com.melmerio.utils;

/** The TmsHead file: a count, 100 file records and a CRC, 2808 bytes once serialized. */
class TMSHEAD {
	int BinfileNum;
	int CrcFlag;
	BinFileStr[] BinFile = new BinFileStr[100];

	static class BinFileStr {
		byte[] BinFileName = new byte[20];
		int BinFileLen;
		int BinFileType;
	}

	TMSHEAD() {
		for (int i = 0; i < BinFile.length; i++) {
			BinFile[i] = new BinFileStr();
		}
	}
}
