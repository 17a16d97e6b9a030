// Stand-in for the vendor's A90 SDK firmware download to a V10P PIN pad: the file, read through
// the app's assets reader, goes out in ExComm frames of command 0x30 (a 4-byte offset, low byte
// first, then up to 512 bytes); each frame must be answered by a frame of the same command.
// 0 on success.
package com.melmerio.utils;

import com.melmerio.trans.api.ExComm;
import com.melmerio.trans.api.jni.C;

class V10PUpdate {
	static final int CMD = 0x30, CHUNK = 512;

	static int PinPadUpdate(String fileName) {
		int size = UpdateFileReader.getFileSize(fileName);
		if (size <= 0) {
			return 2;
		}
		for (int off = 0; off < size; off += CHUNK) {
			int n = Math.min(CHUNK, size - off);
			byte[] frame = new byte[CHUNK + 16];
			C.int2lArry(frame, off);
			if (UpdateFileReader.readFile(fileName, frame, 4, off, n) != n) {
				return 3;
			}
			int len = ExComm.MakeRs232SendPack(CMD, frame, 4 + n);
			if (ExComm.Rs232Write(frame, len) != 0 || ExComm.Rs232Read(CMD, new byte[CHUNK + 16], new byte[4], 3000) != 0) {
				return 0xFF;
			}
			PPUpdate.updateSerialPortAndShowOper.downloadProgressCallback("Progress", off + n, size);
		}
		return 0;
	}
}
