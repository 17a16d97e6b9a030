package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {
    private static final byte[] TMK = bytes("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] WORK_KEY = bytes("11111111111111112222222222222222");
    private final List<String> heard = new ArrayList<>();
    private final PinInputListetn listener = new PinInputListetn() {
        public void onConfirm(byte[] pin, Boolean isNonePin) {
            heard.add("confirm " + new String(pin, StandardCharsets.US_ASCII) + " " + isNonePin);
        }

        public void onCancel() {
            heard.add("cancel");
        }

        public void onInput(int len, int key) {
            heard.add("input " + len);
        }

        public void onError(int errorCode) {
            heard.add("error " + errorCode);
        }
    };
    private Activity activity;
    private Pinpad pinpad;

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] tdes(byte[] key, byte[] data) throws Exception {
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] kcv(byte[] key) throws Exception {
        return Arrays.copyOf(tdes(key, new byte[8]), 4);
    }

    @Before
    public void loadKeys() throws Exception {
        ShadowPosManager.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pinpad = PosManager.create().pinpad(activity);
        assertTrue(pinpad.loadMainKey(1, TMK, kcv(TMK)));
        byte[] encrypted = Arrays.copyOf(tdes(TMK, Arrays.copyOf(WORK_KEY, 8)), 16);
        System.arraycopy(tdes(TMK, Arrays.copyOfRange(WORK_KEY, 8, 16)), 0, encrypted, 8, 8);
        assertTrue(pinpad.loadWorkKey(1, 1, 5, encrypted, kcv(WORK_KEY)));
        assertTrue(pinpad.loadWorkKey(2, 1, 5, encrypted, kcv(WORK_KEY)));
    }

    @Test
    public void keyWithAWrongCheckValueIsRefused() {
        assertFalse(pinpad.loadMainKey(2, TMK, new byte[]{1, 2, 3}));
        assertEquals("loadMainKey:通用错误码：" + Pinpad.PINPAD_KEY_INJECT_ERROR, pinpad.getLastError());
        assertFalse(pinpad.loadMainKey(101, TMK, new byte[0]));
        assertEquals(1, pinpad.isKeyExist(2, 5));
        assertEquals(-1, pinpad.isKeyExist(3, 5));
        assertEquals(-2, pinpad.isKeyExist(4, 5));
    }

    @Test
    public void macDependsOnTheData() {
        byte[] mac = pinpad.calcMAC(5, "0200 amount 100".getBytes(StandardCharsets.US_ASCII));
        assertEquals(8, mac.length);
        assertArrayEquals(mac, pinpad.calcMAC(5, "0200 amount 100".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(Arrays.equals(mac, pinpad.calcMAC(5, "0200 amount 101".getBytes(StandardCharsets.US_ASCII))));
        assertNull(pinpad.calcMAC(6, new byte[8]));
        assertEquals("calcMAC:通用错误码：" + ShadowPosManager.KEY_MISSING, pinpad.getLastError());
    }

    @Test
    public void pedWorkKeysUnderTheMasterKeyMacAndEncipherThePin() throws Exception {
        assertEquals(1, pinpad.writeMK((short) 1, (byte) 16, TMK, (byte) 4, kcv(TMK), (byte) 0, (short) 0));
        byte[] wk = tdes(TMK, WORK_KEY);
        assertEquals(Pinpad.PINPAD_KEY_INJECT_ERROR, pinpad.writeWK((short) 2, (byte) 16, wk, (byte) 4, kcv(TMK), (byte) 4, (short) 1));
        assertEquals(1, pinpad.writeWK((short) 2, (byte) 16, wk, (byte) 4, kcv(WORK_KEY), (byte) 4, (short) 1));
        assertEquals(1, pinpad.writeWK((short) 2, (byte) 16, wk, (byte) 4, kcv(WORK_KEY), (byte) 3, (short) 1));
        byte[] data = "0200 amount 100 ".getBytes(StandardCharsets.US_ASCII);
        byte[] chained = tdes(WORK_KEY, Arrays.copyOf(data, 8));
        for (int i = 0; i < 8; i++) {
            chained[i] ^= data[8 + i];
        }
        byte[] mac = new byte[8];
        assertEquals(1, pinpad.getMAC((short) 2, data, (short) 16, (byte) 0, mac));
        assertArrayEquals(tdes(WORK_KEY, chained), mac);
        ShadowPosManager.press("1234E");
        byte[] block = new byte[8];
        assertEquals(1, pinpad.getPinBlock((short) 2, (byte) 4, "4012345678909".getBytes(StandardCharsets.US_ASCII), (byte) 0, block));
        assertArrayEquals(tdes(WORK_KEY, bytes("041274EDCBA9876F")), block);
    }

    @Test
    public void dukptPinBlockIsTheOneOfAnsiX924() {
        byte[] initialKey = bytes("6AC292FAA1315B4D858AB3A3D7D5933A");
        assertEquals(1, pinpad.writeTIK((byte) 1, (byte) 0, (byte) 16, initialKey, bytes("FFFF9876543210E00000"), (byte) 0, new byte[0]));
        assertEquals(1, pinpad.dukptIncKSN((byte) 1));
        ShadowPosManager.press("1234E");
        byte[] block = new byte[8];
        byte[] ksn = new byte[10];
        assertEquals(1, pinpad.getPinDukpt((byte) 1, (byte) 4, "4012345678909".getBytes(StandardCharsets.US_ASCII), (byte) 0, block, ksn));
        assertArrayEquals(bytes("1B9C1845EB993A7A"), block);
        assertArrayEquals(bytes("FFFF9876543210E00001"), ksn);
    }

    @Test
    public void dukptMacTakesNoMoreDataThanItsOneByteLengthCarries() {
        assertEquals(1, pinpad.writeTIK((byte) 1, (byte) 0, (byte) 16, bytes("6AC292FAA1315B4D858AB3A3D7D5933A"), bytes("FFFF9876543210E00000"), (byte) 0, new byte[0]));
        assertEquals(1, pinpad.getMacDukpt((byte) 1, new byte[255], (byte) 0, new byte[8], new byte[10]));
        assertEquals(-101, pinpad.getMacDukpt((byte) 1, new byte[256], (byte) 0, new byte[8], new byte[10]));
    }

    @Test
    public void userKeyUnderAnUpdatedMasterKeyEncryptsTheSelectedString() throws Exception {
        assertEquals(1, pinpad.updateMasterKey(3, new byte[16], TMK));
        assertEquals(1, pinpad.updateUserKey(3, 7, tdes(TMK, WORK_KEY)));
        assertEquals(1, pinpad.selectKey(Pinpad.KEY_TYPE_MASTER, 3, 7, Pinpad.ALGORITH_3DES));
        byte[] data = "track 2 data 123".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = new byte[16];
        assertEquals(1, pinpad.encryptString(data, cipher));
        assertArrayEquals(tdes(WORK_KEY, data), cipher);
    }

    @Test
    public void masterKeyTenIsSelectedForMacAndEncryption() throws Exception {
        assertEquals(1, pinpad.updateMasterKey(10, new byte[16], TMK));
        assertEquals(1, pinpad.updateUserKey(10, 7, tdes(TMK, WORK_KEY)));
        assertEquals(1, pinpad.selectKey(Pinpad.KEY_TYPE_MASTER, 10, 7, Pinpad.ALGORITH_3DES));
        byte[] data = "track 2 data 123".getBytes(StandardCharsets.US_ASCII);
        assertEquals(1, pinpad.calcMAC(data, 0, new byte[8]));
        byte[] cipher = new byte[16];
        assertEquals(1, pinpad.encryptString(data, cipher));
        assertArrayEquals(tdes(WORK_KEY, data), cipher);
    }

    private Bundle pinParam(int pinLimit, int timeoutS) {
        Bundle param = new Bundle();
        param.putByteArray("pan", "6222021234567890123".getBytes(StandardCharsets.US_ASCII));
        param.putInt("pinlimit", pinLimit);
        param.putInt("timeout", timeoutS);
        return param;
    }

    @Test
    public void pinEnteredOnTheKeypadComesBackAsAPinBlock() throws Exception {
        pinpad.startPinInput(5, pinParam(6, 60), listener, activity);
        ShadowPosManager.press("1234567DE");
        assertTrue(Loop.until(() -> heard.stream().anyMatch(s -> s.startsWith("confirm")), 5000));
        assertEquals(Arrays.asList("input 1", "input 2", "input 3", "input 4", "input 5", "input 6", "input 5"),
                heard.subList(0, 7));
        String last = heard.get(heard.size() - 1);
        assertTrue(last, last.matches("confirm [0-9A-F]{16} false"));
    }

    @Test
    public void cancelKeyEndsTheInput() throws Exception {
        pinpad.startPinInput(5, pinParam(6, 60), listener, activity);
        ShadowPosManager.press("12C");
        assertTrue(Loop.until(() -> heard.contains("cancel"), 5000));
    }

    @Test
    public void totalTimeoutClosesTheKeypad() throws Exception {
        pinpad.startPinInput(5, pinParam(0, 1), listener, activity);
        assertTrue(Loop.until(() -> pinpad.getLastError().equals("startPinInput:总时间超时"), 5000));
        assertEquals(0, heard.size());
    }

    @Test
    public void badPinLengthFailsBeforeTheKeypad() {
        pinpad.startPinInput(5, pinParam(5, 60), listener, activity);
        assertEquals("startPinInput:pin length is no in{0,6,7,8,9,10,11,12}", pinpad.getLastError());
        assertEquals(0, heard.size());
    }
}
