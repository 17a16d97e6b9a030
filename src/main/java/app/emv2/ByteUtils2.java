/*
 * Static helpers for byte-level encoding: integers read and written in either byte order, and
 * tag-length-value headers parsed and written on top of them. It also formats amount and version
 * strings and reaches Android system properties by reflection. Tags and lengths come back as
 * shorts, so values with the top bit set are negative.
 */
package app.emv2;

import java.lang.reflect.Method;

import app.log.Logger;

public class ByteUtils2 {

	public ByteUtils2() {
	}

	/**
	 * Reads two bytes big-endian, so 9F 02 gives 0x9F02 as a negative short.
	 */
	public static short readShort(byte[] array, int pos) {
		return (short) readUnsigned(array, pos, 2, false);
	}

	/**
	 * Needs at least three bytes from pos, otherwise it returns null. If the low nibble of the
	 * first byte is all ones, the tag spans two bytes. A length byte with its top bit set counts
	 * the length bytes that follow, and only a count of 2 reads two. Returns {tag, value offset,
	 * length}, so 9F 02 06 at 0 gives {0x9F02, 3, 6}.
	 */
	public static short[] parseTlvHeader(byte[] buf, int pos) {
		if (buf == null || pos < 0 || buf.length <= pos + 2)
			return null;
		short tag = 0;
		tag = (short) (buf[pos] & 0xff);

		if ((tag & (byte) 15) == 15) {
			tag = ByteUtils2.readShort(buf, pos);
			pos++;
		}
		pos++;
		int l = 1;
		if ((buf[pos] & 0x80) == 0x80) {
			l = buf[pos] & 0x7f;
			pos++;
		}
		short len = 0;
		if (l == 2) {
			len = ByteUtils2.readShort(buf, pos);
			pos++;
		} else
			len = (short) (buf[pos] & 0xff);
		pos++;
		short[] result = new short[3];
		result[0] = tag;
		result[1] = (short) pos;
		result[2] = len;
		return result;
	}

	/**
	 * A tag whose high byte ends in nibble F is written as two bytes, otherwise only its low byte.
	 * Lengths up to 127 take one byte, up to 255 take 81 plus a byte (200 becomes 81 C8), and
	 * larger ones take 82 plus two bytes. Returns the index just past the value.
	 */
	public static int writeTlv(short tag, byte[] value, int vpos, byte[] tlv,
			int tpos, int len) {
		//todo tag 4 bytes
		byte[] tagbuf = shortToBytes(tag);
		if ((tagbuf[0] & 0x0f) == 0x0f) { // 2bytes
			System.arraycopy(tagbuf, 0, tlv, tpos, 2);
			tpos++;
		} else
			tlv[tpos] = tagbuf[1];
		tpos++;
		if (len <= 127) {
			tlv[tpos] = (byte) (len & 0xff);
		} else if (len <= 255) {
			tlv[tpos] = (byte) 0x81;
			tpos++;
			tlv[tpos] = (byte) (len & 0xff);
		} else {
			tlv[tpos] = (byte) 0x82;
			tpos++;
			tlv[tpos++] = (byte) (len / 256);
			tlv[tpos] = (byte) (len % 256);
		}

		tpos++;
		System.arraycopy(value, vpos, tlv, tpos, len);
		tpos = tpos + len;
		return tpos;
	}

	public static byte[] shortToBytes(short value) {
		byte buf[] = new byte[2];
		writeUnsigned(value, buf, 0, 2, false);
		return buf;
	}

	/**
	 * Returns -1 on bad arguments and otherwise returns pos. Each pass stores the low byte and
	 * shifts right, so big-endian fills from the last index backward.
	 */
	public static int writeUnsigned(long value, byte[] array, int pos, int len,
			boolean isLittle) {
		long temp = value;
		if (array == null || pos < 0 || len < 1 || array.length < len + pos)
			return -1;
		int extent = pos + len;
		if (isLittle) {
			for (int i = pos; i < extent; i++) {
				array[i] = (byte) (temp & 0xff);
				temp >>= 8;
			}
		} else {
			for (int i = extent - 1; i >= pos; i--) {
				array[i] = (byte) (temp & 0xff);
				temp >>= 8;
			}
		}
		return pos;
	}

	/**
	 * Example: 01 02 reads as 0x0102 big-endian and as 0x0201 little-endian. With len above 8, the
	 * earliest bytes shift out of the long.
	 */
	public static long readUnsigned(byte[] array, int pos, int len,
			boolean isLittle) {
		long value = 0;
		if (array == null || pos < 0 || len < 1)
			throw new NullPointerException("invalid byte array ");
		if (array.length < len + pos)
			throw new IndexOutOfBoundsException("invalid len: " + array.length);
		int extent = len + pos;
		if (isLittle) {
			value = array[extent - 1] & 0xff;
			for (int i = extent - 2; i >= pos; i--) {
				value = (value << 8) | (array[i] & 0xff);
			}
		} else {
			value = array[pos] & 0xff;
			for (int i = pos + 1; i < extent; ++i) {
				value = (value << 8) | (array[i] & 0xff);
			}
		}
		return value;
	}

	public static String padLeftZeros(String s, int padLen) {
		return padString(s, padLen, '0', true);
	}

