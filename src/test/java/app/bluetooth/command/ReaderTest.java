package app.bluetooth.command;

import static org.junit.Assert.assertTrue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.bluetooth.BluetoothManager2;
import app.bluetooth.connection.ConnectionManager;
import app.bluetooth.peer.ReaderPeer;
import app.card.reader.settings.config.Config;

/**
 * A fresh app process for each test: CommandClient connected to a new stand-in reader. The process
 * ends with the test, so no link of it is left to the plug-in's tests that follow.
 */
abstract class ReaderTest {
    static final String MAC = "00:11:22:AA:BB:CC";
    final ReaderPeer peer = new ReaderPeer();
    CommandClient client;

    @Before
    @After
    public void freshProcess() {
        ReflectionHelpers.setStaticField(CommandClient.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothManager2.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Config.sessionReady = false;
    }

    /** Connects the way DeviceOfHTXX's callers do, on a worker thread. */
    void connect() throws Exception {
        client = CommandClient.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(ReaderPeer.run(() -> client.connectDevice(MAC)));
    }
}
