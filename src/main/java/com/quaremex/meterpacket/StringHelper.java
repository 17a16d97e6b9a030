/*
 * Static string helpers for conversions between hex, binary and ASCII text, a decoder for a
 * four-byte packed number, HTML stripping, padding, amounts in Chinese capital digits, dates and
 * random strings. Several of them build on copy, left, rightStr and HexToBin_Str, so the
 * empty-input rules of those helpers carry through to their callers. No method keeps any state.
 */
package com.quaremex.meterpacket;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

public class StringHelper {

	/**
	 * 将ASCII码转16进制字符串
	 * 
	 * @param strPart
	 * @return
	 */
	public static String AsciiToHexStr(String strPart) {
		char Char[] = strPart.toCharArray();
		Integer i = 0;
		Integer Num;
		String SS = "";
		for (i = 0; i < strPart.length(); i++) {
			// Only the last two hex digits of each char are kept, so "A" gives "41", and a char
			// above 0xFF loses its high digits.
			Num = Integer.valueOf(Char[i]);
			SS = SS
					+ rightStr("00" + Integer.toHexString(Num.intValue()), 2);
		}

		return SS;
	}

	/**
	 * 将二进制转16进制
	 */
	public static String BinToHexTo_Str(String str) {

		// The length must be a multiple of 8. Each group of 4 bits becomes one lowercase hex
		// digit, so "00011010" gives "1a".
		if (str == null || str.equals("") || (str.length() % 8 != 0)) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		int len = str.length();
		String s1;
		for (int i = 0; i < len; i = i + 4) {
			int j = 0;
			for (int k = 0; k < 4; k++) {
				s1 = str.substring(i + k, i + k + 1);
				j += Integer.parseInt(s1) << (4 - k - 1);
			}
			buf.append(Integer.toHexString(j));
		}
		return buf.toString();
	}

	/**
	 * 将四字节浮点数十六进制转为十进制
	 * 
	 * @return
	 */
	public static String Float_HexToInt(String HexStr) {
		String Str;
		Integer i;
		long Result = 0;
		Double Rr, Ss;
		boolean ZF;
		String S;
		String HexStr1, HexStr2, HexStr3, HexStr4, BinStr;
		// 将十六进制4位分解---------------begin------------------
		HexStr1 = copy(HexStr, 0, 2);
		HexStr2 = copy(HexStr, 2, 2);
		HexStr3 = copy(HexStr, 4, 2);
		HexStr4 = copy(HexStr, 6, 2);
		// 将十六进制4位分解---------------end-----------------

		BinStr = HexToBin_Str(HexStr2);

		// 第二个字节的最高位为符号位
		if ("1".equals(copy(BinStr, 0, 1))) {
			ZF = true;
		} else {
			ZF = false;
		}

		// 去掉符号位，余下的位组成尾数
		BinStr = rightStr(BinStr, 7);
		Str = HexToBin_Str(HexStr3);
		BinStr = BinStr + Str;
		Str = HexToBin_Str(HexStr4);
		S = BinStr + Str;

		// 第一个字节为整数部分的位数
		Integer Exponent = Integer.parseInt(HexStr1, 16);
		String p = left(S, Exponent);

		String q = rightStr(S, S.length() - Exponent);

		for (i = 1; i <= p.length(); i++) {
			Result = Result
					+ Integer.parseInt(copy(p, Integer.valueOf(i - 1),
							Integer.valueOf(1)))
					* (long) Math.pow(2, p.length() - i);
		}

		Rr = Double.parseDouble("0");
		Ss = Double.parseDouble("0");

		for (i = 1; i <= q.length(); i++) {
			Rr = (Integer.parseInt(copy(q, Integer.valueOf(i - 1),
					Integer.valueOf(1)))
					* (1.0 / ((long) Math.pow(2, i))));
			Ss = Ss + Rr;
		}

		Ss = Result + Ss;
		if (ZF)
			return new DecimalFormat("0.00").format(-Ss);
		else
			return new DecimalFormat("0.00").format(Ss);

	}

	public static String HexToBin_Str(String HexData) {
		Integer Integer_Temp;
		String Result = "";
		Integer I;
		// Odd-length input returns null, and each hex digit becomes exactly 4 bits, so "C0" gives
		// "11000000".
		if (HexData == null || HexData.length() % 2 != 0) {
			return null;
		}
		for (I = 0; I < HexData.length(); I++) {
			Integer_Temp = Integer.parseInt(
					HexData.substring(I, I + 1), 16);
			String s = "0000" + Integer.toBinaryString(Integer_Temp);
			s = s.substring(s.length() - 4);

			Result = Result + s;
		}

		return Result;
	}

