package com.pos.sdk.security;

/** Stand-in for the vendor terminal SDK's key check value for a key write. */
public class PedKcvInfo {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }

    @Override
    public String toString() {
        return "PedKcvInfo{mode=" + checkMode + "}";
    }
}
