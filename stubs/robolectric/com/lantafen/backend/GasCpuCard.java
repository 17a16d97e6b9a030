package com.lantafen.backend;

import static com.sollanex.tkb.btjar.peer.ZrCard.cat;
import static com.sollanex.tkb.btjar.peer.ZrCard.hex;

import cn.com.lornelix.ReaderCard;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a CPU gas card (a device) in a reader's slot: one application, selected by its
 * file id (the ZR card's DF01, the CangNan cards' 3F01 and 3F02) or its AID (the TianXin card),
 * with binary files by short file id, a PIN, an electronic purse and three keys. It answers the
 * APDUs of the card scripts: select, verify PIN, read and update binary (plain, or with a MAC
 * under the maintain key and the last challenge), get balance, get challenge, internal and
 * external authentication under the auth key, and initialize for load and credit for load (the
 * PBOC load: session key from the load key, MAC1 and MAC2 checked).
 */
public class GasCpuCard implements ReaderCard {
    public static final String ZR = "DF01", CN_JE = "3F01", CN_QL = "3F02";
    public static final String TX = "424A47415347464350554B414249414F";
    public static final byte[] LOAD_KEY = hex("0F0E0D0C0B0A09080706050403020100");
    public static final byte[] MAINTAIN_KEY = hex("00112233445566778899AABBCCDDEEFF");
    public static final byte[] AUTH_KEY = hex("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");

    public final String app;
    public final Map<Integer, byte[]> files = new HashMap<>();
    public byte[] pin;
    public int balance, loadCount;
    public byte[] loadKey = LOAD_KEY, maintainKey = MAINTAIN_KEY, authKey = AUTH_KEY;
    private final byte[] atr = hex("3B6900FF4A50B0010203040506070809");
    private final SecureRandom random = new SecureRandom();
    private boolean selected;
    private byte[] challenge, sk, loadData;

    /** A card of the application app (a file id or an AID, hex) with the PIN given (hex). */
    public GasCpuCard(String app, String pin, int... sfiSizes) {
        this.app = app;
        this.pin = hex(pin);
        for (int i = 0; i < sfiSizes.length; i += 2) {
            files.put(sfiSizes[i], new byte[sfiSizes[i + 1]]);
        }
    }

    /** Puts bytes (hex) into a file at an offset. */
    public GasCpuCard put(int sfi, int offset, String data) {
        byte[] b = hex(data);
        System.arraycopy(b, 0, files.get(sfi), offset, b.length);
        return this;
    }

    /** The bytes (hex) of a file at an offset. */
    public String get(int sfi, int offset, int len) {
        return str(Arrays.copyOfRange(files.get(sfi), offset, offset + len));
    }

    public byte[] atr() {
        return atr.clone();
    }

    public synchronized byte[] transmit(byte[] a) {
        try {
            return answer(a);
        } catch (RuntimeException e) {
            return hex("6F00");
        }
    }