	/**
	 * 滤除Html标签
	 * 
	 * @param inputString
	 * @return
	 */
	public static String Html2Text(String inputString) {
		String htmlStr = inputString; // 含html标签的字符串
		String textStr = "";

		try {
			java.util.regex.Pattern p_script;
			java.util.regex.Matcher m_script;
			java.util.regex.Pattern p_style;
			java.util.regex.Matcher m_style;
			java.util.regex.Pattern p_html;
			java.util.regex.Matcher m_html;

			String regEx_script = "<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>"; // 定义script的正则表达式
			String regEx_style = "<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>"; // 定义style的正则表达式
			String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式

			p_script = Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE);
			m_script = p_script.matcher(htmlStr);
			// Script and style blocks are removed together with their contents before the generic
			// tag pass. If the order were reversed, only their tags would be removed and their
			// script or CSS text would stay in the output.
			htmlStr = m_script.replaceAll(""); // 过滤script标签

			p_style = Pattern.compile(regEx_style, Pattern.CASE_INSENSITIVE);
			m_style = p_style.matcher(htmlStr);
			htmlStr = m_style.replaceAll(""); // 过滤style标签

			p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			htmlStr = m_html.replaceAll(""); // 过滤html标签

			String regEx_html2 = "<[^>]+";
			p_html = Pattern.compile(regEx_html2, Pattern.CASE_INSENSITIVE);
			m_html = p_html.matcher(htmlStr);
			// Removes a trailing "<..." that has no closing ">", which the pass before it cannot
			// match.
			htmlStr = m_html.replaceAll(""); // 过滤未闭合的html标签

			textStr = htmlStr;

		} catch (Exception e) {
			System.err.println("Html2Text: " + e.getMessage());
		}

