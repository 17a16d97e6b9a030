package com.pos.sdk.utils;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the vendor terminal SDK's TLV cursor: one-byte tags (two when the low five bits are
 * all set), BER lengths. nextObject() moves the cursor to the object after the current one.
 */
public class PosTlv {
    private final byte[] buf;
    private int pos;
    private int tag;
    private int valueOff;
    private int valueLen = -1;

    public PosTlv(byte[] buf) {
        this.buf = buf == null ? new byte[0] : buf;
        parse();
    }

    private void parse() {
        valueLen = -1;
        int p = pos;
        if (p >= buf.length) return;
        int t = buf[p++] & 0xff;
        if ((t & 0x1f) == 0x1f) {
            if (p >= buf.length) return;
            t = (t << 8) | (buf[p++] & 0xff);
        }
        if (p >= buf.length) return;
        int l = buf[p++] & 0xff;
        if (l > 0x80) {
            int n = l & 0x7f;
            l = 0;
            for (int i = 0; i < n; i++) {
                if (p >= buf.length) return;
                l = (l << 8) | (buf[p++] & 0xff);
            }
        }
        if (p + l > buf.length) return;
        tag = t;
        valueOff = p;
        valueLen = l;
    }

    public boolean isValidObject() {
        return valueLen >= 0;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getData() {
        if (valueLen < 0) return null;
        byte[] d = new byte[valueLen];
        System.arraycopy(buf, valueOff, d, 0, valueLen);
        return d;
    }

    public void nextObject() {
        if (valueLen < 0) return;
        pos = valueOff + valueLen;
        parse();
    }

    public static byte[] constructTlvObject(int tag, byte value) {
        return constructTlvObject(tag, new byte[]{value});
    }

    public static byte[] constructTlvObject(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xff) out.write(tag >> 8);
        out.write(tag);
        if (value.length > 0x7f) {
            out.write(0x82);
            out.write(value.length >> 8);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
