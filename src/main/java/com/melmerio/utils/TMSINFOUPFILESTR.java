package com.melmerio.utils;

/** One entry of the TmsUpdateTable file: a 20-byte file name and its update flag. */
class TMSINFOUPFILESTR {
	byte[] FileName = new byte[20];
	int IsUpdateDoen;
}
