package com.sollanex.tkb.btjar.gasutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollanex.tkb.btjar.ReaderRig;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;
import com.sollanex.tkb.btjar.utils.CardTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogicCardUtilTest {
	private static final byte[] PSC = {(byte) 0xff, (byte) 0xff, (byte) 0xff};
	private static final byte[] DATA = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a};

	@Test
	public void card4442IsDetectedWrittenAndRead() throws Exception {
		new ReaderRig().connected(ZrCard.SLE4442);
		LogicCardUtil logic = LogicCardUtil.getInstrance();
		assertEquals(CardTypeEnum.CARD4442, logic.getCardType());
		logic.writeCard4442((byte) 0x40, PSC, DATA, null);
		assertArrayEquals(DATA, logic.readCard((byte) 0x40, DATA.length, CardTypeEnum.CARD4442));
	}

	@Test
	public void card4442RefusesAWrongPsc() throws Exception {
		ZrReaderPeer reader = new ReaderRig().connected(ZrCard.SLE4442);
		try {
			LogicCardUtil.getInstrance().writeCard4442((byte) 0x40, new byte[]{1, 2, 3}, DATA, null);
			fail("written without the PSC");
		} catch (CardException e) {
			assertEquals("6e33", e.getErrorCode());
		}
		assertEquals(0, reader.card.memory[0x40]);
	}

	@Test
	public void card24IsWrittenAndRead() throws Exception {
		new ReaderRig().connected(ZrCard.AT24);
		LogicCardUtil logic = LogicCardUtil.getInstrance();
		assertEquals(CardTypeEnum.CARD24, logic.getCardType());
		logic.writeCard24((byte) 0x10, DATA);
		assertArrayEquals(DATA, logic.readCard((byte) 0x10, DATA.length, CardTypeEnum.CARD24));
	}

	@Test
	public void card102KeyChangesButItsReadEndsAtTheBlankCommand() throws Exception {
		ZrReaderPeer reader = new ReaderRig().connected(ZrCard.AT102);
		LogicCardUtil logic = LogicCardUtil.getInstrance();
		logic.updateUserKey102(new byte[]{(byte) 0xf0, (byte) 0xf0}, new byte[]{0x12, 0x34});
		assertEquals((byte) 0x90, reader.card.handle(new byte[]{0x13, 0x12, 0x34})[1]);
		try {
			logic.readCard102(new byte[]{0x12, 0x34}, (byte) 0, 8);
			fail("the blank read command was answered");
		} catch (CardException e) {
			assertEquals("1007", e.getErrorCode());
		}
	}

	@Test
	public void card1608ZonesAreWrittenAndReadButTheReadKeyCheckEndsAtItsBlankCommand() throws Exception {
		ZrReaderPeer reader = new ReaderRig().connected(ZrCard.AT1608);
		byte[] key = {0x11, 0x22, 0x33};
		reader.card.setZoneWriteKey(2, key);
		Card1608Util card = new Card1608Util();
		assertTrue(card.CheckCard1608());
		assertTrue(card.Verify1608WriteKey(2, 0, key));
		byte[] data = new byte[40];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		assertTrue(card.WriteDataOf1608Card(2, 0x0a, data.length, data));
		byte[] read = new byte[data.length];
		assertTrue(card.ReadDataOf1608Card(2, 0x0a, read.length, read));
		assertArrayEquals(data, read);
		assertFalse(card.Verify1608ReadKey(2, 0, key));
	}

	@Test
	public void readCardChecksLengthAndType() throws Exception {
		new ReaderRig().connected(ZrCard.SLE4442);
		for (Object[] c : new Object[][]{{0, CardTypeEnum.CARD4442, "1017"}, {256, CardTypeEnum.CARD4442, "1017"},
				{8, CardTypeEnum.CPU, "1016"}, {8, null, "1016"}}) {
			try {
				LogicCardUtil.getInstrance().readCard((byte) 0, (Integer) c[0], (CardTypeEnum) c[1]);
				fail(Arrays.toString(c));
			} catch (CardException e) {
				assertEquals(c[2], e.getErrorCode());
			}
		}
	}
}
