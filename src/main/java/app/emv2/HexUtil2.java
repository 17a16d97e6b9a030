/*
 * Converts byte arrays to uppercase hex text, optionally with a space between bytes, and strips
 * trailing 'F' padding from hex strings. toSpacedHex and toHex pass the whole array to toHexRange.
 * toHexRange writes each byte as two digits through appendHexByte and hexDigitAt.
 */
package app.emv2;

public class HexUtil2
{
  public static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
    'A', 'B', 'C', 'D', 'E', 'F' };

  public static char hexDigitAt(int i)
  {
    // Masking keeps the index in 0 to 15 even for negative input: byte 0xAB is -85, and -85 >> 4
    // is -6, so -6 & 0xF = 10 gives 'A'.
    return HEX_CHARS[(i & 0xF)];
  }

  private static void appendHexByte(StringBuffer result, byte v)
  {
    result.append(hexDigitAt(v >> 4));
    result.append(hexDigitAt(v));
  }

  public static String toSpacedHex(byte[] bytes)
  {
    if (bytes == null) {
      return null;
    }
    return toHexRange(bytes, 0, bytes.length, true);
  }

  public static String toHexRange(byte[] bytes, int offset, int limit, boolean withSpaces)
  {
    if (bytes == null)
      return null;
    if (bytes.length == 0) {
      return "";
    }
    StringBuffer result = new StringBuffer();
    // The first byte is written before the loop, so spaces fall only between bytes. limit is an
    // exclusive end: {1,2,3} with 0, 3 and true gives "01 02 03".
    appendHexByte(result, bytes[offset]);
    offset++;
    while (offset < limit) {
      if (withSpaces) {
        result.append(' ');
      }
      appendHexByte(result, bytes[offset++]);
    }
    return result.toString();
  }

  public static String toHex(byte[] bytes, boolean withSpaces)
  {
    if (bytes == null) {
      return null;
    }
    return toHexRange(bytes, 0, bytes.length, withSpaces);
  }

  public static String trimTrailingF(String hexString)
  {
    int toDrop;
    // The loop counts down while the last kept character is an uppercase 'F'. "1234FF" becomes
    // "1234", and "FFF" becomes "".
    for (toDrop = hexString.length(); (toDrop > 0) && 
          (hexString.charAt(toDrop - 1) == 'F'); toDrop--);

    return hexString.substring(0, toDrop);
  }
}
