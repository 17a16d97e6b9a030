package f.o.a.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.protocol.command.QueryCommand;
import app.result.ValueHolder;
import f.o.a.bluetooth.BluetoothListener;
import f.o.a.bluetooth.MeterListener;
import vendor.bt.sdk.meter.parser.MeterRecordParser;

/**
 * Start of the meter library's example: connects BluetoothClient to the stand-in meter
 * (GasMeterPeer) under Robolectric and, once the link is ready, runs a meter read (A011) and
 * prints the MeterRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterReadExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(MeterReadExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void readTheMeter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        new GasMeterPeer("000000000001", "0000001234567890", 12345).attach(device);

        BluetoothClient client = BluetoothClient.getInstance(app);
        client.setBluetoothConfig(new BluetoothConfig.Builder().setRetryCount(3).setTimeout(8000).build());
        Object[] result = {null};
        MeterListener reader = new MeterListener() {
            public void onResponse2Mobile(ValueHolder valueHolder) { result[0] = valueHolder.getValue(); }
            public void onOutOfTime() { result[0] = "timeout"; }
            public void onError(Exception e) { result[0] = e; }
            public void onSend2BuleDeviceComplete() { System.out.println("A011 sent"); }
            public void onStart() { }
        };
        client.connect(device, new BluetoothListener() {
            public void onBluetoothConnected() { System.out.println("connected"); }
            public void onBluetoothDeliverPrepare(BluetoothDevice d) {
                System.out.println("ready: " + d.getAddress());
                QueryCommand command = new QueryCommand();
                command.setParser(new MeterRecordParser());
                command.build();
                client.send(command, reader);
            }
            public void onException(Exception e) { result[0] = e; }
            public void onConnecting() { System.out.println("connecting"); }
            public void onDisconnected() { System.out.println("disconnected"); }
        });
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        System.out.println("meter read:\n" + result[0]);
        client.close();
        if (!(result[0] instanceof app.model.record.MeterRecord)) {
            throw new AssertionError(String.valueOf(result[0]));
        }
    }
}
