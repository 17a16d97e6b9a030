package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    private static final byte[] PING = {0x02, 0x10, 0x20, 0x03};

    @Before
    public void freshTerminal() {
        ShadowPosManager.reset();
    }

    @Test
    public void uartLoopsBack() {
        UartPort uart = PosManager.create().uartPort();
        assertEquals(1, uart.open());
        assertEquals(4, uart.writeData(PING, 100));
        assertEquals(0, uart.isBufferEmpty(true));
        byte[] in = new byte[16];
        assertEquals(4, uart.readData(in, 100));
        assertArrayEquals(PING, Arrays.copyOf(in, 4));
        assertTrue(uart.clearInputBuffer());
        assertEquals(-101, uart.readData(new byte[10241], 100));
        assertEquals(1, uart.close());
    }

    @Test
    public void ttyLoopsBackAndReopens() {
        TtyDevice tty = new TtyDevice("/dev/ttyUSB0");
        int fd = tty.open();
        assertTrue(fd >= 0);
        assertEquals(fd, tty.open());
        assertEquals(1, tty.init(115200));
        assertEquals(4, tty.write(PING));
        assertEquals(4, tty.getAvailableNum(true));
        byte[] in = new byte[8];
        assertEquals(4, tty.read(in));
        assertArrayEquals(PING, Arrays.copyOf(in, 4));
        tty.close();
        assertTrue(tty.read(in) < 0);
        assertTrue(tty.open() >= 0);
    }

    @Test
    public void eachOpenTtyKeepsItsDescriptorAndBytes() {
        TtyDevice a = new TtyDevice("/dev/ttyUSB0"), b = new TtyDevice("/dev/ttyUSB1");
        a.open();
        int fdB = b.open();
        assertEquals(4, b.write(PING));
        a.close();
        assertNotEquals(fdB, new TtyDevice("/dev/ttyUSB2").open());
        assertEquals(4, b.getAvailableNum(true));
    }

    @Test
    public void moduleTestsLoopBackAndReturnTheCodeAsked() {
        Moduletest test = PosManager.create().moduleTest(RuntimeEnvironment.getApplication());
        byte[] in = new byte[8];
        assertEquals(4, test.SerialPerforTest(PING, in));
        assertArrayEquals(PING, Arrays.copyOf(in, 4));
        assertEquals(-101, test.SimuReciveErrorCodeTest(PING, new byte[2]));
        assertEquals(-0x0191, test.SimuReturnErrorCodeTest(new byte[]{(byte) 0x91, 0x01}, in));
    }

    @Test
    public void taxControlLoopsBackOnceOpen() {
        TaxControl tax = PosManager.create().taxControl(RuntimeEnvironment.getApplication());
        byte[] in = new byte[8];
        assertEquals(ShadowPosManager.CMD_ERROR, tax.TaxControlSenddev(PING, in));
        assertEquals(1, tax.TaxControlOpendev());
        assertEquals(4, tax.TaxControlSenddev(PING, in));
        assertArrayEquals(PING, Arrays.copyOf(in, 4));
        assertEquals(-101, tax.TaxControlSenddev(PING, new byte[2]));
        assertEquals(1, tax.TaxControlClosedev());
    }
}
