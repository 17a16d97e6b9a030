package com.pos.sdk.cardreader;

import com.pos.sdk.emvcore.PosEmvCoreManager;

/** Stand-in for the vendor SDK's magnetic stripe reader: it reads the card at the device (PosEmvCoreManager.card). */
public class PosMagCardReader {
    private boolean opened;

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /** 0 = a card was swiped. */
    public int detect() {
        return opened ? (PosEmvCoreManager.getDefault().card.kind == 4 ? 0 : -1) : -2;
    }

    public byte[] getTraceData(int track) {
        return PosEmvCoreManager.getDefault().EmvReadMagData(track);
    }
}