		// If any step throws, textStr is still "" and that empty string is returned.
		return textStr;// 返回文本字符串
	}

	/**
	 * 功能：左补字符，把字符串补为给定的长度
	 * 
	 * @param S
	 * @param LTxt
	 *            ,(要补的字符只能为单个字符)
	 * @param NLEN
	 * @return
	 */

	public static String LeftPadCh(String S, String LTxt, int NLEN) {
		Integer I;
		// If S is already NLEN long or longer, it is returned unchanged. LTxt is appended once per
		// missing position, so a multi-character LTxt makes the result longer than NLEN.
		I = NLEN - S.length();
		String Pad = "";
		while (I > 0) {
			Pad = Pad + LTxt;
			I = I - 1;
		}

		return Pad + S;

	}

	/**
	 * 将浮点型的值(金额)转换成大写金额。
	 */
	public static String calctoBIG(String Num, int M) {
		Integer v;
		Double z = Double.parseDouble(Num);
		// The "#.00" format always gives two decimals, so 12.5 becomes "12.50" and 0.5 becomes
		// ".50".
		Num = new DecimalFormat("#.00").format(z);

		// 每个字后面跟 M + 1 个空格
		String Pad = "";
		for (v = 0; v <= M; v++) {
			Pad = Pad + " ";
		}

		String Str = "";
		// Leading 零 marks pad the integer part to five places. For 12.5, three marks come first,
		// then 壹 贰 伍 零, and each character is followed by M + 1 spaces. Values of 10000 or more
		// get no padding.
		if (z >= 10000) {
			Str = "";
		} else if (z >= 1000 & z < 10000) {
			Str = "零" + Pad;
		} else if (z >= 100 & z < 1000) {
			Str = "零" + Pad;
			Str = Str + "零" + Pad;
		} else if (z >= 10 & z < 100) {
			Str = "零" + Pad;
			Str = Str + "零" + Pad;
			Str = Str + "零" + Pad;
		} else if (z >= 1 & z < 10) {
			Str = "零" + Pad;
			Str = Str + "零" + Pad;
			Str = Str + "零" + Pad;
			Str = Str + "零" + Pad;
		} else {
			Str = "零" + Pad;
			Str = Str + "零" + Pad;
			Str = Str + "零" + Pad;
			Str = Str + "零" + Pad;
			Str = Str + "零" + Pad;
		}

		for (v = 0; v < Num.length(); v++) {
			String T1 = copy(Num, v, 1);
			if (T1.equals("0")) {
				T1 = "零";
			} else if (T1.equals("1")) {
				T1 = "壹";
			} else if (T1.equals("2")) {
				T1 = "贰";
			} else if (T1.equals("3")) {
				T1 = "叁";
			} else if (T1.equals("4")) {
				T1 = "肆";
			} else if (T1.equals("5")) {
				T1 = "伍";
			} else if (T1.equals("6")) {
				T1 = "陆";
			} else if (T1.equals("7")) {
				T1 = "柒";
			} else if (T1.equals("8")) {
				T1 = "捌";
			} else if (T1.equals("9")) {
				T1 = "玖";
			}

			// The decimal point is dropped, and characters other than digits and "." are appended
			// unchanged.
			if (!T1.equals(".")) {
				Str = Str
						+ T1
						+ Pad;
			}
		}
		return Str;

	}

	public static String copy(String Str, Integer Start, Integer Length) {
		// Throws if Start + Length is past the end of Str.
		return Str.substring(Start, Start + Length);
	}

	/**
	 * 日期转字符串    输出格式：yyyy-MM-dd HH:mm:ss
	 * 
	 * @param date
	 * @return
	 */
	public static String date2Str(Date date) {
		return date2Str(date, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 日期转字符串
	 * 
	 * @param date   日期值
	 * @param format 输出格式：yyyy-MM-dd HH:mm:ss
	 * 
	 * @return
	 */
	public static String date2Str(Date date, String format) {
		if (date != null)
			return new SimpleDateFormat(format).format(date);
		return "";
	}

	/**
	 * 去左边0
	 * @param NUM
	 * @return
	 */
	public static String delLeftZero(String NUM) {
		Integer I;
		for (I = 0; I < NUM.length(); I++) {
			if ("0".equals(copy(NUM, I, 1))) {
			} else {
				// Returns the rest of the string from the first non-zero character. A string of
				// only zeros, or an empty string, gives "".
				return rightStr(NUM, NUM.length() - I);
			}
		}
		return "";
	}

	/**
	 * 获取字符串，null或"null"转为"",并trim
	 * 
	 * @param sourceStr
	 */
	public static String filter(Object sourceStr) {
		if (sourceStr == null)
			return "";
		// This is true only for a String with the value "null". Any other object is turned into a
		// string and trimmed.
		if ("null".equals(sourceStr))
			return "";
		return sourceStr.toString().trim();
	}

	/**
	 * 功能：获取8位的随机十六进制字符
	 * 
	 * @return
	 */
	public static String getRandomChar() {
		return getRandomChar(8);
	}

	/**
	 * 功能：获取随机十六进制字符
	 * 
	 * @return
	 */
	public static String getRandomChar(int length) {
		char[] chardata = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Uses java.util.Random, with a new instance on each call. The output is uppercase hex.
		Random randdata = new Random();
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < length; i++) {
			buffer.append(chardata[randdata
					.nextInt(chardata.length)]);
		}

		return buffer.toString();
	}

	/**
	 * 功能：获取随机数字
	 * 
	 * @param length
	 *            长度
	 * @return
	 */
	public static String getRandomChar_Num(int length) {
		char[] chardata = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		Random randdata = new Random();
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < length; i++) {
			buffer.append(chardata[randdata
					.nextInt(chardata.length)]);
		}

		return buffer.toString();
	}

	/**
	 * 判断字符串是空，null或""或"null"都返回true
	 * 
	 * @param s
	 * @return true:空；false：非空
	 */
	public static boolean isEmpty(String s) {
		// The text "null" counts as empty, so left and rightStr also return "" for it.
		return (s == null || "".equals(s) || "null".equals(s));
	}

	/**
	 * 取字符串左边的N个
	 *
	 * @param str
	 * @param N
	 * @return
	 */
	public static String left(String str, int N) {
		if (isEmpty(str))
			return "";
		// N is capped at the string length. A negative N throws.
		return str.substring(0, N > str.length() ? str.length() : N);
	}

	/**
	 * 判断字符串是否为空 null或""或"null"为空
	 * 
	 * @param s
	 */
	public static boolean notEmpty(String s) {
		return (s != null && !"".equals(s) && !"null".equals(s));
	}

	/**
	 * 功能：取字符串右边的N个
	 * 
	 * @param sourceStr 源字符串
	 * @param length    长度
	 * 
	 * @return
	 */
	public static String rightStr(String sourceStr, int length) {
		if (isEmpty(sourceStr))
			return "";
		// length is capped at the string length, so a longer request returns the whole string.
		Integer beginIndex = length > sourceStr.length() ? sourceStr.length()
				: length;
		return sourceStr.substring(sourceStr.length() - beginIndex,
				sourceStr.length());
	}

	/**
	 * 字符串转日期
	 * @param str 格式-->yyyy-MM-dd HH:mm:ss
	 * @return
	 */
	public static Date str2Date(String str) {
		if (notEmpty(str)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				return sdf.parse(str);
			} catch (ParseException e) {
				e.printStackTrace();
				// Unparseable text gives the current time rather than null. Null or empty input
				// gives null.
				return new Date();
			}
		}
		return null;
	}

	/**
	 * 字符串转字符串数组，逗号分隔(,)
	 * @param str  
	 * @return
	 */
	public static String[] str2StrArray(String str) {
		// The default separator is a comma plus any whitespace after it. String.split drops
		// trailing empty pieces.
		return str2StrArray(str, ",\\s*");
	}

	/**
	 * 字符串转字符串数组
	 * @param str  
	 * @param splitRegex 分隔符
	 * @return
	 */
	public static String[] str2StrArray(String str, String splitRegex) {
		if (isEmpty(str))
			return null;
		return str.split(splitRegex);
	}

	/**
	 * 将数值转为ASCII字节字符串  大端    （java的int占四个字节 ）
	 * @param I
	 * @return
	 */

	public static String toASCII(int I) {// int占四个字节
		StringBuilder sb = new StringBuilder(Integer.SIZE / Byte.SIZE);
		// Emits the four bytes from highest to lowest, one char (0–255) per byte. For example,
		// 0x41424344 gives "ABCD".
		for (int i = Integer.SIZE / Byte.SIZE - 1; i >= 0; i--) {
			sb.append((char) (I >> i * Byte.SIZE & 0xFF));
		}
		return sb.toString();
	}
	
	
}
