package cn.com.lornelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LedTest {
    @Test
    public void ledOn() {
        Led led = PosManager.create().led();
        assertEquals(1, led.on(Led.RED));
        assertTrue(led.getStatus(Led.RED));
    }
}
