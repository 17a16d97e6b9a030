package cn.com.lornelix;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the key store of the terminal's PED, the secure part of libcloudpos behind
 * PosManager's ped* and pinpad* natives, which ShadowPosManager answers from it: DES and triple-DES
 * keys by type and index, RSA public keys, DUKPT groups (initial key and key serial number, with
 * the key derivation of ANSI X9.24-1 on the JCE), the CUP pad's user keys under its master keys,
 * key components being injected, the pad's passwords A and B, the key tag, the keypad's layout
 * and the lines of text on its screen.
 */
final class PedKeys {
    static final int TLK = 1;
    static final int TMK = 2;
    static final int PIN_KEY = 3;
    static final int MAC_KEY = 4;
    static final int DATA_KEY = 5;
    static final int DUKPT = 6;
    static final int RSA = 7;
    static final long PIN_VARIANT = 0xFFL;
    static final long MAC_VARIANT = 0xFF00L;
    static final long DATA_VARIANT = 0xFF0000L;
    private static final long COUNTER = 0x1FFFFFL;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Keys by type << 16 | index. */
    final Map<Integer, byte[]> keys = new HashMap<>();
    /** Modulus and exponent by index. */
    final Map<Integer, BigInteger[]> rsa = new HashMap<>();
    /** Initial key and 10-byte KSN by group. */
    final Map<Integer, byte[][]> dukpt = new HashMap<>();
    /** CUP user keys by master key << 8 | user key. */
    final Map<Integer, byte[]> userKeys = new HashMap<>();
    /** The first component (then the whole key, until it is installed) of the TLK [1] and TMK [2]. */
    final byte[][] firstComponent = new byte[3][];
    final byte[][] injected = new byte[3][];
    /** Passwords A [1] and B [2], factory set. */
    final byte[][] passwords = {null, "00000000".getBytes(), "00000000".getBytes()};
    final boolean[] mayUpdate = new boolean[3];
    final byte[][] newPasswords = new byte[3][];
    byte[] tag = new byte[8];
    final byte[] layout = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    final Map<Integer, byte[]> lines = new HashMap<>();

    static int id(int type, int index) {
        return type << 16 | index & 0xFFFF;
    }

    byte[] key(int type, int index) {
        return keys.get(id(type, index));
    }

    /** Mode 0: the CBC MAC of ANSI X9.9 (zero padding); 1: the blocks XORed, then encrypted. */
    static byte[] mac(byte[] key, byte[] data, int len, int mode) {
        if (mode == 0) {
            return ShadowPosManager.cbcMac(key, data, len);
        }
        if (mode != 1) {
            return null;
        }
        byte[] block = new byte[8];
        for (int i = 0; i < len; i++) {
            block[i % 8] ^= data[i];
        }
        return ShadowPosManager.tdes(key, block, Cipher.ENCRYPT_MODE, false);
    }

    private static long toLong(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 8).getLong();
    }

    private static byte[] bytes(long... values) {
        ByteBuffer b = ByteBuffer.allocate(8 * values.length);
        for (long v : values) {
            b.putLong(v);
        }
        return b.array();
    }

    private static long des(long key, long data) {
        return toLong(ShadowPosManager.tdes(bytes(key), bytes(data), Cipher.ENCRYPT_MODE, false), 0);
    }

    /**
     * ANSI X9.24-1: the key of the KSN whose right 8 bytes are ksnRight, reached from the initial
     * key by the non-reversible key generation for each counter bit, with a variant XORed into
     * both halves.
     */
    static byte[] dukptKey(byte[] initialKey, byte[] ksnRight, long variant) {
        long register = toLong(ksnRight, 0) & ~COUNTER;
        long counter = toLong(ksnRight, 0) & COUNTER;
        long left = toLong(initialKey, 0);
        long right = toLong(initialKey, 8);
        for (long bit = 0x100000L; bit != 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                register |= bit;
                long newRight = des(left, register ^ right) ^ right;
                long c0 = 0xC0C0C0C000000000L;
                left = des(left ^ c0, register ^ right ^ c0) ^ right ^ c0;
                right = newRight;
            }
        }
        return bytes(left ^ variant, right ^ variant);
    }

    /** The next counter with at most ten one bits; false once the counter is used up. */
    static boolean increment(byte[] ksn) {
        long register = toLong(ksn, 2);
        long counter = register & COUNTER;
        do {
            counter++;
        } while (Long.bitCount(counter) > 10);
        if (counter > COUNTER) {
            return false;
        }
        System.arraycopy(bytes(register & ~COUNTER | counter), 0, ksn, 2, 8);
        return true;
    }

    /** The plain value raised to the exponent, modulo the modulus, as many bytes as the modulus. */
    static byte[] rsa(BigInteger[] key, byte[] value) {
        int len = (key[0].bitLength() + 7) / 8;
        byte[] out = new BigInteger(1, value).modPow(key[1], key[0]).toByteArray();
        byte[] fixed = new byte[len];
        int n = Math.min(len, out.length);
        System.arraycopy(out, out.length - n, fixed, len - n, n);
        return fixed;
    }

    /**
     * The PIN enciphered for a card, as EMV builds it: 7F, the PIN in format 2, the 8 challenge
     * bytes, random filler to the modulus length, under the RSA key.
     */
    static byte[] rsaPinBlock(BigInteger[] key, String pin, byte[] challenge) {
        byte[] block = new byte[(key[0].bitLength() + 7) / 8];
        RANDOM.nextBytes(block);
        block[0] = 0x7F;
        System.arraycopy(ShadowPosManager.pinField(2, pin), 0, block, 1, 8);
        System.arraycopy(Arrays.copyOf(challenge, 8), 0, block, 9, 8);
        return rsa(key, block);
    }
}
