package ble.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.ble.util2.BleCommandUtils;

import com.clj.fastble.data.BleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class BleCommanderTest {

    private BluetoothDevice device;
    private BrtReaderPeer reader;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BleCommander connect(String mac, Function<String, String> answer) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        reader = new BrtReaderPeer(device, answer);
        BleCommander commander = BleCommander.getInstance();
        try {
            commander.connect(new BleDevice(device));
            fail("connect ends at its blank throw null");
        } catch (NullPointerException expected) {
        }
        return commander;
    }

    @Test
    public void aRequestSendsItsFrameAndReturnsTheReadersNotification() {
        BleCommander commander = connect("C8:FD:19:00:00:11", body -> "0e");

        assertArrayEquals(new byte[]{0x0e}, commander.readData(0x20, 0, 3));
        assertEquals(Collections.singletonList("1c09412000000003ffffff"), reader.frames);

        commander.close();
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void sendStringWritesTheApduFrame() {
        BleCommander commander = connect("C8:FD:19:00:00:12", body -> "9000");

        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, commander.sendString("0084000008", 5, true));
        assertEquals(Collections.singletonList("1c06810084000008"), reader.frames);
        commander.close();
    }

    @Test
    public void aRequestTheReaderLeavesUnansweredGivesNull() {
        BleCommander commander = connect("C8:FD:19:00:00:13", body -> null);

        assertNull(commander.writeData(0x20, 0, 3));
        assertEquals(1, reader.frames.size());
        commander.close();
    }

    @Test
    public void aTwoByteWriteCarriesItsBytes() {
        String frame = BleCommandUtils.buildFrameWithPayload("31", "01", 0, 16, new byte[]{0x11, 0x22});
        // after the count and the 12 00..00 prefix: 1C, the payload length, 31 01, the range, the data
        assertEquals("1C083101000000101122", frame.substring(26, frame.length() - 6));
    }
}
