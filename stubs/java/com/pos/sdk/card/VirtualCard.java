package com.pos.sdk.card;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the vendor terminal SDK: a card put in a reader of the stand-in
 * PosCardManager (insert(slot, card)). Each kind does its own work: a CPU (or ID) card answers
 * SELECT, GET DATA, GET CHALLENGE and VERIFY from its applications, data objects and offline PIN;
 * a SLE4442 memory card keeps what is written under its PSC, error counter and protection bits;
 * an M1 card keeps its blocks behind its sector keys; an ISO15693 tag keeps its 4-byte blocks.
 */
public class VirtualCard {
    public static final int CPU = 1, MEMORY_4442 = 2, M1 = 3, ID = 4, ISO15693 = 5, MAG = 6;
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final SecureRandom RANDOM = new SecureRandom();

    public final int type;
    public final byte[] serial;
    public byte[] atr = {0x3B, 0x00};
    /** CPU card: GET DATA objects by tag, applications (FCI) by AID in hex, the offline PIN. */
    public final Map<Integer, byte[]> dataObjects = new HashMap<>();
    public final Map<String, byte[]> applications = new HashMap<>();
    public String offlinePin;
    public int pinTries = 3;
    /** ID card: the identity data the card reader returns. */
    public byte[] sidInfo;
    /** Memory of the card: 4442 main memory, M1 blocks (16 bytes each), ISO15693 blocks (4 bytes each). */
    public final byte[] memory;
    /** SLE4442: a clear bit protects one of the first 32 bytes; PSC and error counter (3 tries = 0x07). */
    public final byte[] protection = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    public byte[] psc = {(byte) 0xff, (byte) 0xff, (byte) 0xff};
    public int errorCounter = 0x07;
    private boolean unlocked;
    private int authSector = -1;

    public VirtualCard(int type, byte[] serial) {
        this.type = type;
        this.serial = serial;
        this.memory = new byte[type == M1 ? 64 * 16 : type == ISO15693 ? 28 * 4 : 256];
        if (type == M1) {
            System.arraycopy(serial, 0, memory, 0, Math.min(serial.length, 16));
            for (int s = 0; s < 16; s++) {
                byte[] trailer = {-1, -1, -1, -1, -1, -1, (byte) 0xff, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};
                System.arraycopy(trailer, 0, memory, s * 64 + 48, 16);
            }
        }
    }

