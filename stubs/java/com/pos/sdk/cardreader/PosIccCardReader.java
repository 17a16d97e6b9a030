package com.pos.sdk.cardreader;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.card.VirtualCard;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

import cn.com.lornelix.MemoryCard;
import cn.com.lornelix.ReaderCard;

/**
 * Stand-in for the vendor SDK's contact (IC) card reader. It detects the card at the device
 * (PosEmvCoreManager.card) or the card put in the IC slot (PosCardManager.insert at SLOT_ICC).
 * reset powers the slot's card; its information then gives the card type (0 for a CPU card, a
 * VirtualCard or ReaderCard; a memory card's type in PosMemoryCardReader's numbering) and its
 * answer to reset, and a CPU card answers APDUs, split into data and the two status bytes.
 */
public class PosIccCardReader {
    private boolean opened;
    private Object powered;

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        powered = null;
        return 0;
    }

    private static Object seated() {
        return PosCardManager.getDefault().held(PosCardManager.SLOT_ICC);
    }

    /** 0 = a card is present. */
    public int detect() {
        return opened ? (PosEmvCoreManager.getDefault().card.kind == 1 || seated() != null ? 0 : -1) : -2;
    }

    public int reset() {
        powered = opened ? seated() : null;
        if (powered instanceof MemoryCard) ((MemoryCard) powered).powerOn();
        return powered == null ? -1 : 0;
    }

    private byte[] apdu(byte[] apdu) {
        if (powered != seated()) return null;
        if (powered instanceof ReaderCard) return ((ReaderCard) powered).transmit(apdu);
        boolean cpu = powered instanceof VirtualCard && ((VirtualCard) powered).type == VirtualCard.CPU;
        return cpu ? ((VirtualCard) powered).apdu(apdu) : null;
    }

    public PosCardReaderInfo getCardReaderInfo() {
        Object c = powered;
        if (c == null || c != seated()) return null;
        PosCardReaderInfo info = new PosCardReaderInfo();
        if (c instanceof MemoryCard) {
            info.mCardType = PosMemoryCardReader.type((MemoryCard) c);
            info.mAttribute = PosMemoryCardReader.atr((MemoryCard) c);
        } else if (c instanceof ReaderCard) {
            info.mAttribute = ((ReaderCard) c).atr();
        } else {
            VirtualCard v = (VirtualCard) c;
            info.mCardType = v.type == VirtualCard.CPU ? 0 : v.type == VirtualCard.MEMORY_4442 ? 7 : -1;
            info.mAttribute = v.atr;
            info.mSerialNum = v.serial;
        }
        return info;
    }

    public int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
        byte[] r = apdu(apdu);
        if (r == null || r.length < 2) return -1;
        rsp.set(Arrays.copyOf(r, r.length - 2));
        sw.set(Arrays.copyOfRange(r, r.length - 2, r.length));
        return 0;
    }
}
