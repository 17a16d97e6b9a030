package com.pos.sdk.utils;

/** Stand-in for the vendor terminal SDK's output byte buffer: a device answer lands in buffer/len. */
public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    public PosByteArray(byte[] buf, int len) {
        this.buffer = buf;
        this.len = len;
    }

    /** Puts a device answer in this buffer (the stand-in devices call this). */
    public void set(byte[] data) {
        buffer = data == null ? null : data.clone();
        len = data == null ? 0 : data.length;
    }
}
