package com.pos.sdk.emvcore;

/** Stand-in for the vendor EMV kernel's terminal switches. */
public class PosTermInfo {
    public byte bBypassPIN, bExceptionFile, bForcedOnline, bHolderConfirm, bSurportPSESel, bTermEcSpt, bTransType;

    @Override
    public String toString() {
        return "PosTermInfo{bBypassPIN=" + bBypassPIN + ", bExceptionFile=" + bExceptionFile + ", bForcedOnline="
                + bForcedOnline + ", bHolderConfirm=" + bHolderConfirm + ", bSurportPSESel=" + bSurportPSESel
                + ", bTermEcSpt=" + bTermEcSpt + ", bTransType=" + bTransType + "}";
    }
}
