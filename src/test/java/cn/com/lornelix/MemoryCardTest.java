package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCardTest {
    private static final byte[] PSC = {0x11, 0x22, 0x33};
    private final PosManager pos = PosManager.create();

    @Before
    public void freshTerminal() {
        ShadowPosManager.reset();
    }

    @Test
    public void sle4442WritesOnlyAfterItsPsc() {
        ShadowPosManager.insert(0, MemoryCard.sle4442(PSC));
        SLE4442 card = pos.sle4442();
        assertEquals(1, card.open());
        byte[] data = {1, 2, 3, 4};
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.wirte((byte) 0, (byte) 0x20, data, 4));
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.verifyKey(new byte[]{0, 0, 0}));
        assertEquals(2, card.remainCheckTime());
        assertEquals(1, card.verifyKey(PSC));
        assertEquals(3, card.remainCheckTime());
        assertEquals(1, card.wirte((byte) 0, (byte) 0x20, data, 4));
        byte[] back = new byte[4];
        assertEquals(4, card.read((byte) 0, (byte) 0x20, back, 4));
        assertArrayEquals(data, back);
        assertEquals(4, card.getATR(back, 4));
        assertArrayEquals(new byte[]{(byte) 0xA2, 0x13, 0x10, (byte) 0x91}, back);
    }

    @Test
    public void sle4442ChecksItsArguments() {
        SLE4442 card = pos.sle4442();
        assertEquals(-241, card.verifyKey(new byte[2]));
        assertEquals(-242, card.read((byte) 0, (byte) 0, new byte[0], 0));
        assertEquals(-241, card.wirte((byte) 0x40, (byte) 0, new byte[1], 1));
        assertEquals(-241, card.modifyKey(PSC, new byte[4]));
    }

    @Test
    public void at88sc102ReadsAndWritesItsZones() {
        ShadowPosManager.insert(0, MemoryCard.at88sc102(new byte[]{(byte) 0xF0, 0x0F}));
        At88scXX card = pos.at88scXX();
        assertEquals(1, card.powerOn());
        byte[] data = {0x55, 0x66};
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.icc102WriteData(0x16, data, 2));
        assertEquals(1, card.icc102VerifyPwd(new byte[]{(byte) 0xF0, 0x0F}));
        assertEquals(4, card.icc102ReadPwdErrorCount());
        assertEquals(1, card.icc102WriteData(0x16, data, 2));
        byte[] back = new byte[2];
        assertEquals(1, card.icc102ReadData(0x16, back, 2));
        assertArrayEquals(data, back);
        assertEquals(-241, card.icc102ReadData(257, back, 2));
    }

    @Test
    public void at88sc1608WritesAZoneWithItsWritePassword() {
        byte[] write = {7, 8, 9};
        ShadowPosManager.insert(0, MemoryCard.at88sc1608(new byte[]{1, 2, 3}, write));
        At88scXX card = pos.at88scXX();
        assertEquals(1, card.powerOn());
        Byte authority = new Byte((byte) 0);
        assertEquals(1, card.icc1608ReadAuthority((byte) 2, authority));
        assertEquals(2 << 2, authority.byteValue());
        assertEquals(1, card.icc1608SelectUserArea((byte) 2));
        byte[] data = {0x31, 0x32, 0x33};
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.icc1608Write((byte) 0xB0, (byte) 4, data));
        assertEquals(1, card.icc1608VerifyKey((byte) 2, write, (byte) 2));
        assertEquals(1, card.icc1608Write((byte) 0xB0, (byte) 4, data));
        byte[] back = new byte[3];
        assertEquals(3, card.icc1608Read((byte) 0xB1, (byte) 4, back));
        assertArrayEquals(data, back);
        assertEquals(-241, card.icc1608Read((byte) 0xB2, (byte) 4, back));
        assertEquals(-241, card.icc1608VerifyKey((byte) 0, write, (byte) 2));
    }

    @Test
    public void sle4428WritesAndProtectsAfterItsPsc() {
        ShadowPosManager.insert(0, MemoryCard.sle4428(new byte[]{0x12, 0x34}));
        SLE4428 card = pos.sle4428();
        assertEquals(1, card.powerOn());
        assertEquals(1, card.checkCardType(new byte[4], 4));
        byte[] data = {1, 2, 3};
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.writeNoProtect(40, data, 3));
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.verifyKey((byte) 0x12, (byte) 0x35));
        assertEquals(1, card.verifyKey((byte) 0x12, (byte) 0x34));
        assertEquals(1, card.writeAndCompareProtect(40, data, 3, (byte) 0x31));
        assertEquals(1, card.writeNoProtect(40, new byte[]{7, 7, 7}, 3));
        byte[] back = new byte[3];
        assertEquals(3, card.readNoProtect(40, back, 3));
        assertArrayEquals(data, back);
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.writeAndCompareProtect(50, data, 3, (byte) 0x30));
    }

    @Test
    public void at88sc102AreasNeedTheSecurityCodeAnd1608Certifies() {
        ShadowPosManager.insert(0, MemoryCard.at88sc1608(new byte[]{1, 2, 3}, new byte[]{4, 5, 6}));
        At88scXX card = pos.at88scXX();
        assertEquals(1, card.powerOn());
        assertEquals(1, card.icc1608Certify());
        ShadowPosManager.insert(0, MemoryCard.at88sc102(new byte[]{(byte) 0xF0, 0x0F}));
        assertEquals(1, card.powerOn());
        byte[] data = {0x41, 0x42};
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.icc102WriteAppArea((byte) 2, (byte) 62, data));
        assertEquals(SmartCard.SMARTCARD_CMD_ERROR, card.icc102VerifyPwd(new byte[]{0, 0}));
        byte[] count = new byte[2];
        assertEquals(2, card.icc102ReadErrorCountBlock(count));
        assertArrayEquals(new byte[]{0x07, 0}, count);
        assertEquals(1, card.icc102VerifyPwd(new byte[]{(byte) 0xF0, 0x0F}));
        assertEquals(1, card.icc102WriteAppArea((byte) 2, (byte) 62, data));
        byte[] back = new byte[2];
        assertEquals(2, card.icc102ReadAppArea(2, 62, 2, back));
        assertArrayEquals(data, back);
        assertEquals(1, card.icc102WriteCodeProtectedBlock(6, 2, data));
        assertEquals(2, card.icc102ReadCodeProtectedBlock(6, 2, back));
        assertArrayEquals(data, back);
        assertEquals(1, card.icc102WriteCardMfrsData(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        assertEquals(8, card.icc102ReadMfrsLoneCode()[7]);
        assertEquals(1, card.icc102WriteTestBlock(data));
        assertArrayEquals(data, card.icc102ReadTestBlock());
    }
}
