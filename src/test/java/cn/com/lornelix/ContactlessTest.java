package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactlessTest {
    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    private static final byte[] ATS = {0x05, 0x78, (byte) 0x80, 0x70, 0x02};
    private final List<String> events = new ArrayList<>();
    private final Contactless.ContactlessCallback callback = new Contactless.ContactlessCallback() {
        public void onCardInsert(int type) {
            events.add("insert " + type);
        }

        public void onCollision() {
            events.add("collision");
        }

        public void onSearchTimeOut() {
            events.add("timeout");
        }
    };
    private Contactless picc;

    @Before
    public void openReader() {
        ShadowPosManager.reset();
        picc = PosManager.create().contactless();
        assertEquals(1, picc.open(callback));
    }

    @Test
    public void cardInTheFieldIsFoundAndAnswersApdus() throws Exception {
        ShadowPosManager.tap('A', UID, ReaderCard.of(ATS, apdu -> new byte[]{0x6F, 0x00, (byte) 0x90, 0x00}));
        assertEquals(1, picc.searchTargetBegin(0, Contactless.SEARCH_CARD_MODE_EMV, 0, 1000));
        Loop.until(() -> !events.isEmpty(), 1000);
        assertEquals(Arrays.asList("insert " + Contactless.CONTACTLESS_CARD_TYPE_A), events);

        byte[] atr = new byte[32];
        assertEquals(ATS.length, picc.attachTarget(Contactless.CONTACTLESS_CARD_TYPE_A, atr));
        byte[] response = new byte[4];
        assertEquals(4, picc.transmitRawCommand(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x00}, response));
        assertEquals((byte) 0x90, response[2]);
        assertEquals(-101, picc.transmit(0, new byte[]{0x00, (byte) 0xB0, 0, 0, 0}, new byte[3]));
        assertArrayEquals(UID, picc.getSerialNo());
        assertEquals(Contactless.CHECK_POLLING_TYPE_A, picc.checkPolling());
    }

    @Test
    public void emptyFieldEndsInSearchTimeout() throws Exception {
        assertEquals(1, picc.searchTargetBegin(0, Contactless.SEARCH_CARD_MODE_EMV, 0, 200));
        assertEquals(Contactless.CONTACTLESS_SEARCH_THREAD_ALREADY_START,
                picc.searchTargetBegin(0, Contactless.SEARCH_CARD_MODE_EMV, 0, 200));
        Loop.until(() -> !events.isEmpty(), 2000);
        assertEquals(Arrays.asList("timeout"), events);
        assertEquals(Contactless.CHECK_POLLING_NO_CARD, picc.checkPolling());
    }

    @Test
    public void searchNeedsACallback() {
        picc.setCallback(null);
        assertEquals(Contactless.CONTACTLESS_NO_CALLBACK, picc.searchTargetBegin(0, 0, 0, 0));
    }

    @Test
    public void securityMemoryKeepsDataInTheSeFile() {
        byte[] data = {1, 2, 3, 4, 5};
        assertEquals(1, picc.twCardWriteSecurityMem(100, data, 5));
        byte[] back = new byte[5];
        assertEquals(5, picc.twCardReadSecurityMem(100, back, 5));
        assertArrayEquals(data, back);
        assertEquals(-101, picc.twCardReadSecurityMem(5118, back, 5));
    }

    @Test
    public void typeACardGoesThroughItsStepsInTheField() {
        ShadowPosManager.tap('A', UID, ReaderCard.of(ATS, apdu -> new byte[]{(byte) 0x90, 0x00}));
        byte[] atqa = new byte[2];
        assertEquals(Contactless.CONTACTLESS_CMD_FAILED, picc.twCardAReq(atqa));
        Integer frequency = new Integer(0);
        assertEquals(1, picc.fieldStrengthOperate(1, frequency, new Integer(0)));
        assertEquals(13560, frequency.intValue());
        assertEquals(1, picc.twCardAReq(atqa));
        assertArrayEquals(new byte[]{0x10, 0x00}, atqa);
        byte[] uid = new byte[10];
        Integer len = new Integer(0);
        assertEquals(1, picc.twCardAAnticollision(uid, len));
        assertArrayEquals(UID, Arrays.copyOf(uid, len));
        byte[] rats = new byte[16];
        assertEquals(ATS.length + 2, picc.twCardARats(1, rats));
        assertArrayEquals(ATS, Arrays.copyOfRange(rats, 2, 2 + rats[0]));
        assertEquals(1, picc.twCardADeselect());
        assertEquals(Contactless.CONTACTLESS_CMD_FAILED, picc.twCardAReq(atqa));
        assertEquals(1, picc.twCardAWakeUp(atqa));
        assertEquals(1, picc.twCloseField());
        assertEquals(1, picc.startEMVPolling(5));
        assertEquals(1, picc.endEMVPolling());
        assertEquals(Contactless.CONTACELESS_STOP_SERACH_FAILED, picc.endEMVPolling());
        assertEquals(1, picc.writeConfig(new RfCardConfig("1", "2", "3", "0x1F", "0x2E")));
        byte[] value = new byte[8];
        assertEquals(4, picc.readConfig(4, value));
        assertEquals("0x1F", new String(value, 0, 4));
    }

    @Test
    public void m1CardOpensASectorOnlyWithItsKey() {
        byte[] keyA = {1, 2, 3, 4, 5, 6};
        byte[] keyB = {9, 8, 7, 6, 5, 4};
        ShadowPosManager.tap(MemoryCard.m1(UID, keyA, keyB));
        assertEquals(3, picc.queryPresence(0));
        byte[] block = new byte[16];
        assertEquals(Contactless.CONTACTLESS_CMD_FAILED, picc.verifyKey(5, Contactless.M1_CARD_KEY_TYPE_A, keyB));
        assertEquals(Contactless.CONTACTLESS_CMD_FAILED, picc.readBlock(5, block));
        assertEquals(1, picc.verifyKey(5, Contactless.M1_CARD_KEY_TYPE_B, keyB));
        byte[] ten = {10, 0, 0, 0, -11, -1, -1, -1, 10, 0, 0, 0, 5, -6, 5, -6};
        assertEquals(1, picc.writeBlock(5, ten));
        assertEquals(1, picc.increaseValue(5, Contactless.M1_CARD_KEY_TYPE_B, 7));
        assertEquals(1, picc.twCardM1Transfer(6));
        assertEquals(1, picc.readBlock(6, block));
        assertEquals(17, block[0]);
        assertEquals(1, picc.readBlock(7, block));
        assertArrayEquals(keyB, Arrays.copyOfRange(block, 10, 16));
        assertEquals(0, block[0]);
        assertEquals(Contactless.CONTACTLESS_CMD_FAILED, picc.readBlock(8, block));
        Integer len = new Integer(0);
        assertEquals(1, picc.vasSearchCard(0, len, block));
        assertArrayEquals(UID, Arrays.copyOf(block, 4));
    }

    @Test
    public void m1ValueChangesInASectorOpenedWithKeyA() {
        byte[] keyA = {1, 2, 3, 4, 5, 6};
        ShadowPosManager.tap(MemoryCard.m1(UID, keyA, new byte[6]));
        assertEquals(3, picc.queryPresence(0));
        assertEquals(1, picc.verifyKey(5, Contactless.M1_CARD_KEY_TYPE_A, keyA));
        byte[] ten = {10, 0, 0, 0, -11, -1, -1, -1, 10, 0, 0, 0, 5, -6, 5, -6};
        assertEquals(1, picc.writeBlock(5, ten));
        byte[] block = new byte[16];
        assertEquals(1, picc.increaseValue(5, Contactless.M1_CARD_KEY_TYPE_A, 7));
        assertEquals(1, picc.twCardM1Transfer(6));
        assertEquals(1, picc.readBlock(6, block));
        assertEquals(17, block[0]);
        assertEquals(1, picc.decreaseValue(5, Contactless.M1_CARD_KEY_TYPE_A, 3));
        assertEquals(1, picc.twCardM1Transfer(6));
        assertEquals(1, picc.readBlock(6, block));
        assertEquals(7, block[0]);
    }
}
