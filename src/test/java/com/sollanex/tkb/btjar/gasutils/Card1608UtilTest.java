package com.sollanex.tkb.btjar.gasutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollanex.tkb.btjar.ReaderRig;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Card1608UtilTest {
	private static final byte[] KEY = {0x11, 0x22, 0x33};

	@Test
	public void anUnalignedWriteShorterThanTheGapToTheBoundaryLandsOnTheCard() throws Exception {
		ZrReaderPeer reader = new ReaderRig().connected(ZrCard.AT1608);
		reader.card.setZoneWriteKey(1, KEY);
		Card1608Util card = new Card1608Util();
		assertTrue(card.Verify1608WriteKey(1, 0, KEY));
		byte[] data = {0x12, 0x34, 0x56};
		assertTrue(card.WriteDataOf1608Card(1, 0x0a, data.length, data));
		byte[] read = new byte[data.length];
		assertTrue(card.ReadDataOf1608Card(1, 0x0a, read.length, read));
		assertArrayEquals(data, read);
	}

	@Test
	public void aReplyShorterThanTheBufferIsAFailedRead() throws Exception {
		new ReaderRig().connected(ZrCard.AT1608);
		Card1608Util card = new Card1608Util();
		// the configuration zone has 4 bytes left from 0x7c, the zone read gives the 4 asked for
		assertFalse(card.Get1608ConfigZoneData(0, 0x7c, new byte[8]));
		assertFalse(card.ReadDataOf1608Card(1, 0, 4, new byte[8]));
	}
}
