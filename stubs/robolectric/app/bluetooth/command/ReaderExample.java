package app.bluetooth.command;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.peer.ReaderPeer;
import app.util.crypto.HexUtil;

/**
 * Start of the card-reader library: connects through CommandClient, as DeviceOfHTXX calls it, to
 * the stand-in reader over classic Bluetooth and reads the first 8 bytes of zone 1 of an
 * AT88SC102 card.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    private static final String MAC = "00:11:22:AA:BB:CC";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ReaderExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void readCard102() throws Exception {
        ReaderPeer peer = new ReaderPeer();
        System.arraycopy(HexUtil.fromHex("0102030405060708"), 0, peer.card102, 0x16, 8);
        peer.attachClassic(MAC);
        CommandClient client = CommandClient.getInstance(RuntimeEnvironment.getApplication());
        boolean connected = ReaderPeer.run(() -> client.connectDevice(MAC));
        System.out.println("connectDevice(" + MAC + "): " + connected + ", address " + client.getAddress());
        byte[] data = new byte[8];
        boolean read = ReaderPeer.run(() -> client.readChunk(1, 0, 8, data));
        System.out.println("readChunk(zone 1, 0, 8): " + read + ", " + HexUtil.toHex(data));
        assertTrue(connected && read);
    }
}
