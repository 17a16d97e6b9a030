/*
 * Hex text helpers. Two formatters turn byte ranges into uppercase hex, and parseHex turns hex
 * text back into bytes through hexDigitValue. Two small scans test an array for a byte value or
 * overwrite it.
 */
package app.emv2;

public class HexUtils {

	public HexUtils() {
	}

	public static String toHexString(byte[] bArrary, int offset, int num) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		for (int k = 0; k < num; k++) {
			i = k + offset;
			sb.append(Integer.toHexString((bArrary[i] & 0xF0) >> 4));
			sb.append(Integer.toHexString(bArrary[i] & 0x0F));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Each byte becomes two digits and a space, so {0x0A, 0xFF} gives "0A FF " with the final
	 * space kept.
	 */
	public static String toHexSpaced(byte[] data, int datalen) {
		int[] buf = new int[datalen];

		String[] hexArray = new String[datalen];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < datalen; i++) {
			buf[i] = data[i] & 0xff;
			hexArray[i] = Integer.toHexString(buf[i]);

			while (hexArray[i].length() < 2) {
				hexArray[i] = "0" + hexArray[i];
			}
			sb.append(hexArray[i]);
			sb.append(" ");
		}
		return sb.toString().toUpperCase();
	}

	public static boolean containsByte(byte[] b, byte v) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == v) {
				return true;
			}
		}
		return false;
	}

	public static void fillBytes(byte[] b, byte fill, int fromIndex) {
		for (int i = 0; i < b.length; i++) {
			b[i] = fill;
		}
	}

	/**
	 * An odd len yields null, and characters past len are ignored. Each pair of characters forms
	 * one byte, so "1A" gives 26.
	 */
	public static byte[] parseHex(String hex, int len) {
		if (len % 2 > 0) {
			return null;
		}
		byte[] bytes = new byte[len / 2];
		for (int i = 0, j = 0; i < len; i += 2, j++) {
			bytes[j] = (byte) (hexDigitValue(hex.charAt(i)) * 16 + hexDigitValue(hex
					.charAt(i + 1)));
		}
		return bytes;
	}

	private static char hexDigitValue(char digit) {
		if (digit >= '0' && digit <= '9') {
			return (char) (digit - '0');
		} else if (digit >= 'A' && digit <= 'F') {
			return (char) (digit - 'A' + 10);
		} else if (digit >= 'a' && digit <= 'f') {
			return (char) (digit - 'a' + 10);
		}
		return (char) 0xffff;
	}

}
