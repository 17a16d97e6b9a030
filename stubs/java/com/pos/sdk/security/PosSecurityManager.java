package com.pos.sdk.security;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor terminal SDK's PED (secure key store, PIN entry, GM chip). A plain device:
 * key entries keep what is written; a key slot is a key type (1 TLK, 2 TMK, 3 PIN, 4 MAC, 5/6 data
 * keys, which share one bank) and an index, and a key written under a source key is decrypted with
 * it (DES/3DES, or SM4 for algorithm 32) and checked against its KCV (the first bytes of the key
 * encrypting zeros). PedCalDes, PedGetMac and the PIN block use the keys in the slots. PIN entry is
 * typed by a cardholder the caller sets in pinEntry: the events come from the call itself. The GM
 * chip computes SM2 and SM3.
 */
public class PosSecurityManager {
    public interface EventListener {
        void onError(PosSecurityManager manager, int errorType, int errorCode);

        void onHwSelfCheckRet(PosSecurityManager manager, int result, int extra);

        void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] firstData, byte[] secondData);

        void onInfo(PosSecurityManager manager, int what, int extra);

        void onKeyboardInput(PosSecurityManager manager, int key);

        void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout);

        void onPedKeyManageRet(PosSecurityManager manager, int result);

        void onPedPinBlockRet(PosSecurityManager manager, int result, byte[] data);

        void onPedVerifyPin(PosSecurityManager manager, int result, byte[] data);
    }

    /** PIN entry errors (event type 131): Enter with no PIN, Cancel. A TLK that is already loaded. */
    public static final int PIN_ERROR = 131, PIN_BYPASS = 65231, PIN_CANCEL = 64524, TLK_EXISTS = 0xFEC7;
    private static final PosSecurityManager INSTANCE = new PosSecurityManager();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    /** Key entries (named files in the PED). */
    public final Map<String, byte[]> keyEntries = new TreeMap<>();
    /** Key slots by bank * 1000 + index. */
    private final Map<Integer, Key> keySlots = new TreeMap<>();
    public final List<EventListener> listeners = new ArrayList<>();
    /** What the cardholder types at the next PIN entry: digits then Enter, "" Enter alone, null Cancel. */
    public String pinEntry;
    /** The keypad the PED showed last (digits at 0-8 and 10, Cancel at 9, Enter at 11) and the layout set for it. */
    public byte[] keys;
    public byte[] keyLayout;
    private final SecureRandom random = new SecureRandom();

    private static final class Key {
        final byte[] value;
        final boolean sm4;

        Key(byte[] value, boolean sm4) {
            this.value = value;
            this.sm4 = sm4;
        }
    }

    public static PosSecurityManager getDefault() {
        return INSTANCE;
    }

    public synchronized void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private static int slot(int type, int index) {
        return (type == 6 ? 5 : type) * 1000 + index;
    }

    /** ECB over whole blocks with the key; null when the data or key does not fit. */
    private static byte[] cipher(Key k, boolean encrypt, byte[] in) {
        try {
            if (k.sm4) {
                if (in.length % 16 != 0) return null;
                SM4Engine e = new SM4Engine();
                e.init(encrypt, new KeyParameter(k.value));
                byte[] out = new byte[in.length];
                for (int i = 0; i < in.length; i += 16) e.processBlock(in, i, out, i);
                return out;
            }
            byte[] key = k.value;
            if (key.length == 16) key = Arrays.copyOf(key, 24);
            if (k.value.length == 16) System.arraycopy(k.value, 0, key, 16, 8);
            String alg = key.length == 8 ? "DES" : "DESede";
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg));
            return c.doFinal(in);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        if (keyInfo == null || keyInfo.key == null) return -1;
        byte[] value = keyInfo.keyBytes();
        if (keyInfo.srcKeyType != 0) {
            Key src = keySlots.get(slot(keyInfo.srcKeyType, keyInfo.srcKeyIdx));
            value = src == null ? null : cipher(src, false, value);
            if (value == null) return -1;
        }
        Key key = new Key(value, keyInfo.algFlag == 32);
        if (kcvInfo != null && kcvInfo.checkMode == 1) {
            byte[] kcv = cipher(key, true, new byte[key.sm4 ? 16 : 8]);
            byte[] given = kcvInfo.checkBuf;
            int n = given == null || given.length == 0 ? -1 : given[0];
            if (kcv == null || n < 0 || n > kcv.length || given.length < n + 1
                    || !Arrays.equals(Arrays.copyOf(kcv, n), Arrays.copyOfRange(given, 1, n + 1))) return -2;
        }
        if (keyInfo.dstKeyType == 1 && keySlots.containsKey(slot(1, keyInfo.dstKeyIdx))) return TLK_EXISTS;
        keySlots.put(slot(keyInfo.dstKeyType, keyInfo.dstKeyIdx), key);
        return 0;
    }

    public synchronized int PedErase() {
        keySlots.clear();
        return 0;
    }

    /** Encrypts (mode 1) or decrypts (0) with the data key at the index. */
    public synchronized int PedCalDes(int keyIdx, int mode, byte[] in, PosByteArray out) {
        Key k = keySlots.get(slot(5, keyIdx));
        byte[] r = k == null || in == null ? null : cipher(k, mode == 1, in);
        if (r == null) return -1;
        out.set(r);
        return 0;
    }

    /**
     * MAC with the MAC key at the index over the zero-padded data: mode 0 CBC, mode 1 the XOR of all
     * blocks encrypted once, mode 2 ANSI X9.19 (single DES CBC with the left half, then the whole
     * key on the last block).
     */
    public synchronized int PedGetMac(int keyIdx, int mode, byte[] in, PosByteArray out) {
        Key k = keySlots.get(slot(4, keyIdx));
        if (k == null || in == null || mode < 0 || mode > 2) return -1;
        int b = k.sm4 ? 16 : 8;
        byte[] data = Arrays.copyOf(in, Math.max(b, (in.length + b - 1) / b * b));
        boolean retail = mode == 2 && !k.sm4 && k.value.length > 8;
        Key step = retail ? new Key(Arrays.copyOf(k.value, 8), false) : k;
        byte[] acc = new byte[b];
        for (int i = 0; i < data.length; i += b) {
            for (int j = 0; j < b; j++) acc[j] ^= data[i + j];
            if (mode != 1) acc = cipher(i + b == data.length && retail ? k : step, true, acc);
            if (acc == null) return -1;
        }
        if (mode == 1) acc = cipher(k, true, acc);
        if (acc == null) return -1;
        out.set(acc);
        return 0;
    }

    public int PedGetRandom(int n, PosByteArray out) {
        byte[] r = new byte[n];
        random.nextBytes(r);
        out.set(r);
        return 0;
    }

    public int PedSetIntervalTime(int first, int next) {
        return 0;
    }

    public synchronized int PedSetKeyEntry(String name, byte[] data) {
        if (name == null || data == null) return -1;
        keyEntries.put(name, data.clone());
        return 0;
    }

    public synchronized int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] d = keyEntries.get(name);
        if (d == null) return -1;
        out.set(d);
        return 0;
    }

    public synchronized String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        for (String n : keyEntries.keySet()) {
            if (prefix == null || n.startsWith(prefix)) names.add(n);
        }
        return names.toArray(new String[0]);
    }

    public synchronized int PedDeleteKeyEntry(String name) {
        return keyEntries.remove(name) == null ? -1 : 0;
    }

    /**
     * Shows the keypad (digits in a new order) and lets the cardholder type pinEntry. Returns the
     * PIN typed, or null when the entry ended in an error event (Cancel, or Enter with no PIN).
     */
    private String typePin(List<EventListener> ls, int timeoutMs) {
        List<Byte> digits = new ArrayList<>();
        for (char c = '0'; c <= '9'; c++) digits.add((byte) c);
        Collections.shuffle(digits, random);
        byte[] k = new byte[12];
        for (int i = 0, d = 0; i < 12; i++) k[i] = i == 9 ? 0x1B : i == 11 ? 0x0D : digits.get(d++);
        keys = k;
        String pin = pinEntry;
        for (EventListener l : ls) l.onKeyboardShow(this, k.clone(), timeoutMs / 1000);
        for (int i = 1; pin != null && i <= pin.length(); i++) {
            for (EventListener l : ls) l.onKeyboardInput(this, i);
        }
        if (pin == null || pin.isEmpty()) {
            for (EventListener l : ls) l.onError(this, PIN_ERROR, pin == null ? PIN_CANCEL : PIN_BYPASS);
            return null;
        }
        return pin;
    }

    private static byte[] bcd(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /**
     * The ISO 9564 format 0 PIN block of the typed PIN and the account digits in panBlock (16 ASCII
     * digits), encrypted with the PIN key at the index; reported as [length, block...].
     */
    public int PedGetPinBlock(int mode, int keyIdx, int format, int timeoutMs, byte[] panBlock, String lengths) {
        Key k;
        synchronized (this) {
            k = keySlots.get(slot(3, keyIdx));
        }
        List<EventListener> ls = listeners();
        if (k == null) {
            for (EventListener l : ls) l.onError(this, PIN_ERROR, -1);
            return -1;
        }
        String pin = typePin(ls, timeoutMs);
        if (pin == null) return 0;
        int width = k.sm4 ? 32 : 16;
        StringBuilder pinField = new StringBuilder("0" + Integer.toHexString(pin.length()).toUpperCase() + pin);
        while (pinField.length() < width) pinField.append('F');
        StringBuilder panField = new StringBuilder(new String(panBlock, 0, 16));
        while (panField.length() < width) panField.insert(0, '0');
        byte[] block = bcd(pinField.toString());
        byte[] pan = bcd(panField.toString());
        for (int i = 0; i < block.length; i++) block[i] ^= pan[i];
        byte[] enc = cipher(k, true, block);
        byte[] data = new byte[enc.length + 1];
        data[0] = (byte) enc.length;
        System.arraycopy(enc, 0, data, 1, enc.length);
        for (EventListener l : ls) l.onPedPinBlockRet(this, 0, data);
        return 0;
    }

    /** Offline PIN: the typed PIN goes to the IC card as a plain VERIFY; reports the card's status word. */
    public int PedVerifyPlainPin(int mode, int iccSlot, int timeoutMs, String lengths) {
        List<EventListener> ls = listeners();
        String pin = typePin(ls, timeoutMs);
        if (pin == null) return 0;
        StringBuilder field = new StringBuilder("2" + Integer.toHexString(pin.length()).toUpperCase() + pin);
        while (field.length() < 16) field.append('F');
        byte[] apdu = new byte[13];
        apdu[1] = 0x20;
        apdu[3] = (byte) 0x80;
        apdu[4] = 8;
        System.arraycopy(bcd(field.toString()), 0, apdu, 5, 8);
        PosByteArray rsp = new PosByteArray(), sw = new PosByteArray();
        int ret = PosCardManager.getDefault().transmitApduToCard(apdu, apdu.length, rsp, sw);
        boolean ok = ret == 0 && sw.buffer[0] == (byte) 0x90 && sw.buffer[1] == 0;
        for (EventListener l : ls) l.onPedVerifyPin(this, ok ? 0 : -1, sw.buffer);
        return 0;
    }

    public int PedCancelPinBlock() {
        return 0;
    }

    public int PedSetKeyLayout(byte[] layout, int mode) {
        if (layout == null) return -1;
        keyLayout = layout.clone();
        return 0;
    }

    public int PedSetWriteKeyResult(int type, int result) {
        return 0;
    }

    public int SysSetWriteKeyResult(int result) {
        return 0;
    }

    /** Raw command to the GM chip: GET CHALLENGE (00 84 00 00 Le) answers random bytes; others 6D00. */
    public int GmTransmitData(byte[] in, PosByteArray out) {
        if (in == null || in.length < 4) return -1;
        if (in[1] != (byte) 0x84) {
            out.set(new byte[]{0x6D, 0x00});
            return 0;
        }
        byte[] r = new byte[in.length > 4 && in[4] != 0 ? (in[4] & 0xff) + 2 : 10];
        random.nextBytes(r);
        r[r.length - 2] = (byte) 0x90;
        r[r.length - 1] = 0;
        out.set(r);
        return 0;
    }

    private static ECDomainParameters domain() {
        return new ECDomainParameters(SM2);
    }

    private static ECPublicKeyParameters publicKey(byte[] key) {
        byte[] k = key.length == 64 ? concat(new byte[]{4}, key) : key;
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(k), domain());
    }

    private static ECPrivateKeyParameters privateKey(byte[] key) {
        return new ECPrivateKeyParameters(new BigInteger(1, key), domain());
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    /** SM2 encryption with the public key (04|X|Y or X|Y); the output is C1|C3|C2... as BouncyCastle orders it. */
    public int GmSM2Encrypt(byte[] key, byte[] in, PosByteArray out) {
        try {
            SM2Engine e = new SM2Engine();
            e.init(true, new ParametersWithRandom(publicKey(key), random));
            out.set(e.processBlock(in, 0, in.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int GmSM2Decrypt(byte[] key, byte[] in, PosByteArray out) {
        try {
            SM2Engine e = new SM2Engine();
            e.init(false, privateKey(key));
            out.set(e.processBlock(in, 0, in.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** SM2 signature (r|s) of the data with the private key, default user ID. */
    public int GmSM2Sign(byte[] key, byte[] in, PosByteArray out) {
        try {
            SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
            s.init(true, new ParametersWithRandom(privateKey(key), random));
            s.update(in, 0, in.length);
            out.set(s.generateSignature());
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int GmSM2Verify(byte[] publicKey, byte[] in, byte[] signature) {
        try {
            SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
            s.init(false, publicKey(publicKey));
            s.update(in, 0, in.length);
            return s.verifySignature(signature) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The SM2 message digest SM3(Z|M), Z from the user ID (key; empty = the default ID) and the public key. */
    public int GmSM2Digest(byte[] key, byte[] publicKey, byte[] in, PosByteArray out) {
        try {
            byte[] id = key == null || key.length == 0 ? "1234567812345678".getBytes() : key;
            ECPublicKeyParameters pub = publicKey(publicKey);
            byte[] z = sm3(new byte[]{(byte) (id.length * 8 >> 8), (byte) (id.length * 8)}, id,
                    field(SM2.getCurve().getA().toBigInteger()), field(SM2.getCurve().getB().toBigInteger()),
                    field(SM2.getG().getAffineXCoord().toBigInteger()), field(SM2.getG().getAffineYCoord().toBigInteger()),
                    field(pub.getQ().getAffineXCoord().toBigInteger()), field(pub.getQ().getAffineYCoord().toBigInteger()));
            out.set(sm3(z, in));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] field(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest d = new SM3Digest();
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    public int GmSM3Digest(byte[] in, PosByteArray out) {
        if (in == null) return -1;
        out.set(sm3(in));
        return 0;
    }
}
