package com.pos.sdk.cardreader;

/** Stand-in for the vendor SDK's magnetic stripe reader: opens and closes, no card is swiped. */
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
        return opened ? -1 : -2;
    }

    public byte[] getTraceData(int track) {
        return null;
    }
}
