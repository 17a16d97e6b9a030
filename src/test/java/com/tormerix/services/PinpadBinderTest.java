package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.card.VirtualCard;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.callback.DataCallback;
import app.emv2.HexUtils;
import app.emv2.PosSettings;

/** PED keys, crypto, PIN entry, GM chip and tamper response through ServiceManager's pinpad. */
@RunWith(RobolectricTestRunner.class)
public class PinpadBinderTest {
    private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";
    private static final String WORK = "00112233445566778899AABBCCDDEEFF";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PosSecurityManager ped = PosSecurityManager.getDefault();
    private PinpadBinder pinpad;
    private final Events events = new Events();

    static class Events implements DataCallback {
        final List<String> list = new ArrayList<>();
        byte[] keys;

        public void onCancel() {
            list.add("cancel");
        }

        public void onError(int code) {
            list.add("error " + code);
        }

        public void onData(byte[] data) {
            keys = data;
            list.add("keys");
        }

        public void onChunk(byte[] data, boolean last) {
            list.add("block " + (data == null ? null : new String(data)) + " " + last);
        }

        public void onInput(int count, int escape) {
            list.add("input " + count);
        }
    }

    @Before
    public void setUp() throws Exception {
        ped.PedErase();
        ped.keyEntries.clear();
        ped.listeners.clear();
        ServiceManager.getInstence().forceinit(app, () -> { });
        pinpad = ServiceManager.getInstence().getPinpad();
        pinpad.setPinpadMode(1);
        pinpad.setOnPinInputListener(events);
    }

    static byte[] hex(String s) {
        return HexUtils.parseHex(s, s.length());
    }

    static String str(byte[] b) {
        return HexUtils.toHexString(b, 0, b.length);
    }

