package com.pos.sdk.cardreader;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

/** Stand-in for the vendor SDK's contact (IC) card reader: it detects the card at the device (PosEmvCoreManager.card). */
public class PosIccCardReader {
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
        return opened ? (PosEmvCoreManager.getDefault().card.kind == 1 ? 0 : -1) : -2;
    }

    public int reset() {
        return -1;
    }

    public PosCardReaderInfo getCardReaderInfo() {
        return null;
    }

    public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
        return -1;
    }
}