	/**
	 * Null counts as empty. A string that is too long is cut: left padding keeps the rightmost
	 * padLen characters and right padding keeps the leftmost. So padLeftZeros("123",5) gives
	 * "00123", and padLeftZeros("123456",4) gives "3456".
	 */
	public static String padString(String s, int padLen, char c,
			boolean leftPad) {
		String ss = "";

		if (s != null)
			ss = s;
		int length = ss.length();

		if (length >= padLen) {
			if (leftPad)
				return ss.substring(length - padLen, length);
			else
				return ss.substring(0, padLen);
		}
		StringBuffer sb = new StringBuffer();
		int n = padLen - ss.length();
		for (int i = 0; i < n; i++)
			sb.append(c);
		if (leftPad)
			sb.append(ss);
		else {
			sb.insert(0, ss);
		}
		return sb.toString();
	}

	// 去除尾部F
	public static String trimTrailingF(String oldStr) {
		// Only uppercase 'F' is removed, so "12FF" gives "12" and "FFF" gives "". Null gives "".
		if (null == oldStr || oldStr.length() < 0) {
			return "";
		}
		int i = oldStr.length();
		while (i > 0 && oldStr.charAt(i - 1) == 'F') {
			i--;
		}
		;

		if (i == oldStr.length()) {
			return oldStr;
		} else {
			return oldStr.substring(0, i);
		}
	}

	/**
	 * 设置系统属性
	 * 
	 * @param name
	 *            属性名
	 * @param value
	 *            属性值
	 */

	public static void setSystemProperty(String name, String value) {
		// Invokes a static system method on android.os.Tools with the shell-style command. Any
		// failure is swallowed.
		String cmd = "setprop " + name + " " + value;
		try {
			Class<?> tool = Class.forName("android.os.Tools");
			Method system = tool.getMethod("system", String.class);
			system.invoke(tool, cmd);
			
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Passes "unknown" as the platform default, so an unset property returns "unknown".
	 * defaultReturn is returned only when the reflective call fails.
	 */
	public static String getSystemProperty(String propName, String defaultReturn) {
		String temp = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			temp = (String) get.invoke(c, propName, "unknown");
		} catch (Exception e) {
			temp = defaultReturn;
		}

		return temp;
	}

	// 转换金额，没有小数点的转成带两位小数点
	public static String formatCents(String cents) {
		// Leading zeros are stripped, the rest is padded to three digits, and a dot goes before
		// the last two. So "0001234" gives "12.34", "5" gives "0.05" and "" gives "0.00".
		if (cents.indexOf(".") > 0) {
			return cents;
		}

		String formatedCent = "";

		// 去除起始连续的0
		int i = 0;
		for (; i < cents.length(); i++) {
			if (cents.charAt(i) != '0') {
				break;
			}
		}

		for (; i < cents.length(); i++) {
			formatedCent = formatedCent + String.valueOf(cents.charAt(i));
		}

		// 少于三位，前补0
		if (formatedCent.length() < 3) {
			formatedCent = "000" + formatedCent;
			formatedCent = formatedCent.substring(formatedCent.length() - 3);
		}

		// 加小数点
		formatedCent = formatedCent.substring(0, formatedCent.length() - 2)
				+ "." + formatedCent.substring(formatedCent.length() - 2);

		return formatedCent;
	}

	// 转换版本号，去除起始连续的0
	public static String stripVersionZeros(String version) {
		// Only the first dot is removed. Results under four characters keep their leading zeros,
		// so "0.1" gives "01". Longer ones lose them, so "01.20" gives "120".
		if (version == null || version.length() == 0) {
			return "0";
		}

		String formatedVersion = version;

		int dotPos = version.indexOf(".");
		if (dotPos > 0) {
			formatedVersion = version.substring(0, dotPos)
					+ version.substring(dotPos + 1);
		}

		if (formatedVersion.length() < 4) {
			return formatedVersion;
		}

		// 去除起始连续的0
		int i = 0;
		for (; i < formatedVersion.length(); i++) {
			if (formatedVersion.charAt(i) != '0') {
				break;
			}
		}

		return formatedVersion.substring(i);
	}

	/**
	 * Keeps the first space-separated token, drops its dots and keeps what follows the last 'V',
	 * or what follows the first character if there is no 'V'. "V3.5.8 build" gives 358, which is
	 * old. A non-numeric remainder throws NumberFormatException.
	 */
	public static boolean isSpVersionOld(String spversion) {
		if (spversion == null) {
			return false;
		}

		Logger.logError(ByteUtils2.class, "spversion = " + spversion);

		spversion = spversion.split(" ")[0];

		Logger.logError(ByteUtils2.class, "code1 = " + spversion);

		spversion = spversion.replace(".", "");
		Logger.logError(ByteUtils2.class, "code2 = " + spversion);

		int pos = 0;
		for (int i = 0; i < spversion.length(); i++) {
			if (spversion.charAt(i) == 'V') {
				pos = i;
			}
		}
		spversion = spversion.substring(pos + 1);

		Logger.logError(ByteUtils2.class, "code3 = " + spversion);

		if (Integer.parseInt(spversion) < 359) {
			Logger.logError(ByteUtils2.class, "spversion小于359");
			return true;
		} else {
			Logger.logError(ByteUtils2.class, "spversion大于等于359");
			return false;
		}
	}

	public static void logTransStart() {
		Logger.logError(ByteUtils2.class, "TransStart");
	}

	public static void logTransEnd() {
		Logger.logError(ByteUtils2.class, "TransEnd");
	}
}
