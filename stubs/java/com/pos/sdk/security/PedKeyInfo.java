package com.pos.sdk.security;

import java.util.Arrays;

/** Stand-in for the vendor terminal SDK's key-write request: which key, in which slot, under which key. */
public class PedKeyInfo {
    public int srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, algFlag, dstKeyLen;
    public byte[] key;

    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algFlag, int dstKeyLen, byte[] key) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.algFlag = algFlag;
        this.dstKeyLen = dstKeyLen;
        this.key = key;
    }

    @Override
    public String toString() {
        return "PedKeyInfo{src=" + srcKeyType + "/" + srcKeyIdx + ", dst=" + dstKeyType + "/" + dstKeyIdx
                + ", alg=" + algFlag + ", len=" + dstKeyLen + "}";
    }

    byte[] keyBytes() {
        return key == null ? new byte[0] : Arrays.copyOf(key, Math.min(key.length, Math.max(dstKeyLen, 0)));
    }
}