    static byte[] des(String key, byte[] data, boolean encrypt) throws Exception {
        byte[] k = Arrays.copyOf(hex(key), 24);
        System.arraycopy(k, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    static String under(String key, String clear) throws Exception {
        return str(des(key, hex(clear), true));
    }

    static String kcv(String key) throws Exception {
        return str(des(key, new byte[8], true)).substring(0, 8);
    }

    @Test
    public void onlinePinGivesTheFormat0BlockUnderThePinKey() throws Exception {
        assertTrue(pinpad.loadMainKey(TMK));
        assertTrue(pinpad.loadPinKey(under(TMK, WORK), kcv(WORK)));
        ped.pinEntry = "1234";
        pinpad.inputOnlinePin("6225880123456789", new byte[]{4, 6});
        // PIN field 041234FFFFFFFFFF XOR account field 0000588012345678
        String block = str(des(WORK, hex("04126C7FEDCBA987"), true));
        assertEquals(Arrays.asList("keys", "input 1", "input 2", "input 3", "input 4", "block " + block + " false"), events.list);
        assertEquals(block, str(PosSettings.getInstance().capkRecords[52].data));
    }

    @Test
    public void limitedOnlinePinUsesThePinKeyWhateverItsInputTime() throws Exception {
        assertTrue(pinpad.loadMainKey(TMK));
        assertTrue(pinpad.loadPinKey(under(TMK, WORK), kcv(WORK)));
        ped.pinEntry = "1234";
        pinpad.inputOnlinePin("6225880123456789", new byte[]{4, 6}, 30000);
        String block = str(des(WORK, hex("04126C7FEDCBA987"), true));
        assertEquals("block " + block + " false", events.list.get(events.list.size() - 1));
    }

    @Test
    public void pinEntryEndsInBypassOrCancel() throws Exception {
        pinpad.loadMainKey(TMK);
        pinpad.loadPinKey(under(TMK, WORK), null);
        ped.pinEntry = "";
        pinpad.inputOnlinePin(null, new byte[]{0, 4});
        ped.pinEntry = null;
        pinpad.inputOnlinePin("6225880123456789", new byte[]{4});
        assertEquals(Arrays.asList("keys", "block null true", "keys", "cancel"), events.list);
    }

    @Test
    public void localKeypadModeOrdersTheKeysAndMapsTheLayoutToTheShuffledPad() throws Exception {
        pinpad.loadMainKey(TMK);
        pinpad.loadPinKey(under(TMK, WORK), null);
        pinpad.setPinpadMode(0);
        pinpad = new PinpadBinder(app);
        Events ordered = new Events() {
            @Override
            public void onData(byte[] data) {
                super.onData(data);
                byte[] layout = new byte[96];
                for (int i = 0; i < 96; i++) layout[i] = (byte) (i / 8);
                try {
                    pinpad.setPinpadLayout(layout);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        pinpad.setOnPinInputListener(ordered);
        ped.pinEntry = "12";
        pinpad.inputOnlinePin("6225880123456789", new byte[]{2});
        for (int i = 0; i <= 10; i++) {
            if (i == 9) continue;
            int digitBlock = ped.keys[i] == '0' ? 10 : ped.keys[i] - '1';
            assertEquals("key " + i, digitBlock, ped.keyLayout[i * 8]);
        }
        assertEquals("123456789\u001b0\r", new String(ordered.keys));
    }

    @Test
    public void onlineKeypadModePassesThePedKeysOn() throws Exception {
        pinpad.loadMainKey(TMK);
        pinpad.loadPinKey(under(TMK, WORK), null);
        ped.pinEntry = "12";
        pinpad.inputOnlinePin("6225880123456789", new byte[]{2});
        assertArrayEquals(ped.keys, events.keys);
    }

    @Test
    public void offlinePinIsVerifiedByTheCard() throws Exception {
        VirtualCard card = new VirtualCard(VirtualCard.CPU, new byte[]{1, 2, 3, 4});
        card.offlinePin = "4321";
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, card);
        try {
            assertEquals(1, ServiceManager.getInstence().getCard().openCPUAndDetect());
            ped.pinEntry = "1111";
            pinpad.inputOfflinePin(new byte[]{4}, 30);
            assertEquals(2, card.pinTries);
            ped.pinEntry = "4321";
            pinpad.inputOfflinePin(new byte[]{4}, 30);
            assertEquals(3, card.pinTries);
            assertEquals("input 4", events.list.get(events.list.size() - 1));
        } finally {
            PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, null);
            PosCardManager.getDefault().close();
        }
    }

    @Test
    public void dataKeysEncryptAndDecryptWithTheClearKey() throws Exception {
        pinpad.loadMainKey(TMK);
        assertTrue(pinpad.loadTDKey(under(TMK, WORK), null));
        String data = "1122334455667788AABBCCDDEEFF0011";
        String enc = pinpad.encryptData(2, data);
        assertEquals(under(WORK, data), enc);
        assertEquals(enc, pinpad.encryptData(5, data));
        assertEquals(data, pinpad.decryptData(2, enc));
        // length "21" + track with '=' as 'D', zero-padded to whole blocks
        assertEquals(under(WORK, "216225880123456789D2512000000000"), pinpad.encryptMagTrack("6225880123456789=2512"));
    }

    @Test
    public void aKeyWithTheWrongCheckValueIsRefused() throws Exception {
        pinpad.loadMainKey(TMK);
        assertFalse(pinpad.loadPinKey(under(TMK, WORK), "00000000"));
        assertTrue(pinpad.loadPinKey(under(TMK, WORK), kcv(WORK)));
        assertTrue(pinpad.loadMacKeyNotDecrpt(WORK));
    }

    @Test
    public void cupMacIsComputedOverTheMacDataKey() throws Exception {
        pinpad.loadMainKey(TMK);
        assertTrue(pinpad.loadMacKey(under(TMK, WORK), null));
        // one block: its hex text, first half encrypted, XOR second half, encrypted again
        byte[] text = "0102030405060708".getBytes();
        byte[] first = des(WORK, Arrays.copyOf(text, 8), true);
        for (int i = 0; i < 8; i++) first[i] ^= text[8 + i];
        String mac = str(str(des(WORK, first, true)).substring(0, 8).getBytes());
        assertEquals(mac, pinpad.calcMAC("0102030405060708", 3));
        assertEquals(16, pinpad.calcMAC("0102030405060708", 0).length());
        assertNotEquals(pinpad.getRandom(8), pinpad.getRandom(8));
    }

    @Test
    public void areaKeysRunThroughTheProtectKeyAndTheirOwners() throws Exception {
        String tlk = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8";
        assertTrue(pinpad.loadProtectKeyByArea(1, tlk));
        assertTrue(pinpad.loadMainKeyWithKcvByArea(1, 1, under(tlk, TMK), kcv(TMK)));
        assertTrue(pinpad.loadTDKeyByArea(1, 1, under(TMK, WORK), null));
        String data = "1122334455667788";
        assertEquals(under(WORK, data), pinpad.encryptDataByArea(1, 1, 2, data));
        assertTrue(pinpad.OwnerPermission(1, 1, 6));
        pinpad.addKeyOwner(1, 1, 6, "other.app");
        pinpad.deleteKeyOwner(1, 1, 6, app.getPackageName());
        assertFalse(pinpad.OwnerPermission(1, 1, 6));
        try {
            pinpad.encryptMagTrackByArea(1, 1, "6225880123456789=2512");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("owner"));
        }
    }

    @Test
    public void areaOneKeepsAMainKeyForEachIndex() throws Exception {
        pinpad.loadMainKeyByArea(1, 1, TMK);
        pinpad.loadMainKeyByArea(1, 2, "FEDCBA98765432100123456789ABCDEF");
        assertTrue(pinpad.loadTDKeyByArea(1, 1, under(TMK, WORK), null));
        assertEquals(under(WORK, "1122334455667788"), pinpad.encryptDataByArea(1, 1, 2, "1122334455667788"));
    }

    @Test
    public void areaDataKeysRefuseAnAppOffTheirOwnerList() throws Exception {
        pinpad.loadMainKeyByArea(1, 1, TMK);
        assertTrue(pinpad.loadTDKeyByArea(1, 1, under(TMK, WORK), null));
        pinpad.addKeyOwner(1, 1, 6, "other.app");
        pinpad.deleteKeyOwner(1, 1, 6, app.getPackageName());
        try {
            pinpad.encryptDataByArea(1, 1, 2, "1122334455667788");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("owner"));
        }
        try {
            pinpad.decryptDataByArea(1, 1, 2, "1122334455667788");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("owner"));
        }
    }

