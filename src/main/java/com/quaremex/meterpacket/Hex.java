/*
 * Converts byte arrays to uppercase hex text, two characters per byte, and parses such text back
 * into bytes.
 */
package com.quaremex.meterpacket;

public class Hex {
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static final String bytesToHex(byte[] bytes){
        StringBuffer stringBuffer = new StringBuffer(bytes.length<<1);
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift keeps only the high nibble, so byte -1 gives index 15.
            stringBuffer.append(hexDigits[(bytes[i] >>> 4) & 0xf]);
            stringBuffer.append(hexDigits[bytes[i] & 0xf]);
        }
        return stringBuffer.toString().toUpperCase();
    }

    public static final byte[] hexToBytes(String hex){
        // An odd-length string drops its last character.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
