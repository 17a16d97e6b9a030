package com.pos.sdk.cardreader;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.Arrays;

import cn.com.lornelix.MemoryCard;

/**
 * Stand-in for the vendor SDK's memory card reader, over the MemoryCard put in the IC slot
 * (PosCardManager.insert at SLOT_ICC). open(type) powers that card when type names it (2
 * AT88SC102, 5 AT88SC1608, 7 SLE4442, 17 AT24C02) and gives its answer to reset: the SLE4442's
 * first four bytes, the AT88SC1608's first eight configuration bytes, none for the others. The
 * other calls act on the open card and answer 0 for success: SLE4442 and AT24C02 by byte address
 * (pac gives the PSC tries left); AT88SC102 by area (fabrication, issuer, security code, its
 * attempts, code protected, application 1, erase key 1, application 2, erase key 2, erase counter
 * 2, test zone), bits clocked least significant first, so each byte travels bit-reversed;
 * AT88SC1608 by user zone 0..7, 8 for the configuration zone, with each zone's password set.
 */
public class PosMemoryCardReader {
    private static final int[] TYPES = {0, 2, 0, 5, 7, 0, 0, 0, 0, 17};
    private static final int[] AREAS_102 = {0, 2, 10, 12, 14, 22, 86, 92, 156, 160, 176};
    private MemoryCard card;

    static int type(MemoryCard c) {
        return TYPES[c.type];
    }

    static byte[] atr(MemoryCard c) {
        byte[] a = new byte[4];
        if (c.type == MemoryCard.SLE4442 && c.read(0, a, 4) == 4) return a;
        return c.type == MemoryCard.AT88SC1608 ? Arrays.copyOf(c.config, 8) : null;
    }

    public int open(int cardType, PosByteArray atr) {
        Object c = PosCardManager.getDefault().held(PosCardManager.SLOT_ICC);
        card = c instanceof MemoryCard && type((MemoryCard) c) == cardType ? (MemoryCard) c : null;
        if (card == null) return -1;
        card.powerOn();
        atr.set(atr(card));
        return 0;
    }

    public int close() {
        card = null;
        return 0;
    }

    private boolean is(int type) {
        return card != null && card == PosCardManager.getDefault().held(PosCardManager.SLOT_ICC) && card.type == type;
    }

    private static int rc(boolean ok) {
        return ok ? 0 : -1;
    }

    private static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) (Integer.reverse(b[i] & 0xff) >>> 24);
        return r;
    }

    public int pac(PosByteArray out) {
        if (!is(MemoryCard.SLE4442)) return -1;
        out.set(new byte[]{(byte) card.remaining()});
        return 0;
    }

    /** SLE4442 or AT24C02: len bytes at offset. */
    public int read(int offset, int len, PosByteArray out) {
        byte[] b = new byte[len];
        if (!(is(MemoryCard.SLE4442) || is(MemoryCard.AT24C02)) || card.read(offset, b, len) < 0) return -1;
        out.set(b);
        return 0;
    }

    /** AT88SC102 area or AT88SC1608 zone: len bytes at offset. */
    public int read(int zone, int offset, int len, PosByteArray out) {
        byte[] b = new byte[len];
        if (is(MemoryCard.AT88SC102) && zone >= 0 && zone < AREAS_102.length && card.read(AREAS_102[zone] + offset, b, len) >= 0) {
            out.set(reversed(b));
            return 0;
        }
        if (!is(MemoryCard.AT88SC1608) || zone < 0 || zone > 8) return -1;
        if (zone == 8) {
            if (offset < 0 || offset + len > card.config.length) return -1;
            out.set(Arrays.copyOfRange(card.config, offset, offset + len));
            return 0;
        }
        card.zone = zone;
        if (card.read(offset, b, len) < 0) return -1;
        out.set(b);
        return 0;
    }

    /** Changes the SLE4442's PSC. */
    public int update(byte[] pin) {
        return rc(is(MemoryCard.SLE4442) && card.changeKey(pin));
    }

    /** Changes the AT88SC102's security code (area 2). */
    public int update(int zone, byte[] pin) {
        return rc(is(MemoryCard.AT88SC102) && zone == 2 && card.changeKey(reversed(pin)));
    }

    /** Presents the SLE4442's PSC. */
    public int verify(byte[] pin) {
        return rc(is(MemoryCard.SLE4442) && card.verify(pin));
    }

    /** Presents the AT88SC102's security code (area 2). */
    public int verify(int zone, byte[] pin) {
        return rc(is(MemoryCard.AT88SC102) && zone == 2 && card.verify(reversed(pin)));
    }

    /** Presents an AT88SC1608 zone's read (readFlag 1) or write (0) password. */
    public int verify(int zone, int readFlag, int pinFlag, byte[] pin) {
        return rc(is(MemoryCard.AT88SC1608) && zone >= 0 && zone < 8 && card.verify1608(readFlag == 0, card.passwordSet(zone), pin));
    }

    /** SLE4442 or AT24C02. */
    public int write(int offset, byte[] data) {
        return rc((is(MemoryCard.SLE4442) || is(MemoryCard.AT24C02)) && card.write(offset, data, data.length));
    }

    /** AT88SC102 area. */
    public int write(int zone, int offset, byte[] data) {
        return rc(is(MemoryCard.AT88SC102) && zone >= 0 && zone < AREAS_102.length
                && card.write(AREAS_102[zone] + offset, reversed(data), data.length));
    }

    /** AT88SC1608 user zone. */
    public int write(int zone, int offset, int writeFlag, int pinFlag, byte[] data) {
        if (!is(MemoryCard.AT88SC1608) || zone < 0 || zone >= 8) return -1;
        card.zone = zone;
        return rc(card.write(offset, data, data.length));
    }
}
