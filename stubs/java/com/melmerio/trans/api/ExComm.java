// Stand-in for the frame layer of the vendor's A90 SDK toward an external PIN pad
// (com.melmerio.trans.api.ExComm). A frame is STX, command, data length (2 bytes, low first),
// data, XOR of command..data, ETX. The bytes travel through the RS-232 operator the app installs.
package com.melmerio.trans.api;

import com.melmerio.trans.api.jni.C;

public class ExComm {
	public static final int STX = 0x02, ETX = 0x03;
	public static final int ERR_NO_PORT = -1, ERR_TIMEOUT = 1, ERR_FRAME = 2;
	private static IRs232Oper oper;

	public interface IRs232Oper {
		int portSends(byte[] buf, int len);

		int portRecvs(byte[] buf, int len);
	}

	public static void setRs232Oper(IRs232Oper o) {
		oper = o;
	}

	/** Frames the first dataLen bytes of buf in place and returns the frame length. */
	public static int MakeRs232SendPack(int cmd, byte[] buf, int dataLen) {
		System.arraycopy(buf, 0, buf, 4, dataLen);
		buf[0] = STX;
		buf[1] = (byte) cmd;
		buf[2] = (byte) dataLen;
		buf[3] = (byte) (dataLen >> 8);
		int lrc = 0;
		for (int i = 1; i < 4 + dataLen; i++) {
			lrc ^= buf[i];
		}
		buf[4 + dataLen] = (byte) lrc;
		buf[5 + dataLen] = ETX;
		return dataLen + 6;
	}

	/** 0 when the operator took the bytes. */
	public static int Rs232Write(byte[] buf, int len) {
		if (oper == null) {
			return ERR_NO_PORT;
		}
		return oper.portSends(buf, len) == 0 ? 0 : ERR_NO_PORT;
	}

	private static boolean read(byte[] buf, int off, int len, long end) {
		byte[] tmp = new byte[len];
		while (len > 0) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			int n = oper.portRecvs(tmp, len);
			if (n > 0) {
				System.arraycopy(tmp, 0, buf, off, n);
				off += n;
				len -= n;
			}
		}
		return true;
	}

	/**
	 * Reads frames until one with command cmd arrives (others are dropped), copies its data to
	 * out and its length, low byte first, to outLen. 0 on success.
	 */
	public static int Rs232Read(int cmd, byte[] out, byte[] outLen, int timeoutMs) {
		if (oper == null) {
			return ERR_NO_PORT;
		}
		long end = System.currentTimeMillis() + timeoutMs;
		byte[] head = new byte[4];
		while (true) {
			if (!read(head, 0, 1, end)) {
				return ERR_TIMEOUT;
			}
			if (head[0] != STX) {
				continue;
			}
			if (!read(head, 1, 3, end)) {
				return ERR_TIMEOUT;
			}
			int len = C.u8(head[2]) | C.u8(head[3]) << 8;
			byte[] rest = new byte[len + 2];
			if (!read(rest, 0, len + 2, end)) {
				return ERR_TIMEOUT;
			}
			int lrc = head[1] ^ head[2] ^ head[3];
			for (int i = 0; i < len; i++) {
				lrc ^= rest[i];
			}
			if ((byte) lrc != rest[len] || rest[len + 1] != ETX) {
				return ERR_FRAME;
			}
			if (C.u8(head[1]) == cmd) {
				System.arraycopy(rest, 0, out, 0, Math.min(len, out.length));
				C.int2lArry(outLen, len);
				return 0;
			}
		}
	}
}
