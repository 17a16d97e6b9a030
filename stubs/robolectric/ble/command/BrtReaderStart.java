// Start of the BRT BLE reader job under Robolectric: connects ble.command.BleCommander to the stand-in
// reader (BrtReaderPeer) and asks for the card state, as com.lantafen.BaseDevice.DeviceOfBRTBLE does in
// init and CheckCardCPU. Run: mvn -B -q test-compile exec:exec -Dstart=ble.command.BrtReaderStart
package ble.command;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.clj.fastble.data.BleDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrtReaderStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(BrtReaderStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:FD:19:00:00:01");
        // The reader holds a CPU card: its state query (body 1c010c) is answered with 10.
        BrtReaderPeer reader = new BrtReaderPeer(device, body -> "1c010c".equals(body) ? "10" : null);

        BleCommander commander = BleCommander.getInstance();
        try {
            commander.connect(new BleDevice(device));
        } catch (NullPointerException e) {
            System.out.println("connect: notify requested, then ends at the blank `throw null;` of BleCommander.enableNotify");
        }
        byte[] reply = commander.readResponse();
        System.out.println("frames the reader got: " + reader.frames);
        assertNotNull("no reply from the reader", reply);
        String hex = BrtReaderPeer.hex(reply, 0, reply.length);
        System.out.println("card state reply: " + hex + ("10".equals(hex) ? " (a CPU card, as CheckCardCPU reads it)" : ""));
        commander.close();
        System.out.println("closed");
    }
}
