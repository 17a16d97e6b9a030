package app.bluetooth.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bluetooth.peer.ReaderPeer;
import app.util.crypto.HexUtil;

/** CommandClient over Bluetooth LE (GATT, 20-byte parts) to the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class CommandClientLeTest extends ReaderTest {

    @Before
    public void attach() throws Exception {
        peer.attachLe(MAC);
        connect();
    }

    @Test
    public void longFramesGoOutAndComeBackInParts() throws Exception {
        byte[] data = HexUtil.fromHex("000102030405060708090a0b0c0d0e0f1011");
        assertTrue(client.isReady());
        assertEquals(MAC, client.getAddress());
        assertTrue(ReaderPeer.run(() -> client.writeWithLength(1, 0x10, data.length, data)));
        assertEquals(29, peer.frames.get(0).length);
        byte[] buf = new byte[data.length];
        assertTrue(ReaderPeer.run(() -> client.readRange(1, 0x10, data.length, buf)));
        assertEquals(HexUtil.toHex(data), HexUtil.toHex(buf));
    }

    @Test
    public void unansweredCommandIsSentAgainEveryTimeoutThenFails() throws Exception {
        peer.silent = true;
        assertNull(ReaderPeer.run(() -> client.sendData("00A4000002DF01", 3000, false)));
        // the first send and two resends, 3 s apart
        assertEquals(3, peer.frames.size());
    }
}
