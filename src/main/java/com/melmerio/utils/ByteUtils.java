package com.melmerio.utils;

/**
 * C-style helpers over byte arrays. The str* methods treat a byte array as a NUL-terminated
 * string: they stop at the first 0 byte or at the end of the array, whichever comes first.
 */
public class ByteUtils {

	public static void memset(byte[] dst, int value, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = (byte) value;
		}
	}

	public static void memcpy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int len) {
		System.arraycopy(src, srcOffset, dst, dstOffset, len);
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void memcpy(byte[] dst, String src, int len) {
		System.arraycopy(src.getBytes(), 0, dst, 0, len);
	}

	/** Compares len bytes as unsigned values: below 0, 0 or above 0, like C's memcmp. */
	public static int memcmp(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
		for (int i = 0; i < len; i++) {
			int d = (a[aOffset + i] & 0xFF) - (b[bOffset + i] & 0xFF);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	public static int memcmp(byte[] a, byte[] b, int len) {
		return memcmp(a, 0, b, 0, len);
	}

	public static int strlen(byte[] s) {
		int n = 0;
		while (n < s.length && s[n] != 0) {
			n++;
		}
		return n;
	}

	public static int strcmp(byte[] a, byte[] b) {
		int la = strlen(a), lb = strlen(b);
		int d = memcmp(a, b, Math.min(la, lb));
		return d != 0 ? d : la - lb;
	}

	public static int strcmp(byte[] a, String b) {
		return strcmp(a, b.getBytes());
	}

	/** Copies src up to its NUL and terminates dst when there is room for the NUL. */
	public static void strcpy(byte[] dst, byte[] src) {
		int n = Math.min(strlen(src), dst.length);
		System.arraycopy(src, 0, dst, 0, n);
		if (n < dst.length) {
			dst[n] = 0;
		}
	}

	/** Returns the tail of s that starts at the first c, or null when s holds no c before its NUL. */
	public static byte[] strchr(byte[] s, char c) {
		int n = strlen(s);
		for (int i = 0; i < n; i++) {
			if (s[i] == (byte) c) {
				return subBytes(s, i, n - i);
			}
		}
		return null;
	}

	public static byte[] subBytes(byte[] src, int offset, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, offset, out, 0, len);
		return out;
	}
}
