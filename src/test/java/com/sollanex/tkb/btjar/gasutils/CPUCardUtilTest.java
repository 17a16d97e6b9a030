package com.sollanex.tkb.btjar.gasutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sollanex.tkb.btjar.ReaderRig;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;
import com.sollanex.tkb.btjar.utils.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class CPUCardUtilTest {

	@Test
	public void readsTheCardInfo() throws Exception {
		new ReaderRig().connected(ZrCard.CPU);
		Hashtable<String, String> info = CPUCardUtil.getInstrance().ReadCPUCardInfo();
		assertEquals(ZrCard.CARD_NO, info.get("CardNo"));
		assertEquals("01", info.get("CardType"));
		assertEquals(64, info.get("HSMInfo").length());
		assertEquals(24, info.get("GasRandom").length());
	}

	@Test
	public void loadsGasAndWritesTheFilesWithMacs() throws Exception {
		ReaderRig rig = new ReaderRig();
		ZrReaderPeer reader = rig.connected(ZrCard.CPU);
		CPUCardUtil cpu = CPUCardUtil.getInstrance();
		Hashtable<String, String> info = cpu.ReadCPUCardInfo();

		String init = cpu.InitWriteCPUCardGas(50, "000000000001");
		assertEquals(84, init.length());
		assertEquals(info.get("HSMInfo").substring(0, 32), init.substring(0, 32));
		assertEquals("00001388000000000001", init.substring(32, 52));

		String mab = "a1a2a3a4a5a6a7a8a9aaabac";
		assertEquals(0, cpu.WriteCPUCardGas("2024010112000011223344", ZrCard.MAINTAIN_KEY, mab));
		assertEquals(5000, cpu.getBalance());
		assertEquals(mab, cpu.getPayRandom());
		assertEquals("11", cpu.getCardType());
		assertEquals(5000, reader.card.balance);
	}

	@Test
	public void longFileWritesGoInSeveralPacketsAndNeedTheKey() throws Exception {
		ZrReaderPeer reader = new ReaderRig().connected(ZrCard.CPU);
		String data = "000102030405060708090a0b0c0d0e0f10111213";
		CPUCardUtil.getInstrance().Write0AFile(0x28, data, ZrCard.MAINTAIN_KEY);
		assertEquals(data, ByteUtil.hexToStr(reader.card.files.get(0x0a), 0x28, 20));

		try {
			CPUCardUtil.getInstrance().WriteCommonFile(0x00, "0102", "ffeeddccbbaa99887766554433221100");
			fail("the card took a MAC under the wrong key");
		} catch (CardException e) {
			assertEquals("6988", e.getErrorCode());
		}
		assertTrue(reader.card.files.get(0x15)[0] == 0);
	}
}
