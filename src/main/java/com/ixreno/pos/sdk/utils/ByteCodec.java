package com.ixreno.pos.sdk.utils;

/**
 * AT88SC102 data goes over the wire least significant bit first: each byte's bit order is
 * reversed in place, both before writing and after reading.
 */
public class ByteCodec {

    public static void convert(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (Integer.reverse(data[i]) >>> 24);
        }
    }

    public static void scramble(byte[] data) {
        convert(data);
    }
}