    @Test
    public void sm4AreaKeysEncryptWithSm4() throws Exception {
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(hex(TMK)));
        byte[] workUnderTmk = new byte[16], data = hex("1122334455667788AABBCCDDEEFF0011"), expected = new byte[16];
        sm4.processBlock(hex(WORK), 0, workUnderTmk, 0);
        assertTrue(pinpad.loadMainKeySM4ByArea(2, 1, TMK));
        assertTrue(pinpad.loadTDKeySM4ByArea(2, 1, str(workUnderTmk), null));
        sm4.init(true, new KeyParameter(hex(WORK)));
        sm4.processBlock(data, 0, expected, 0);
        assertEquals(str(expected), pinpad.encryptDataSM4ByArea(2, 1, 2, str(data)));
    }

    @Test
    public void aSecondProtectKeyFormatsThePed() throws Exception {
        String tlk1 = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8", tlk2 = "C1C2C3C4C5C6C7C8D1D2D3D4D5D6D7D8";
        assertTrue(pinpad.loadProtectKeyNew(tlk1));
        assertTrue(pinpad.loadMainKeyWithKcvNew(1, under(tlk1, TMK), kcv(TMK)));
        assertTrue(pinpad.loadProtectKeyNew(tlk2));
        assertFalse(pinpad.loadMainKeyWithKcvNew(1, under(tlk1, TMK), kcv(TMK)));
        assertTrue(pinpad.loadMainKeyWithKcvNew(1, under(tlk2, TMK), kcv(TMK)));
    }

    @Test
    public void tamperClearsTheStoredKeysOnlyForState1() throws Exception {
        pinpad.loadMainKeyByArea(1, 1, TMK);
        assertTrue(pinpad.loadTDKeyByArea(1, 1, under(TMK, WORK), null));
        app.sendBroadcast(new Intent("com.pos.action.HW_SENSOR_TRIGGERED").putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(under(WORK, "1122334455667788"), pinpad.encryptDataByArea(1, 1, 2, "1122334455667788"));
        app.sendBroadcast(new Intent("com.pos.action.HW_SENSOR_TRIGGERED").putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ENCKEY.key"), new ArrayList<>(ped.keyEntries.keySet()));
        try {
            pinpad.encryptDataByArea(1, 1, 2, "1122334455667788");
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void systemPinpadServiceAnswersByBroadcast() throws Exception {
        pinpad.loadMainKeyByArea(1, 1, TMK);
        pinpad.loadPinKeyByArea(1, 1, under(TMK, WORK), null);
        ShadowSystemProperties.override("ro.scan.ifpinpadservicesupport", "true");
        pinpad.inputOnlinePinByArea(1, 1, "6225880123456789", new byte[]{4});
        Intent start = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("startgetpinblock", start.getAction());
        assertEquals("6225880123456789", start.getStringExtra("panblock"));
        app.sendBroadcast(new Intent("recvpinblock").putExtra("resultCode", 0).putExtra("resultData", "ABCD".getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("block ABCD false"), events.list);
    }

    @Test
    public void gmChipComputesSm2AndSm3() throws Exception {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                str(pinpad.GM_SM3_Digest("abc".getBytes()).buffer));
        byte[] d = hex("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8");
        byte[] q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(new BigInteger(1, d)).normalize().getEncoded(false);
        PosByteArray sig = pinpad.GM_SM2_Sign(d, "message".getBytes());
        assertTrue(pinpad.GM_SM2_Verify(q, "message".getBytes(), sig.buffer));
        assertFalse(pinpad.GM_SM2_Verify(q, "messagf".getBytes(), sig.buffer));
        PosByteArray cipher = pinpad.GM_SM2_Encrypt(q, "secret".getBytes());
        assertEquals("secret", new String(pinpad.GM_SM2_Decrypt(d, cipher.buffer).buffer));
        assertEquals(32, pinpad.GM_SM2_Digest(new byte[0], q, "message".getBytes()).len);
        assertNull(pinpad.GM_SM2_Decrypt(d, "not a cipher".getBytes()));
        assertEquals(10, pinpad.GM_RAW(hex("0084000008")).len);
    }
}
