package com.melmerio.trans.api.jni;

/**
 * Conversions between numbers and the byte layouts the SDK exchanges. The "lArry" forms are
 * little-endian, like the C structures they mirror; U32ToU8Arr writes the high byte first.
 */
public class C {
	public static int u8(byte b) {
		return b & 0xFF;
	}

	public static void U32ToU8Arr(byte[] out, int value) {
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (value >>> (24 - 8 * i));
		}
	}

	public static void int2lArry(byte[] out, int value) {
		for (int i = 0; i < 4; i++) {
			out[i] = (byte) (value >>> (8 * i));
		}
	}

	public static int lArry2int(byte[] in) {
		return u8(in[0]) | u8(in[1]) << 8 | u8(in[2]) << 16 | u8(in[3]) << 24;
	}

	public static void short2lArry(byte[] out, short value) {
		out[0] = (byte) value;
		out[1] = (byte) (value >> 8);
	}

	public static short lArry2short(byte[] in) {
		return (short) (u8(in[0]) | u8(in[1]) << 8);
	}
}
