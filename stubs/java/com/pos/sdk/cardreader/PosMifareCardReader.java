package com.pos.sdk.cardreader;

/** Stand-in for the vendor SDK's Mifare (M1) reader: opens and closes, holds no card. */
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
        return opened ? -1 : -2;
    }
}