    /** Answers an APDU with its data followed by the two status bytes. */
    public byte[] apdu(byte[] c) {
        if (c.length < 4) return new byte[]{0x67, 0x00};
        int ins = c[1] & 0xff;
        byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xff)) : new byte[0];
        if (ins == 0xA4) {
            byte[] fci = applications.get(hex(data));
            return fci == null ? new byte[]{0x6A, (byte) 0x82} : concat(fci, SW_OK);
        }
        if (ins == 0xCA) {
            byte[] v = dataObjects.get((c[2] & 0xff) << 8 | (c[3] & 0xff));
            return v == null ? new byte[]{0x6A, (byte) 0x88} : concat(new byte[]{c[2], c[3], (byte) v.length}, v, SW_OK);
        }
        if (ins == 0x84) {
            byte[] r = new byte[c.length > 4 && c[4] != 0 ? c[4] & 0xff : 8];
            RANDOM.nextBytes(r);
            return concat(r, SW_OK);
        }
        if (ins == 0x20 && offlinePin != null) {
            if (pinTries == 0) return new byte[]{0x69, (byte) 0x83};
            String pin = hex(data).substring(2, 2 + (data[0] & 0x0f));
            pinTries = pin.equals(offlinePin) ? 3 : pinTries - 1;
            return pinTries == 3 ? SW_OK : new byte[]{0x63, (byte) (0xC0 | pinTries)};
        }
        return new byte[]{0x6D, 0x00};
    }

    /**
     * SLE4442 command (TLVs: 10 card type, 11 operation 2 read/3 write/4 verify/5 change PSC/6 read
     * error counter, 12 area 0 main/1 protection/2 security, 15 offset, 16 length, 17 data).
     * Returns the answer, or null when the card refuses.
     */
    public byte[] memoryCommand(byte[] cmd) {
        Map<Integer, byte[]> t = new HashMap<>();
        for (int p = 0; p + 1 < cmd.length; ) {
            int tag = cmd[p++] & 0xff, len = cmd[p++] & 0xff;
            if (len == 0x81) len = cmd[p++] & 0xff;
            else if (len == 0x82) len = (cmd[p++] & 0xff) << 8 | (cmd[p++] & 0xff);
            t.put(tag, Arrays.copyOfRange(cmd, p, p + len));
            p += len;
        }
        int op = t.containsKey(0x11) ? t.get(0x11)[0] : 0;
        int area = t.containsKey(0x12) ? t.get(0x12)[0] : 0;
        int off = t.containsKey(0x15) ? t.get(0x15)[0] & 0xff : 0;
        byte[] data = t.get(0x17);
        if (type != MEMORY_4442 || !t.containsKey(0x10) || t.get(0x10)[0] != 0x07) return null;
        switch (op) {
            case 2:
                int n = t.containsKey(0x16) ? t.get(0x16)[0] & 0xff : 0;
                if (area == 1) return protection.clone();
                if (area == 2) return new byte[]{(byte) errorCounter, unlocked ? psc[0] : 0, unlocked ? psc[1] : 0, unlocked ? psc[2] : 0};
                return off + n > memory.length ? null : Arrays.copyOfRange(memory, off, off + n);
            case 3:
                if (!unlocked || data == null || off + data.length > memory.length) return null;
                for (int i = 0; i < data.length; i++) {
                    int a = off + i;
                    boolean locked = a < 32 && (protection[a / 8] & (1 << (a % 8))) == 0;
                    if (area == 1 && a < 32 && memory[a] == data[i]) protection[a / 8] &= (byte) ~(1 << (a % 8));
                    else if (area == 0 && !locked) memory[a] = data[i];
                }
                return new byte[0];
            case 4:
                if (errorCounter == 0 || data == null) return null;
                unlocked = Arrays.equals(data, psc);
                errorCounter = unlocked ? 0x07 : errorCounter >> 1;
                return unlocked ? new byte[0] : null;
            case 5:
                if (!unlocked || data == null || data.length != 3) return null;
                psc = data.clone();
                return new byte[0];
            case 6:
                return new byte[]{(byte) errorCounter};
            default:
                return null;
        }
    }

    /** M1: authenticates a sector with key A (type 0 or 0x60) or key B (type 1 or 0x61). */
    public boolean m1Auth(int keyType, int block, byte[] key, byte[] uid) {
        int trailer = (block / 4) * 64 + 48 + (keyType == 1 || keyType == 0x61 ? 10 : 0);
        boolean ok = type == M1 && block >= 0 && block < 64 && key != null
                && (uid == null || Arrays.equals(uid, serial))
                && Arrays.equals(key, Arrays.copyOfRange(memory, trailer, trailer + 6));
        authSector = ok ? block / 4 : -1;
        return ok;
    }

    /** M1: a block of the authenticated sector (key A reads as zeros), or null. */
    public byte[] m1Read(int block) {
        if (block < 0 || block >= 64 || block / 4 != authSector) return null;
        byte[] b = Arrays.copyOfRange(memory, block * 16, block * 16 + 16);
        if (block % 4 == 3) Arrays.fill(b, 0, 6, (byte) 0);
        return b;
    }

    public boolean m1Write(int block, byte[] data) {
        if (block <= 0 || block >= 64 || block / 4 != authSector || data == null || data.length != 16) return false;
        System.arraycopy(data, 0, memory, block * 16, 16);
        return true;
    }

    /**
     * M1 value block operation (1 or 0xC1 increment, 2 or 0xC0 decrement, 3 or 0xC2 restore),
     * the result written to toBlock as a value block.
     */
    public boolean m1Operate(int block, int op, int value, int toBlock) {
        byte[] b = m1Read(block);
        if (b == null || toBlock / 4 != authSector || block % 4 == 3 || toBlock % 4 == 3) return false;
        int v = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | b[3] << 24;
        int inv = (b[4] & 0xff) | (b[5] & 0xff) << 8 | (b[6] & 0xff) << 16 | b[7] << 24;
        if (v != ~inv) return false;
        if (op == 1 || op == 0xC1) v += value;
        else if (op == 2 || op == 0xC0) v -= value;
        else if (op != 3 && op != 0xC2) return false;
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            out[i] = out[i + 8] = (byte) (v >> (8 * i));
            out[i + 4] = (byte) (~v >> (8 * i));
        }
        out[12] = out[14] = (byte) toBlock;
        out[13] = out[15] = (byte) ~toBlock;
        return m1Write(toBlock, out);
    }

    /**
     * ISO15693 request (flags, command, [UID when flag 0x20 is set], parameters): 01 inventory,
     * 20 read single block, 21 write single block. Returns the response (flags byte first).
     */
    public byte[] viccCommand(byte[] cmd) {
        if (type != ISO15693 || cmd == null || cmd.length < 2) return null;
        int p = 2 + ((cmd[0] & 0x20) != 0 ? 8 : 0);
        int blocks = memory.length / 4;
        switch (cmd[1] & 0xff) {
            case 0x01:
                return concat(new byte[]{0, 0}, serial);
            case 0x20:
                if (p >= cmd.length || (cmd[p] & 0xff) >= blocks) return new byte[]{1, 0x10};
                return concat(new byte[]{0}, Arrays.copyOfRange(memory, (cmd[p] & 0xff) * 4, (cmd[p] & 0xff) * 4 + 4));
            case 0x21:
                if (p + 5 > cmd.length || (cmd[p] & 0xff) >= blocks) return new byte[]{1, 0x10};
                System.arraycopy(cmd, p + 1, memory, (cmd[p] & 0xff) * 4, 4);
                return new byte[]{0};
            default:
                return new byte[]{1, 0x01};
        }
    }

    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
