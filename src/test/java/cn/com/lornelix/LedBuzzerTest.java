package cn.com.lornelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedBuzzerTest {
    private final PosManager pos = PosManager.create();

    @Before
    public void freshTerminal() {
        ShadowPosManager.reset();
    }

    @Test
    public void ledTurnsOnAndOff() {
        Led led = pos.led();
        assertEquals(1, led.open(Led.GREEN));
        assertEquals(1, led.on(Led.GREEN));
        assertTrue(led.getStatus(Led.GREEN));
        assertEquals(1, led.off(Led.GREEN));
        assertFalse(led.getStatus(Led.GREEN));
    }

    @Test
    public void ledOutsideOneToFourIsRefused() {
        assertEquals(-101, pos.led().on(5));
        assertThrows(IllegalArgumentException.class, () -> pos.led().getStatus(0));
    }

    @Test
    public void buzzerBeepsWithinItsLimits() {
        Buzzer buzzer = pos.buzzer();
        assertEquals(1, buzzer.open());
        assertEquals(1, buzzer.startBeep(200));
        assertEquals(-101, buzzer.startBeep(60001));
        assertEquals(-101, buzzer.startBeep(200, 6001));
        assertEquals(1, buzzer.stopBeep());
    }
}
