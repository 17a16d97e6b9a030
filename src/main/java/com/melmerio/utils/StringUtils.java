/*
 * Static string helpers for left or right padding, trimming, keeping only digits, hex dumps and
 * cutting text to its first line. The methods are independent of each other, except that
 * hexDump(byte[]) calls hexDump(byte) and the five-argument FillStr calls isChineseChar for each
 * character to measure display width.
 */
package com.melmerio.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

  /**
   * Left-pads with ch until the length reaches size, so ("7",'0',3) gives "007". A string already
   * at size or longer is returned unchanged, never truncated.
   */
  public static String FillStr(String str, char ch, int size) {

    if (size > str.length()) {
      int nCount = size - str.length();
      for (int i = 0; i < nCount; i++) {
        str = ch + str;
      }
      return str;
    } else
      return str;

  }

  public static boolean containsSeparator(String file) {
    if ((file.indexOf('\\') >= 0) || (file.indexOf('/') >= 0))
      return true;
    return false;
  }

  /**
   * Only backslashes are turned into '/'. Segments such as "." or ".." are not resolved.
   */
  public static String getCanonicalPath(String file) {
    return file.replace('\\', '/');
  }

  public static String getFirstLine(String text) {

    if (text == null || text.length() == 0)
      return "";

    // Only '\n' is cut, so text with "\r\n" keeps a trailing '\r'.
    int pos = text.indexOf("\n");
    if (pos >= 0)
      text = text.substring(0, pos);
    return text;
  }

  /**
   * Keeps the ASCII digits of the trimmed input in their order, so "a1-b2" gives "12". Null or
   * blank input gives "".
   */
  public static String getNumber(String tmpDesc) {
    if (tmpDesc == null || "".equals(tmpDesc.trim()))
      return "";
    tmpDesc = tmpDesc.trim();
    String tmp = "";
    for (int i = 0; i < tmpDesc.length(); i++) {
      if (tmpDesc.charAt(i) >= '0' && tmpDesc.charAt(i) <= '9') {
        tmp += tmpDesc.charAt(i);
      }
    }
    return tmp;
  }

  public static String hexDump(byte b) {
    // The high nibble comes from the unsigned value: b = -1 becomes 0xff and gives "FF", and 0x3A
    // gives "3A". The low nibble is the value minus the high nibble times 16.
    int higher = (b & 0xff) >> 4;
    char[] ret = new char[2];
    ret[0] = Character.toUpperCase(Character.forDigit(higher, 16));
    ret[1] =
        Character.toUpperCase(Character.forDigit((b & 0xff) - (higher << 4), 16));
    return new String(ret);
  }

  /**
   * 判断字符串中是否包含汉字
   */
  public static boolean isChineseChar(String str) {
    // Matches any character in the range U+4E00–U+9FA5. find() is true if at least one such
    // character occurs anywhere in the string.
    String regEx = "[\u4e00-\u9fa5]";
    Pattern p = Pattern.compile(regEx);
    Matcher m = p.matcher(str);
    return m.find();
  }

  /**
   * Returns 0 when the string is non-empty and all ASCII digits, and 1 otherwise, including for
   * "". For example, "12a" gives 1.
   */
  public static int isNum(String str) {

    if (str.equals(""))
      return 1;
    for (int i = 0; i < str.length(); i++) {
      if (((str.charAt(i) >= '0' && str.charAt(i) <= '9')) == false)
        return 1;
    }
    return 0;

  }

  public static String replace(String line, String oldString, String newString) {

    int i = 0;
    int begin = 0;

    i = oldString.length();

    // Each pass rescans from the start and replaces the first match, so text produced by a
    // replacement can match again. ("aaa","aa","a") becomes "aa" and then "a", where
    // String.replace would give "aa".
    while (line.indexOf(oldString) >= 0) {
      begin = line.indexOf(oldString + "");
      if (begin == 0) {
        line = newString + line.substring(begin + i);
      } else {
        line =
            line.substring(0, begin) + newString + line.substring(begin + i);
      }
    }
    return line;
  }

  /**
   * Null becomes "" instead of causing an exception.
   */
  public static String trim(String ptr) {

    if (ptr != null)
      ptr = ptr.trim();
    else
      ptr = "";
    return ptr;
  }

  public static String trimLeft(String s, char c) {
    if (s == null)
      return "";
    String ret = "";
    int len = s.length();
    int st = 0;
    // Strips leading copies of c. A string made only of c gives "".
    while ((st < len) && (s.charAt(st) == c)) {
      st++;
    }

    if (st < len)
      ret = s.substring(st, len);
    return ret;
  }

  public static String trimRight(String s, char c) {
    if (s == null)
      return "";
    String ret = "";
    int len = s.length();
    while (len > 0 && s.charAt(len - 1) == c) {
      len--;
    }

    if (len > 0)
      ret = s.substring(0, len);
    return ret;
  }

  public static String trimToEmpty(String ptr) {
    String ret = null;
    if (ptr == null || ptr.length() == 0)
      ret = "";
    else
      ret = ptr.trim();
    return ret;
  }

  public static String trim(String s, char c) {
    if (s == null)
      return "";
    String ret = "";
    int len = s.length();
    int st = 0;
    while ((st < len) && s.charAt(st) == c) {
      st++;
    }

    // The second loop stops at st, so a string made only of c gives "" and the two ends never
    // overlap.
    while ((st < len) && s.charAt(len - 1) == c) {
      len--;
    }

    if (st < len)
      ret = s.substring(st, len);
    return ret;
  }

  /**
   * Pads the decimal form like the string version. Negative numbers are padded before the sign:
   * (-5,'0',3) gives "0-5".
   */
  public static String FillStr(int no, char ch, int size) {

    String str = String.valueOf(no);
    if (size > str.length()) {
      int nCount = size - str.length();
      for (int i = 0; i < nCount; i++) {
        str = ch + str;
      }
      return str;
    } else
      return str;

  }

  public static String getFirstLine(String text, int maxLen) {

    if (text == null || text.length() == 0 || maxLen <= 0)
      return "";

    // The text is cut at the first '\n' and then at maxLen: ("abc\ndef",2) gives "ab" and
    // ("abc",5) gives "abc".
    int pos = text.indexOf("\n");
    if (pos < 0)
      pos = text.length();
    return text.substring(0, maxLen >= pos ? pos : maxLen);
  }

  public static String getNull() {
    return null;
  }

  public static String hexDump(byte[] bytes) {
    String ret = "";
    for (int i = 0; i < bytes.length; i++) {
      ret += hexDump(bytes[i]);
    }

    return ret;
  }

  public static String hexDump(byte[] bytes, int offset, int len) {
    // A negative offset is treated as 0, and len is clipped to the end of the array. A negative
    // len leaves the loop empty and gives "".
    if (offset < 0)
      offset = 0;
    if (len > bytes.length - offset)
      len = bytes.length - offset;
    String ret = "";
    for (int i = offset; i < offset + len; i++) {
      ret += hexDump(bytes[i]);
    }

    return ret;
  }

  /**
   * arrangebyleft 0 pads on the left, and any other value pads on the right: ("ab",'*',4,1) gives
   * "ab**".
   */
  public static String FillStr(String str, char ch, int size,
      int arrangebyleft) {

    if (size > str.length()) {
      int nCount = size - str.length();
      for (int i = 0; i < nCount; i++) {
        if (arrangebyleft == 0)
          str = ch + str;
        else
          str = str + ch;
      }
      return str;
    } else
      return str;

  }

  public static String FillStr(int no, char ch, int size, int arrangebyleft) {
    String str = String.valueOf(no);
    if (size > str.length()) {
      int nCount = size - str.length();
      for (int i = 0; i < nCount; i++) {
        if (arrangebyleft == 0)
          str = ch + str;
        else
          str = str + ch;
      }
      return str;
    } else
      return str;

  }

  public static String FillStr(String str, char ch, int size,
      int arrangebyleft, int support_Han) {

    // The outer check uses the character count. A string whose length already reaches size is
    // returned unchanged, even when its display width is larger.
    if (size > str.length()) {
      int nCount = 0;
      if (support_Han != 0) {
        // 汉字按两个字符宽度计算
        int cnt_Han = 0;
        for (int i = 0; i < str.length(); i++) {
          if (isChineseChar(String.valueOf(str.charAt(i)))) {
            cnt_Han += 2;
          } else {
            cnt_Han += 1;
          }
        }
        nCount = size - cnt_Han;
      } else {
        nCount = size - str.length();
      }
      for (int i = 0; i < nCount; i++) {
        if (arrangebyleft == 0)
          str = ch + str;
        else
          str = str + ch;
      }
      return str;
    } else
      return str;

  }
}