    private byte[] answer(byte[] a) {
        int cla = a[0] & 0xff, ins = a[1] & 0xff;
        byte[] data = Arrays.copyOfRange(a, Math.min(5, a.length), a.length);
        if (ins == 0xa4) {
            selected = str(data).equalsIgnoreCase(app);
            return sw(selected ? 0x9000 : 0x6a82);
        }
        if (!selected) {
            return sw(0x6985);
        }
        switch (ins) {
            case 0x20:
                return sw(Arrays.equals(data, pin) ? 0x9000 : 0x63c2);
            case 0xb0: {
                byte[] file = files.get(a[2] & 0x1f);
                int off = a[3] & 0xff, len = a[4] & 0xff;
                if (file == null) return sw(0x6a82);
                if (off + len > file.length) return sw(0x6b00);
                return cat(Arrays.copyOfRange(file, off, off + len), sw(0x9000));
            }
            case 0xd6:
                return update(a, cla == 0x04 ? data.length - 4 : data.length);
            case 0x5c:
                return cat(int4(balance), sw(0x9000));
            case 0x84:
                challenge = new byte[a[4] & 0xff];
                random.nextBytes(challenge);
                return cat(challenge, sw(0x9000));
            case 0x88:
                return cat(des3(authKey, data), sw(0x9000));
            case 0x82: {
                boolean ok = challenge != null && Arrays.equals(data, des3(authKey, challenge));
                challenge = null;
                return sw(ok ? 0x9000 : 0x6300);
            }
            case 0x50: {
                // key index, amount, terminal: answers balance, count, key version, algorithm, random, MAC1
                byte[] rnd = new byte[4];
                random.nextBytes(rnd);
                byte[] count = {(byte) (loadCount >> 8), (byte) loadCount};
                sk = des3(loadKey, cat(rnd, count, hex("8000")));
                loadData = Arrays.copyOfRange(data, 1, 11);
                byte[] mac1 = mac(sk, cat(int4(balance), Arrays.copyOf(loadData, 4), new byte[]{2}, Arrays.copyOfRange(loadData, 4, 10)));
                return cat(int4(balance), count, hex("0101"), rnd, mac1, sw(0x9000));
            }
            case 0x52: {
                if (loadData == null) return sw(0x6985);
                byte[] mac2 = mac(sk, cat(Arrays.copyOf(loadData, 4), new byte[]{2}, Arrays.copyOfRange(loadData, 4, 10), Arrays.copyOf(data, 7)));
                if (!Arrays.equals(mac2, Arrays.copyOfRange(data, 7, 11))) return sw(0x9302);
                balance += (int) int4(loadData, 0);
                loadCount++;
                loadData = null;
                return cat(Arrays.copyOf(des3(loadKey, cat(int4(balance), int4(loadCount))), 4), sw(0x9000));
            }
            default:
                return sw(0x6d00);
        }
    }

    /** Update binary; with CLA 04 the last 4 bytes are a MAC over header and data, under the challenge. */
    private byte[] update(byte[] a, int len) {
        if ((a[0] & 0xff) == 0x04) {
            if (challenge == null) return sw(0x6984);
            byte[] expected = pbocMac(maintainKey, Arrays.copyOf(challenge, 8), Arrays.copyOf(a, 5 + len));
            challenge = null;
            if (!Arrays.equals(expected, Arrays.copyOfRange(a, 5 + len, 9 + len))) return sw(0x6988);
        }
        byte[] file = files.get(a[2] & 0x1f);
        if (file == null) return sw(0x6a82);
        if ((a[3] & 0xff) + len > file.length) return sw(0x6b00);
        System.arraycopy(a, 5, file, a[3] & 0xff, len);
        return sw(0x9000);
    }

    /** Single-DES MAC (4 bytes) with an 8-byte key, zero IV, 80-padding: the load's MAC1 and MAC2. */
    static byte[] mac(byte[] key8, byte[] data) {
        return Arrays.copyOf(chain(key8, new byte[8], data), 4);
    }

    /** PBOC 3DES MAC (4 bytes): DES chain under the left key, the retail ending with the right key. */
    static byte[] pbocMac(byte[] key16, byte[] iv, byte[] data) {
        byte[] block = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key16, 8, 16), chain(key16, iv, data));
        return Arrays.copyOf(des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key16, 8), block), 4);
    }

    private static byte[] chain(byte[] key, byte[] iv, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] block = iv.clone();
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) block[j] ^= padded[i + j];
            block = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key, 8), block);
        }
        return block;
    }

    static byte[] des3(byte[] key16, byte[] data) {
        byte[] out = des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key16, 8), data);
        out = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key16, 8, 16), out);
        return des(Cipher.ENCRYPT_MODE, Arrays.copyOf(key16, 8), out);
    }

    private static byte[] des(int mode, byte[] key8, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key8, "DES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] int4(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static long int4(byte[] b, int off) {
        return ((b[off] & 0xffL) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    public static String str(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
