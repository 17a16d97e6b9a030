package com.pos.sdk.cardreader;

import com.pos.sdk.emvcore.PosEmvCoreManager;

/** Stand-in for the vendor SDK's Mifare (M1) reader: it detects the card at the device (PosEmvCoreManager.card). */
public class PosMifareCardReader {
    private boolean opened;

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /** 0 = a card is present. */
    public int detect() {
        return opened ? (PosEmvCoreManager.getDefault().card.kind == 8 ? 0 : -1) : -2;
    }
}
