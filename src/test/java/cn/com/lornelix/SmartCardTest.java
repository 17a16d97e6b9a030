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
public class SmartCardTest {
    private static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    private final List<String> events = new ArrayList<>();
    private SmartCard icc;

    @Before
    public void openSlot() {
        ShadowPosManager.reset();
        icc = PosManager.create().smartCard();
        assertEquals(1, icc.init());
        assertEquals(1, icc.open(0, new SmartCard.SmartCardCallback() {
            public void onCardInsert() {
                events.add("in");
            }

            public void onCardRemove() {
                events.add("out");
            }
        }));
    }

    @Test
    public void cpuCardPowersOnAndAnswersFramedApdus() throws Exception {
        List<byte[]> seen = new ArrayList<>();
        ShadowPosManager.insert(0, ReaderCard.of(ATR, apdu -> {
            seen.add(apdu);
            return new byte[]{0x12, 0x34, (byte) 0x90, 0x00};
        }));
        Loop.until(() -> !events.isEmpty(), 1000);
        assertEquals(Arrays.asList("in"), events);
        assertEquals(1, icc.queryPresence(0));
        assertEquals(SmartCard.CardType.CPUCARD, icc.queryCardType());

        byte[] atr = new byte[32];
        assertEquals(ATR.length, icc.powerOn(0, atr, null));
        byte[] response = new byte[16];
        byte[] frame = {0x00, (byte) 0x84, 0x00, 0x00, 0x00, 0x00, 0x02, 0x00};
        assertEquals(6, icc.transmit(0, frame, response));
        assertArrayEquals(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x02}, seen.get(0));
        assertArrayEquals(new byte[]{0x02, 0x00, 0x12, 0x34, (byte) 0x90, 0x00}, Arrays.copyOf(response, 6));
        assertEquals(-101, icc.transmit(0, frame, new byte[5]));
        assertEquals(1, icc.powerOff(0));
        assertEquals(SmartCard.SMARTCARD_NOT_POWERON, icc.transmit(0, frame, response));
    }

    @Test
    public void shortAtrBufferAndBadSlotAreRefused() {
        ShadowPosManager.insert(0, ReaderCard.of(ATR, apdu -> new byte[]{(byte) 0x90, 0x00}));
        assertEquals(-101, icc.powerOn(0, new byte[2], null));
        assertEquals(-101, icc.powerOn(3, new byte[32], null));
        assertEquals(-101, icc.samSetBaudrate(0, 9600));
    }

    @Test
    public void closingSlotZeroDropsItsCallback() throws Exception {
        assertEquals(1, icc.close(0));
        ShadowPosManager.insert(0, MemoryCard.sle4442(new byte[]{1, 2, 3}));
        Loop.until(() -> false, 50);
        assertEquals(0, events.size());
        // On this hardware (version byte '3') the type keeps the compatible numbering: 4 is SLE44X2.
        assertEquals(4, icc.queryCardType());
    }
}
