package com.pos.sdk.security;

import com.pos.sdk.utils.PosByteArray;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor terminal SDK's PED (secure key store, PIN entry, GM chip). A plain device:
 * key entries and key slots keep what is written, DES runs on the key in a slot, PIN entry and the GM
 * chip answer that the operation is not there (-1).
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

    private static final PosSecurityManager INSTANCE = new PosSecurityManager();
    /** Key entries (named files in the PED). */
    public final Map<String, byte[]> keyEntries = new TreeMap<>();
    /** Key slots by index, as written (the type written last to an index wins). */
    public final Map<Integer, PedKeyInfo> keySlots = new TreeMap<>();
    public final List<EventListener> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public static PosSecurityManager getDefault() {
        return INSTANCE;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int PedWriteKey(PedKeyInfo keyInfo, PedKcvInfo kcvInfo) {
        if (keyInfo == null || keyInfo.key == null) return -1;
        keySlots.put(keyInfo.dstKeyIdx, keyInfo);
        return 0;
    }

    public int PedErase() {
        keySlots.clear();
        return 0;
    }

    /** DES (8-byte key) or triple DES (16/24) in ECB over the key in the slot; mode 1 encrypts, 0 decrypts. */
    public int PedCalDes(int keyIdx, int mode, byte[] in, PosByteArray out) {
        PedKeyInfo k = keySlots.get(keyIdx);
        if (k == null || in == null || in.length % 8 != 0) return -1;
        try {
            byte[] key = k.keyBytes();
            String alg = key.length == 8 ? "DES" : "DESede";
            if (key.length == 16) {
                byte[] k24 = new byte[24];
                System.arraycopy(key, 0, k24, 0, 16);
                System.arraycopy(key, 0, k24, 16, 8);
                key = k24;
            }
            Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
            c.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg));
            out.set(c.doFinal(in));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int PedGetMac(int keyIdx, int mode, byte[] in, PosByteArray out) {
        return -1;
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

    public int PedSetKeyEntry(String name, byte[] data) {
        if (name == null || data == null) return -1;
        keyEntries.put(name, data.clone());
        return 0;
    }

    public int PedGetKeyEntry(String name, PosByteArray out) {
        byte[] d = keyEntries.get(name);
        if (d == null) return -1;
        out.set(d);
        return 0;
    }

    public String[] PedListKeyEntry(String prefix) {
        List<String> names = new ArrayList<>();
        for (String n : keyEntries.keySet()) {
            if (prefix == null || n.startsWith(prefix)) names.add(n);
        }
        return names.toArray(new String[0]);
    }

    public int PedDeleteKeyEntry(String name) {
        return keyEntries.remove(name) == null ? -1 : 0;
    }

    public int PedGetPinBlock(int mode, int keyIdx, int format, int timeoutMs, byte[] panBlock, String lengths) {
        return -1;
    }

    public int PedVerifyPlainPin(int mode, int iccSlot, int timeoutMs, String lengths) {
        return -1;
    }

    public int PedCancelPinBlock() {
        return 0;
    }

    public int PedSetKeyLayout(byte[] layout, int mode) {
        return -1;
    }

    public int PedSetWriteKeyResult(int type, int result) {
        return 0;
    }

    public int SysSetWriteKeyResult(int result) {
        return 0;
    }

    public int GmTransmitData(byte[] in, PosByteArray out) {
        return -1;
    }

    public int GmSM2Encrypt(byte[] key, byte[] in, PosByteArray out) {
        return -1;
    }

    public int GmSM2Decrypt(byte[] key, byte[] in, PosByteArray out) {
        return -1;
    }

    public int GmSM2Sign(byte[] key, byte[] in, PosByteArray out) {
        return -1;
    }

    public int GmSM2Digest(byte[] key, byte[] publicKey, byte[] in, PosByteArray out) {
        return -1;
    }

    public int GmSM2Verify(byte[] publicKey, byte[] in, byte[] signature) {
        return -1;
    }

    public int GmSM3Digest(byte[] in, PosByteArray out) {
        return -1;
    }
}
