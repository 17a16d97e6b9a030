/*
 * Static byte helpers: XOR of two arrays, conversion between bytes and uppercase hex strings, and
 * a range copy.
 */
package app.emv2;

import android.annotation.SuppressLint;

import java.util.Arrays;

public class HexUtil {
	//异或两个byte数组
	public static byte[] xor(byte[] b1,byte[] b2){
		// The result takes the length of b1, so b2 must be at least that long.
		byte[] ret=new byte[b1.length];
		
		for(int i=0;i<b1.length;i++)
			ret[i]=(byte) (b1[i]^b2[i]);
		
		return ret;
	}
	
	//字节转16进制字符串
	public static String bytesToHex(byte[] values){
	    StringBuilder  sb  =  new  StringBuilder(values.length  *  2);

	    for (int  i  =  0;  i  <  values.length;  i++)  {
	        // Masks the byte to an unsigned value and pads single digits, so 0x0A becomes "a",
	        // then "0A".
	        String  s  =  Integer.toHexString(0xFF  &  values[i]);
	        if  (s.length()  <  2)  {
	            sb.append(0);

	        }
	        sb.append(s.toUpperCase());
	    }

	    return  sb.toString();
	}

	private static byte toByte(char c) {
		// Any character outside the uppercase hex set gives indexOf -1, which becomes byte 0xFF.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	//字符串转字节
	public static byte[] hexToBytes(String str) {
		// Upper-casing first means lowercase input is accepted. With an odd length the last
		// character is dropped, so "ABC" yields one byte.
		String newStr = str.toUpperCase();

		byte[] bytes = new byte[newStr.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			byte b0 = toByte(newStr.charAt(2 * i));
			// Shifts the first digit into the high nibble. For "3F" that is 0x30, which is then
			// ORed with 0x0F to give 0x3F.
			b0 = (byte) (b0 << 4);

			byte b1 = toByte(newStr.charAt(2 * i + 1));

			bytes[i] = (byte) (b0 | b1);
		}

		return bytes;
	}
	
	//取值
	@SuppressLint("NewApi")
	public static byte[] copyOfRange(byte[] original, int start, int end) {
		
		// The end index is exclusive. If end is past the array length, the result is padded with
		// zeros.
		return Arrays.copyOfRange(original, start, end);
	}

	
}
