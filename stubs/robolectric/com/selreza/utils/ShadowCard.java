package com.selreza.utils;

import cn.com.lornelix.MemoryCard;
import cn.com.lornelix.ReaderCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for libcard, the driver of the MW contact-card reader behind com.selreza.utils.card: a
 * Robolectric shadow (listed in robolectric.properties, so card's System.loadLibrary is skipped)
 * over one reader slot that holds a MemoryCard or a ReaderCard. It answers the calls DeviceOfMW
 * makes, in the argument order DeviceOfMW uses, with 0 for success as that caller expects. APDUs
 * travel framed as 00 40, length, APDU, XOR of the bytes before; replies come back the same way.
 * Natives DeviceOfMW does not call keep Robolectric's default answer, 0.
 */
@Implements(value = card.class, isInAndroidSdk = false)
public class ShadowCard {
    private static final int FAIL = 1;
    private static Object slot;

    /** Puts a MemoryCard or ReaderCard into the reader; null takes it out. */
    public static synchronized void insert(Object card) {
        slot = card;
        if (card instanceof MemoryCard) {
            ((MemoryCard) card).powerOn();
        }
    }

    private static MemoryCard memory(int type) {
        return slot instanceof MemoryCard && ((MemoryCard) slot).type == type ? (MemoryCard) slot : null;
    }

    private static int result(boolean ok) {
        return ok ? 0 : FAIL;
    }

    @Implementation
    protected static int ic_init(int port, long baud) {
        return 1;
    }

    @Implementation
    protected static int ic_exit(int icdev) {
        return 0;
    }

    /** status[0] is 1 while a card is in the slot. */
    @Implementation
    protected static synchronized int get_status(int icdev, int[] status) {
        status[0] = slot == null ? 0 : 1;
        return 0;
    }

    @Implementation
    protected static synchronized int chk_102(int icdev) {
        return result(memory(MemoryCard.AT88SC102) != null);
    }

    @Implementation
    protected static synchronized int chk_1608(int icdev) {
        return result(memory(MemoryCard.AT88SC1608) != null);
    }

    @Implementation
    protected static synchronized int chk_4442(int icdev) {
        return result(memory(MemoryCard.SLE4442) != null);
    }

    @Implementation
    protected static synchronized int chk_24c02(int icdev) {
        return result(memory(MemoryCard.AT24C02) != null);
    }

    @Implementation
    protected static int chk_24c01a(int icdev) {
        return FAIL;
    }

    @Implementation
    protected static synchronized int cpu_reset(int icdev, byte[] atr) {
        if (!(slot instanceof ReaderCard)) {
            return FAIL;
        }
        byte[] a = ((ReaderCard) slot).atr();
        System.arraycopy(a, 0, atr, 0, a.length);
        return 0;
    }

    @Implementation
    protected static synchronized int cpu_protocol(int icdev, int len, byte[] frame, byte[] reply) {
        if (!(slot instanceof ReaderCard)) {
            return FAIL;
        }
        byte[] answer = ((ReaderCard) slot).transmit(Arrays.copyOfRange(frame, 3, 3 + (frame[2] & 0xFF)));
        reply[0] = 0x00;
        reply[1] = 0x40;
        reply[2] = (byte) answer.length;
        System.arraycopy(answer, 0, reply, 3, answer.length);
        for (int i = 0; i < answer.length + 3; i++) {
            reply[answer.length + 3] ^= reply[i];
        }
        return 0;
    }

    @Implementation
    protected static synchronized int srd_102(int icdev, int zone, int offset, int len, byte[] out) {
        MemoryCard c = memory(MemoryCard.AT88SC102);
        return result(c != null && c.read(MemoryCard.ZONES_102[zone] + offset, out, len) >= 0);
    }

    @Implementation
    protected static synchronized int swr_102(int icdev, int zone, int offset, int len, byte[] data) {
        MemoryCard c = memory(MemoryCard.AT88SC102);
        return result(c != null && c.write(MemoryCard.ZONES_102[zone] + offset, data, len));
    }

    /** Erases (sets to 0xFF) len bytes at offset of a zone. */
    @Implementation
    protected static synchronized int ser_102(int icdev, int zone, int offset, int len) {
        byte[] ff = new byte[len];
        Arrays.fill(ff, (byte) 0xFF);
        return swr_102(icdev, zone, offset, len, ff);
    }

    /** Verifies the security code (user key). */
    @Implementation
    protected static synchronized int csc_102(int icdev, int len, byte[] key) {
        MemoryCard c = memory(MemoryCard.AT88SC102);
        return result(c != null && c.verify(Arrays.copyOf(key, len)));
    }

    @Implementation
    protected static synchronized int wsc_102(int icdev, int len, byte[] key) {
        MemoryCard c = memory(MemoryCard.AT88SC102);
        return result(c != null && c.changeKey(Arrays.copyOf(key, len)));
    }

    /** Reads erase key 1 or 2. */
    @Implementation
    protected static synchronized int resc_102(int icdev, int keyType, int len, byte[] out) {
        MemoryCard c = memory(MemoryCard.AT88SC102);
        return result(c != null && c.read(MemoryCard.ERASE_KEYS_102[keyType], out, len) >= 0);
    }

    /** Compares len bytes of erase key 1 or 2 with the key given. */
    @Implementation
    protected static synchronized int cesc_102(int icdev, int keyType, int len, byte[] key) {
        byte[] stored = new byte[len];
        return result(resc_102(icdev, keyType, len, stored) == 0 && Arrays.equals(stored, Arrays.copyOf(key, len)));
    }

    @Implementation
    protected static synchronized int srd_1608(int icdev, int zone, int offset, int len, byte[] out) {
        MemoryCard c = memory(MemoryCard.AT88SC1608);
        if (c == null) {
            return FAIL;
        }
        c.zone = zone;
        return result(c.read(offset, out, len) >= 0);
    }

    @Implementation
    protected static synchronized int swr_1608(int icdev, int zone, int offset, int len, byte[] data) {
        MemoryCard c = memory(MemoryCard.AT88SC1608);
        if (c == null) {
            return FAIL;
        }
        c.zone = zone;
        return result(c.write(offset, data, len));
    }

    /** Verifies zone's read password (readFlag 1) or write password (0). */
    @Implementation
    protected static synchronized int csc_1608(int icdev, int zone, int area, int readFlag, byte[] key) {
        MemoryCard c = memory(MemoryCard.AT88SC1608);
        return result(c != null && c.verify1608(readFlag == 0, c.passwordSet(zone), key));
    }

    @Implementation
    protected static synchronized int srdconfig_1608(int icdev, int offset, int len, byte[] out) {
        MemoryCard c = memory(MemoryCard.AT88SC1608);
        if (c == null || offset + len > c.config.length) {
            return FAIL;
        }
        System.arraycopy(c.config, offset, out, 0, len);
        return 0;
    }

    @Implementation
    protected static synchronized int srd_4442(int icdev, int addr, int len, byte[] out) {
        MemoryCard c = memory(MemoryCard.SLE4442);
        return result(c != null && c.read(addr, out, len) >= 0);
    }

    @Implementation
    protected static synchronized int swr_4442(int icdev, int addr, int len, byte[] data) {
        MemoryCard c = memory(MemoryCard.SLE4442);
        return result(c != null && c.write(addr, data, len));
    }

    /** Verifies the PSC. */
    @Implementation
    protected static synchronized int csc_4442(int icdev, int len, byte[] psc) {
        MemoryCard c = memory(MemoryCard.SLE4442);
        return result(c != null && c.verify(Arrays.copyOf(psc, len)));
    }

    /** Changes the PSC. */
    @Implementation
    protected static synchronized int wsc_4442(int icdev, int len, byte[] psc) {
        MemoryCard c = memory(MemoryCard.SLE4442);
        return result(c != null && c.changeKey(Arrays.copyOf(psc, len)));
    }

    /** The PSC tries left (0 when the card is locked). */
    @Implementation
    protected static synchronized int rsct_4442(int icdev, int[] counter) {
        MemoryCard c = memory(MemoryCard.SLE4442);
        if (c == null) {
            return FAIL;
        }
        counter[0] = c.remaining();
        return 0;
    }

    @Implementation
    protected static synchronized int srd_24c01a(int icdev, int addr, int len, byte[] out) {
        MemoryCard c = memory(MemoryCard.AT24C02);
        return result(c != null && c.read(addr, out, len) >= 0);
    }

    @Implementation
    protected static synchronized int swr_24c01a(int icdev, int addr, int len, byte[] data) {
        MemoryCard c = memory(MemoryCard.AT24C02);
        return result(c != null && c.write(addr, data, len));
    }
}
