package com.lantafen.BaseDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollanex.tkb.btjar.ReaderRig;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.peer.ZrCard;
import com.sollanex.tkb.btjar.peer.ZrReaderPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceOfZXBLETest {
	@Test
	public void memoryCardReadsFailWhenTheReaderSendsFewerBytesThanAsked() {
		ZrReaderPeer reader = new ReaderRig().connected(ZrCard.SLE4442);
		DeviceOfZXBLE.bthHelper = BlueToothHelper.getInstrance();
		DeviceOfZXBLE device = DeviceOfZXBLE.getInstance();
		Arrays.fill(reader.card.memory, 0x20, 0x30, (byte) 0x5a);
		byte[] buf = new byte[16];
		assertTrue(device.ReadDataOf442Card(0x20, 16, buf));
		assertArrayEquals(Arrays.copyOfRange(reader.card.memory, 0x20, 0x30), buf);
		// 0xf8 + 16 runs past the 256-byte card, so only 8 bytes come back
		assertFalse(device.ReadDataOf442Card(0xf8, 16, buf));
		assertFalse(device.ReadDataOf24Card(0xf8, 16, buf));
	}
}
