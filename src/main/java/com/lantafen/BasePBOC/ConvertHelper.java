package com.lantafen.BasePBOC;

public class ConvertHelper {

    /**
     * Reverses the bit order of each byte in place (LSB first to MSB first and back).
     */
    public static void lsbmsb(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Integer.reverse(data[i]) >>> 24);
        }
    }
}
