/*
 * Converts between raw bytes and hexadecimal text, two digits per byte. hexToBytes and
 * bytesToHexChars size a buffer from the digit count and hand off to the Into variants, which
 * write at offsets the caller gives. The left-zero flag decides whether an odd digit count is
 * padded at the front or at the back.
 */
package app.emv2;

public class BcdCodec {
	private static final String hexChars = "0123456789abcdef";

	public BcdCodec() {
	}

	// 将16进制数组转化成16进制语句形式
	public static String bytesToHexString(byte[] data, int len) {
		if (data == null)
			return null;
		// 每个byte对应两个16进制位，这里构造指定容量的字符串对象
		StringBuilder sb = new StringBuilder(len * 2);
		// Only the first len bytes are read. The mask after the shift drops sign extension, so
		// 0xFF yields "FF".
		for (int i = 0; i < len; ++i) {
			// data[i]高四位
			int k = data[i] >> 4 & 0x0f;
			sb.append(hexChars.charAt(k));
			// data[i]低四位
			k = data[i] & 0x0f;
			sb.append(hexChars.charAt(k));
		}
		// 转化成大写
		return sb.toString().toUpperCase();
	}

	public static void hexToBytesInto(byte[] hexBytes, int hexPos,
			int lengthOfHexString, byte[] buf, int pos, boolean fillLeftWith0) {
		// 0x55 means no high nibble is pending. With an odd count and left padding, a zero high
		// nibble is already pending, so "123" packs as 01 23. Otherwise it packs as 12 30, because
		// the last digit is shifted into a high half below.
		int v = 0x55;
		// 如果需要在左侧填0并且16进制字符数组长度是奇数，先添0
		if ((lengthOfHexString & 0x1) == 1 && fillLeftWith0)
			v = 0x0;
		for (int i = 0; i < lengthOfHexString; ++i) {
			byte b = 0x55;
			if (hexBytes[hexPos] >= 'a') {
				// 十六进制中的小写字母转数值时减去'a'再加10
				b = (byte) (hexBytes[hexPos] - 'a' + 10);
			} else if (hexBytes[hexPos] >= 'A') {
				// 十六进制中的大写字母转数值时减去'A'再加10
				b = (byte) (hexBytes[hexPos] - 'A' + 10);
			} else if (hexBytes[hexPos] >= '0') {
				// 十六进制中的阿拉伯数字转数值时减去'0'即可
				b = (byte) (hexBytes[hexPos] - '0');
			} else {
				b = 0;
			}

			if (v == 0x55)
				v = b;
			else {
				v <<= 4;
				v |= b;
				buf[pos++] = (byte) v;
				v = 0x55;
			}
			hexPos++;
		}

		if (v != 0x55) {
			v <<= 4;
			v &= 0xF0;
			buf[pos++] = (byte) v;
		}

	}

	static public byte[] hexToBytes(byte[] hexBytes, int start, int len,
			boolean left0) {
		byte[] buf = new byte[(len + 1) / 2];
		hexToBytesInto(hexBytes, start, len, buf, 0, left0);
		return buf;
	}

	public static void bytesToHexInto(byte[] bits, int bPos, byte[] hexBytes,
			int hexPos, int seglen, boolean left0) {
		int start = 0;
		// 奇数长度且左补0时，跳过首个高四位
		if ((seglen & 0x1) == 1 && left0) {
			seglen++;
			start = 1;
		}
		// Odd i reads the low nibble and moves to the next byte. With left0 and an odd seglen,
		// starting at 1 skips the first high nibble, so bytes 01 23 give "123".
		for (int i = start; i < seglen; ++i, hexPos++) {
			byte b = 0;
			if ((i & 0x1) == 1)
				b = (byte) (bits[bPos++] & 0x000F);
			else
				b = (byte) ((bits[bPos] >> 4) & 0x000F);
			hexBytes[hexPos] = b;
			hexBytes[hexPos] += (hexBytes[hexPos] > 9) ? 'A' - 10 : '0';
		}
	}

	static public byte[] bytesToHexChars(byte[] bits, int bPos, int seglen,
			boolean left0) {
		byte[] hexBytes = new byte[seglen];
		bytesToHexInto(bits, bPos, hexBytes, 0, seglen, left0);
		return hexBytes;
	}

}
