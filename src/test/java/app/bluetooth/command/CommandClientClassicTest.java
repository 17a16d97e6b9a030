package app.bluetooth.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.bluetooth.peer.ReaderPeer;
import app.util.crypto.HexUtil;

/** CommandClient over classic Bluetooth (SPP) to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class CommandClientClassicTest extends ReaderTest {
    private final byte[] data = HexUtil.fromHex("a1b2c3d4");

    @Before
    public void attach() throws Exception {
        peer.attachClassic(MAC);
        connect();
    }

    @Test
    public void connectsAndReads102InOneFrame() throws Exception {
        System.arraycopy(data, 0, peer.card102, 0x16, 4);
        byte[] buf = new byte[8];
        assertEquals(MAC, client.getAddress());
        assertTrue(ReaderPeer.run(() -> client.readChunk(1, 0, 8, buf)));
        assertEquals("a1b2c3d4ffffffff", HexUtil.toHex(buf));
        // 5A 5B, length 7 with the 0x80 flag, F1 02 00 addr len, CRC-16 low byte first
        assertEquals("5a5b0780f1020016083ed1", HexUtil.toHex(peer.frames.get(0)));
    }

    @Test
    public void card102WriteEraseAndKeys() throws Exception {
        assertTrue(ReaderPeer.run(() -> client.writeBlock(1, 4, 4, data)));
        assertEquals("a1b2c3d4", HexUtil.toHex(Arrays.copyOfRange(peer.card102, 0x1A, 0x1E)));
        assertTrue(ReaderPeer.run(() -> client.setParameters(1, 0, 8)));
        assertEquals("ffffffff", HexUtil.toHex(Arrays.copyOfRange(peer.card102, 0x1A, 0x1E)));
        byte[] key = HexUtil.fromHex("1234");
        // update the user key: erase at 0x0A, then write the new key there
        assertTrue(ReaderPeer.run(() -> client.writeConfig(2, key)));
        assertTrue(ReaderPeer.run(() -> client.writeCommand(2, key)));
        assertFalse(ReaderPeer.run(() -> client.writeCommand(2, HexUtil.fromHex("ffff"))));
        assertTrue(ReaderPeer.run(() -> client.writeRegister(1, 6, HexUtil.fromHex("ffffffffffff"))));
    }

    @Test
    public void card4442NeedsItsPsc() throws Exception {
        byte[] psc = HexUtil.fromHex("ffffff");
        assertFalse(ReaderPeer.run(() -> client.writeFlagged(0x20, 4, data)));
        assertTrue(ReaderPeer.run(() -> client.writeKey(3, psc)));
        assertTrue(ReaderPeer.run(() -> client.writeFlagged(0x20, 4, data)));
        byte[] buf = new byte[4];
        assertTrue(ReaderPeer.run(() -> client.readPage(0x20, 4, buf)));
        assertArrayEquals(data, buf);
        assertTrue(ReaderPeer.run(() -> client.writeBuffer(3, HexUtil.fromHex("123456"))));
        assertEquals("123456", HexUtil.toHex(peer.psc4442));
        assertFalse(ReaderPeer.run(() -> client.writeKey(3, psc)));
    }

    @Test
    public void card1608ZonesAndKeysWithRepliesInPieces() throws Exception {
        peer.pieceSize = 100;
        peer.keys1608[8 + 2] = HexUtil.fromHex("010203");
        assertTrue(ReaderPeer.run(() -> client.writeOffset(2, 3, HexUtil.fromHex("010203"))));
        assertFalse(ReaderPeer.run(() -> client.writeAddress(2, 3, HexUtil.fromHex("010203"))));
        assertTrue(ReaderPeer.run(() -> client.writeWithLength(2, 0xF0, 4, data)));
        byte[] buf = new byte[6];
        // the whole 256-byte zone comes back in three pieces
        assertTrue(ReaderPeer.run(() -> client.readRange(2, 0xEF, 6, buf)));
        assertEquals("ffa1b2c3d4ff", HexUtil.toHex(buf));
    }

    @Test
    public void card24ReadAndWrite() throws Exception {
        assertTrue(ReaderPeer.run(() -> client.writeSized(0x123, 4, data)));
        assertEquals("a1b2c3d4", HexUtil.toHex(Arrays.copyOfRange(peer.card24, 0x123, 0x127)));
        byte[] buf = new byte[5];
        assertTrue(ReaderPeer.run(() -> client.readSegment(0x122, 5, buf)));
        assertEquals("ffa1b2c3d4", HexUtil.toHex(buf));
    }

    @Test
    public void cpuApduAndRefusalWithoutCard() throws Exception {
        assertEquals("9000", ReaderPeer.run(() -> client.sendData("00A4000002DF01", 3000, false)));
        assertEquals("6a82", ReaderPeer.run(() -> client.sendData("00A40000023F02", 3000, false)));
        assertEquals(20, ReaderPeer.run(() -> client.sendData("0084000008", 3000, false)).length());
        peer.cardInserted = false;
        assertNull(ReaderPeer.run(() -> client.sendData("00A4000002DF01", 3000, false)));
        assertFalse(ReaderPeer.run(() -> client.readChunk(1, 0, 8, new byte[8])));
    }

    @Test
    public void unansweredCommandTimesOut() throws Exception {
        peer.silent = true;
        assertNull(ReaderPeer.run(() -> client.sendData("00A4000002DF01", 3000, false)));
    }

    @Test
    public void failureBeforeTheWaitStillWakesTheCaller() throws Exception {
        // a PSC shorter than 3 bytes fails inside the call, before CommandClient waits
        boolean[] result = {true};
        Thread caller = new Thread(() -> result[0] = client.writeBuffer(2, HexUtil.fromHex("1234")));
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertFalse(result[0]);
    }

    @Test
    public void anInterruptedCommandDoesNotGiveTheLastAnswer() throws Exception {
        assertEquals("9000", ReaderPeer.run(() -> client.sendData("00A4000002DF01", 3000, false)));
        peer.silent = true;
        assertNull(ReaderPeer.run(() -> {
            Thread.currentThread().interrupt();
            return client.sendData("00A4000002DF01", 3000, false);
        }));
    }
}
