package f.o.a.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import app.model.record.AckRecord;
import app.model.record.CodeRecord;
import app.model.record.MeterRecord;
import app.model.record.PairRecord;
import app.model.record.TransactionRecord;
import app.protocol.command.CardCommand;
import app.protocol.command.ChargeCommand;
import app.protocol.command.DeviceInfoCommand;
import app.protocol.command.ProtocolMessage;
import app.protocol.command.QueryCommand;
import app.protocol.command.ResetCommand;
import app.result.ValueHolder;
import f.o.a.bluetooth.BluetoothListener;
import f.o.a.bluetooth.MeterListener;
import f.o.a.meter.ValveState;
import vendor.bt.sdk.meter.parser.AckRecordParser;
import vendor.bt.sdk.meter.parser.CodeRecordParser;
import vendor.bt.sdk.meter.parser.MeterRecordParser;
import vendor.bt.sdk.meter.parser.PairRecordParser;
import vendor.bt.sdk.meter.parser.TransactionRecordParser;

/** Runs the meter commands through BluetoothClient as the plug-in's CPUMeterOperation does. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {

    private final List<String> events = new ArrayList<>();
    private BluetoothClient client;
    private GasMeterPeer meter;

    @Before
    public void connect() {
        ReflectionHelpers.setStaticField(BluetoothClient.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        meter = new GasMeterPeer("000000000001", "0000001234567890", 12345);
        meter.attach(device);
        client = BluetoothClient.getInstance(app);
        client.setBluetoothConfig(new BluetoothConfig.Builder().setRetryCount(3).setTimeout(8000).build());
        client.connect(device, new BluetoothListener() {
            public void onBluetoothConnected() { events.add("connected"); }
            public void onBluetoothDeliverPrepare(BluetoothDevice d) { events.add("ready " + d.getAddress()); }
            public void onException(Exception e) { events.add("exception"); }
            public void onConnecting() { events.add("connecting"); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        await(() -> client.isConnected());
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The record the listener got, "timeout", or the error's message. */
    private Object send(ProtocolMessage cmd) {
        Object[] out = {null};
        client.send(cmd, new MeterListener() {
            public void onResponse2Mobile(ValueHolder result) { out[0] = result.getValue(); }
            public void onOutOfTime() { out[0] = "timeout"; }
            public void onError(Exception e) { out[0] = e.getMessage(); }
            public void onSend2BuleDeviceComplete() { }
            public void onStart() { }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    private PairRecord reset() {
        ResetCommand command = new ResetCommand();
        command.build();
        command.setParser(new PairRecordParser());
        return (PairRecord) send(command);
    }

    private TransactionRecord chargeInit(int amount) {
        ChargeCommand command = chargeInitCommandOf(amount);
        command.setParser(new TransactionRecordParser());
        return (TransactionRecord) send(command);
    }

    private CodeRecord creditForLoad(String lastRandomNo) {
        CardCommand cmd = new CardCommand();
        cmd.setDate("20240501");
        cmd.setTime("120000");
        cmd.setNewRandom("a1b2c3d4");
        cmd.setLastRandomNo(lastRandomNo);
        cmd.setMac2("0badcafe");
        cmd.setParser(new CodeRecordParser());
        cmd.build();
        return (CodeRecord) send(cmd);
    }

    private static QueryCommand readCommand() {
        QueryCommand command = new QueryCommand();
        command.setParser(new MeterRecordParser());
        command.build();
        return command;
    }

    private MeterRecord read() {
        return (MeterRecord) send(readCommand());
    }

    @Test
    public void connectIsReadyOnceNotificationsAreOn() {
        assertEquals("[connecting, connected, ready 00:11:22:33:44:55]", events.toString());
    }

    @Test
    public void meterReadGivesTheMeterRecord() {
        MeterRecord record = read();
        assertNull(record.getValue());
        assertEquals("123.45", record.getRemainingCharge());
        assertEquals("123.45", record.getTotalCharge());
        assertEquals("3.6", record.getBatteryVoltage());
        assertEquals("开阀", record.getGateStatus());
        assertTrue(record.getMeterTime().startsWith("20"));
    }

    @Test
    public void resetGivesTheUserNumberAndLastRandom() {
        PairRecord record = reset();
        assertNull(record.getValue());
        assertEquals("0000001234567890", record.getFirstValue());
        assertEquals(12, record.getSecondValue().length());
    }

    @Test
    public void valveCloseIsAckedAndShowsInTheMeterRead() {
        DeviceInfoCommand command = new DeviceInfoCommand();
        command.setDeviceInfo(ValveState.VALVE_CLOSE_QZ);
        command.setParser(new AckRecordParser());
        command.build();
        AckRecord ack = (AckRecord) send(command);
        assertNull(ack.getValue());
        assertEquals("阀门强关", read().getGateStatus());
    }

    @Test
    public void chargeInitGivesTheTransactionRecord() {
        TransactionRecord record = chargeInit(20);
        assertNull(record.getValue());
        assertEquals(123.45, record.getBalance(), 0.001);
        assertEquals("0000001234567890", record.getUserNo());
        assertEquals("000000000001", record.getTerminalNo());
        assertEquals(8, record.getMac1().length());
    }

    @Test
    public void creditForLoadAddsTheInitialisedCharge() {
        String lastRandom = reset().getSecondValue();
        chargeInit(20);
        CodeRecord record = creditForLoad(lastRandom);
        assertNull(record.getValue());
        assertEquals("143.45", record.getCode());
    }

    @Test
    public void anErrorReplyComesBackAsTheRecordValue() {
        chargeInit(20);
        assertEquals("随机数错误", creditForLoad("000000000000").getValue());
        assertEquals(12345, meter.getRemaining());
    }

    @Test
    public void aSilentMeterEndsInTimeoutAfterTheResends() {
        client.setBluetoothConfig(new BluetoothConfig.Builder().setRetryCount(1).setTimeout(1000).build());
        meter.setSilent(true);
        assertEquals("timeout", send(readCommand()));
        meter.setSilent(false);
        assertEquals("123.45", read().getRemainingCharge());
    }

    @Test
    public void sendRefusesAZeroChargeAndASecondRequestInFlight() {
        assertEquals("圈存初始化气量不能小于0.01", send(chargeInitCommandOf(0)));
        Object[] first = {null};
        client.send(readCommand(), new MeterListener() {
            public void onResponse2Mobile(ValueHolder result) { first[0] = result.getValue(); }
            public void onOutOfTime() { }
            public void onError(Exception e) { }
            public void onSend2BuleDeviceComplete() { }
            public void onStart() { }
        });
        assertEquals("已经发送一个请求，请耐心等待", send(chargeInitCommandOf(20)));
        await(() -> first[0] instanceof MeterRecord);
    }

    @Test
    public void aDeviceWithFewerServicesGetsAnException() {
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)
                .getAdapter().getRemoteDevice("00:11:22:33:44:66");
        new GasMeterPeer("000000000002", "0000001234567891", 0).attach(device);
        List<String> seen = new ArrayList<>();
        client.connect(device, new BluetoothListener() {
            public void onBluetoothConnected() { }
            public void onBluetoothDeliverPrepare(BluetoothDevice d) { seen.add("ready"); }
            public void onException(Exception e) { seen.add("exception"); }
            public void onConnecting() { }
            public void onDisconnected() { }
        });
        LinkedHashSet<BluetoothGattService> one = new LinkedHashSet<>();
        one.add(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        ReflectionHelpers.setField(shadowOf(client.getGatt()), "discoverableServices", one);
        await(() -> !seen.isEmpty());
        assertEquals("[exception]", seen.toString());
    }

    private static ChargeCommand chargeInitCommandOf(int amount) {
        ChargeCommand command = new ChargeCommand();
        command.setAmount(amount);
        command.build();
        return command;
    }
}
