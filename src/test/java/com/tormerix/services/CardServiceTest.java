package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.card.VirtualCard;
import com.pos.sdk.utils.PosByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.callback2.ArrayCallback;
import app.callback2.BytesCallback;
import app.callback2.ResultCallback;
import app.emv2.HexUtils;

/** Raw card reading through ServiceManager's card service, on the virtual cards of the stand-in readers. */
@RunWith(RobolectricTestRunner.class)
public class CardServiceTest {
    private static final byte[] UID = {0x11, 0x22, 0x33, 0x44};
    private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};
    private final Application app = RuntimeEnvironment.getApplication();
    private final PosCardManager readers = PosCardManager.getDefault();
    private CardService card;

    static class Result implements ResultCallback, ArrayCallback, BytesCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String value;

        public void onSuccess(int code) {
            end("found " + code);
        }

        public void onError(int code, String message) {
            end("error " + code);
        }

        public void onData(PosByteArray data) {
            end(HexUtils.toHexString(data.buffer, 0, data.len));
        }

        public void onData(PosByteArray data, byte[] sw) {
            end(HexUtils.toHexString(data.buffer, 0, data.len) + " " + HexUtils.toHexString(sw, 0, 2));
        }

        public void onError() {
            end("error");
        }

        private void end(String v) {
            value = v;
            done.countDown();
        }

        String await() throws InterruptedException {
            assertTrue(done.await(5, TimeUnit.SECONDS));
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        clear();
        ServiceManager.getInstence().forceinit(app, () -> { });
        card = ServiceManager.getInstence().getCard();
    }

    @After
    public void clear() {
        for (int slot = 0; slot < 5; slot++) readers.insert(slot, null);
        readers.close();
        readers.listeners.clear();
        PosAccessoryManager.getDefault().rfRegisters.clear();
    }

    private static byte[] hex(String s) {
        return HexUtils.parseHex(s, s.length());
    }

    @Test
    public void icCardIsDetectedAndAnswersApdus() throws Exception {
        VirtualCard cpu = new VirtualCard(VirtualCard.CPU, UID);
        cpu.dataObjects.put(0x9F36, new byte[]{0, 5});
        cpu.applications.put("A000000333010101", hex("6F0A8408A000000333010101"));
        readers.insert(PosCardManager.SLOT_ICC, cpu);
        Result found = new Result();
        card.openCPUAndDetect(2000, found);
        assertEquals("found 1", found.await());
        assertArrayEquals(new byte[]{0, 5}, card.getEmvData(0x9F36));
        assertEquals(null, card.getEmvData(0x9F13));
        Result select = new Result();
        card.transmitApduToCard(hex("00A4040008A000000333010101"), select);
        assertEquals("6F0A8408A000000333010101 9000", select.await());
        PosCardInfo info = new PosCardInfo();
        assertEquals(0, card.getCardInfo(0, info));
        assertArrayEquals(UID, info.mSerialNum);
    }

    @Test
    public void searchFindsACardPutInLaterAndTimesOutWithoutOne() throws Exception {
        Result none = new Result();
        card.openAllAndDetect(100, none);
        assertEquals("error 1", none.await());
        Result later = new Result();
        card.openAllAndDetect(3000, later);
        readers.insert(PosCardManager.SLOT_PICC, new VirtualCard(VirtualCard.CPU, UID));
        assertEquals("found 2", later.await());
        assertTrue(card.selectPicc());
        assertFalse(card.selectPsam());
    }

    @Test
    public void aSearchThatCannotStartReportsAnError() throws Exception {
        Result none = new Result();
        card.openPiccAndDetectNotCloseOtherCard(1000, none);
        assertEquals("error -1", none.await());
    }

    @Test
    public void m1SearchSkipsCpuCardsAndM1BlocksNeedTheSectorKey() throws Exception {
        readers.insert(PosCardManager.SLOT_PICC, new VirtualCard(VirtualCard.CPU, UID));
        assertEquals(0, card.openM1AndDetect());
        readers.insert(PosCardManager.SLOT_PICC, new VirtualCard(VirtualCard.M1, UID));
        assertEquals(8, card.openM1AndDetect());
        assertEquals(-1, card.M1CardReadBlock(4, new PosByteArray()));
        assertEquals(-1, card.M1CardKeyAuth(0x60, 4, new byte[6], UID));
        assertEquals(0, card.M1CardKeyAuth(0x60, 4, KEY, UID));
        // value 100 at block 4, incremented by 5 into block 5
        assertEquals(0, card.M1CardWriteBlock(4, hex("640000009BFFFFFF6400000004FB04FB")));
        assertEquals(0, card.M1CardOperateBlock(4, 1, 5, 5));
        PosByteArray block = new PosByteArray();
        assertEquals(0, card.M1CardReadBlock(5, block));
        assertEquals("6900000096FFFFFF6900000005FA05FA", HexUtils.toHexString(block.buffer, 0, 16));
    }

    @Test
    public void sle4442KeepsWritesBehindItsPscAndProtectionBits() throws Exception {
        readers.insert(PosCardManager.SLOT_ICC, new VirtualCard(VirtualCard.MEMORY_4442, UID));
        Result found = new Result();
        card.openMemoryAndDetect(2000, found);
        assertEquals("found 16", found.await());
        assertEquals(7, card.pacMemory4442());
        assertFalse(card.writeMemory4442(40, new byte[]{1, 2}, 0));
        assertFalse(card.VerifyMemory4442(new byte[]{1, 2, 3}));
        assertEquals(3, card.pacMemory4442());
        assertTrue(card.VerifyMemory4442(new byte[]{-1, -1, -1}));
        assertEquals(7, card.pacMemory4442());
        assertTrue(card.writeMemory4442(40, new byte[]{1, 2}, 0));
        assertTrue(card.writeMemory4442(0, new byte[]{0x30}, 0));
        assertTrue(card.writeMemory4442(0, new byte[]{0x30}, 1));
        assertTrue(card.writeMemory4442(0, new byte[]{0x31}, 0));
        assertArrayEquals(new byte[]{0x30}, card.readMemory4442(0, 1, 0));
        assertArrayEquals(new byte[]{1, 2}, card.readMemory4442(40, 2, 0));
        assertTrue(card.updateMemory4442(new byte[]{1, 2, 3}));
        assertFalse(card.VerifyMemory4442(new byte[]{-1, -1, -1}));
    }

    @Test
    public void idCardAndIso15693TagAnswer() throws Exception {
        VirtualCard id = new VirtualCard(VirtualCard.ID, UID);
        id.sidInfo = "identity".getBytes();
        readers.insert(PosCardManager.SLOT_PICC, id);
        Result idFound = new Result();
        card.openIDCardAndDetect(1000, idFound);
        assertEquals("found 2", idFound.await());
        PosByteArray info = new PosByteArray();
        assertEquals(0, card.getIdCardInfo(info));
        assertEquals("identity", new String(info.buffer));

        readers.insert(PosCardManager.SLOT_PICC, new VirtualCard(VirtualCard.ISO15693, hex("E004010011223344")));
        Result tag = new Result();
        card.openVicc(2000, tag);
        assertEquals("found 2", tag.await());
        Result write = new Result(), read = new Result();
        card.DetectISO15963CardAndTransmit(0, hex("022103CAFEBABE"), write);
        assertEquals("00", write.await());
        card.DetectISO15963CardAndTransmit(0, hex("022003"), read);
        assertEquals("00CAFEBABE", read.await());
    }

    @Test
    public void detectionPutsBackTheRfRegistersReadAtStart() throws Exception {
        PosAccessoryManager acc = PosAccessoryManager.getDefault();
        acc.setRFRegister(0x3d, 0x27, 0x60);
        acc.setRFRegister(0x3e, 0x27, 0x70);
        CardService service = new CardService(app);
        service.setRFRegister(0x11, 0x22);
        assertFalse(service.isCardInster());
        service.openPsamAndDetect();
        assertEquals(0x60, (int) acc.rfRegisters.get(0x3d).get(0x27));
        assertEquals(0x70, (int) acc.rfRegisters.get(0x3e).get(0x27));
        readers.insert(PosCardManager.SLOT_PSAM1, new VirtualCard(VirtualCard.CPU, UID));
        assertEquals(1, service.openPsamAndDetect());
        assertEquals(0, service.resetCard());
        assertTrue(service.selectPsam());
    }
}
