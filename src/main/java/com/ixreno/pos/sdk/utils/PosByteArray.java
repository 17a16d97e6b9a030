package com.ixreno.pos.sdk.utils;

/**
 * Output holder that the card readers fill: buffer holds the bytes and length their count.
 */
public class PosByteArray {
    public byte[] buffer;
    public int length;
}
