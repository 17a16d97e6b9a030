/*
 * Static helpers that left-pad numeric strings with zeros, convert between byte arrays and
 * lowercase hex strings, and read a little-endian int or an unsigned byte value. None keeps state.
 */
package com.lantafen.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsCard {

	/**
	 * @param str
	 *            需要转换的数值
	 * @param strLength
	 *            长度 <br>将小于该长度的数值前补零
	 * @return 补零后的字符串
	 */
	public static String addZeroForNum(String str, int strLength) {
		// Adds one leading zero per loop pass until the length reaches strLength. For example "42"
		// with 5 becomes "00042". A string already at or above the length is returned unchanged
		// and never truncated. A null str throws NullPointerException.
		int strLen = str.length();
		if (strLen < strLength) {
			while (strLen < strLength) {
				StringBuffer sb = new StringBuffer();
				sb.append("0").append(str);
				str = sb.toString();
				strLen = str.length();
			}
		}
		return str;
	}

	/**
	 * 将byte数组转化为十六进制字符串（每字节两位小写）
	 * 
	 * @param array
	 *            要转换的数组
	 * @return 十六进制字符串
	 */
	public static String byteToHexStringWOT(byte[] array) {
		String s = "";
		for (int i = 0; i < array.length; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending, so (byte)0xFF gives "ff"
			// and not "ffffffff". Single-digit results get a leading zero, so {0x0A, 0xFF} gives
			// "0aff".
			String hex = Integer.toHexString(array[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			s += hex;
		}
		return s;
	}

	// 从offset处按小端序读取4个字节组成int
	public static int bytesToInt(byte[] temp, int offset) {
		int n0, n1, n2, n3;
		// The byte at offset is the least significant. For example {0x01, 0x02, 0x00, 0x00} gives
		// 0x0201 = 513. The array must hold at least offset+4 bytes or
		// ArrayIndexOutOfBoundsException is thrown.
		n0 = (temp[offset + 0] & 0xff);
		n1 = (temp[offset + 1] & 0xff) << 8;
		n2 = (temp[offset + 2] & 0xff) << 16;
		n3 = (temp[offset + 3] & 0xff) << 24;
		return n0 | n1 | n2 | n3;
	}

	/**
	 * 检查字符串格式，当前无论是否匹配都返回true
	 * 
	 * @param hexString
	 * @return
	 */
	private static boolean checkHexString(String hexString) {
		Pattern p = Pattern.compile("^([0-9|a-z|A-Z]*)$");
		Matcher m = p.matcher(hexString);
		if (m.matches()) {
			return true;
		}
		return true;
	}

	/**
	 * 将十六进制字符串按每两位转换为byte数组
	 * 
	 * @param hexString
	 * @return
	 */
	public static byte[] hexString2HexBytes(String hexString) {
		if (checkHexString(hexString)) {
			// Integer division drops a trailing odd character, so "abc" yields one byte 0xab. A
			// pair that is not valid hex throws NumberFormatException, and "ff" parses to 255,
			// which the cast stores as -1.
			byte[] bytes = new byte[hexString.length() / 2];
			for (int n = 0; n < hexString.length() / 2; n++) {
				bytes[n] = (byte) Integer.parseInt(hexString.substring(n * 2, (n + 1) * 2), 16);
			}
			return bytes;
		} else {
			return null;
		}
	}

	/**
	 * 将字节转为无符号int
	 * 
	 * @param b
	 * @return
	 *
	 */
	public static int Byte2Int(byte b) {
		int intVal = b;
		// Adding 256 maps negative bytes back to 128..255. For example -1 becomes 255 and -128
		// becomes 128, while 0..127 pass through.
		if (intVal < 0) {
			intVal = intVal + 256;
		}
		return intVal;
	}

}
