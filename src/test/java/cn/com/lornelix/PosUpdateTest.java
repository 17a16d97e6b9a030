package cn.com.lornelix;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PosUpdateTest {
    private final PosUpdate update = PosManager.create().posUpdate();

    @Before
    public void freshTerminal() {
        ShadowPosManager.reset();
    }

    @Test
    public void seImageGoesInCheckedPacketsAndIsConfirmed() throws IOException {
        byte[] image = new byte[2 * 4096 + 100];
        new Random(7).nextBytes(image);
        assertEquals(ShadowPosManager.CMD_ERROR, update.confirmUpdate());
        assertEquals(0, update.updateSE(new ByteArrayInputStream(image)));
        assertEquals(1, update.confirmUpdate());
        assertEquals(1, update.sendStartSignal(3));
        assertEquals(ShadowPosManager.CMD_ERROR, update.sendSystemBin(1, new byte[]{1, 2, 3}, new byte[8]));
        assertEquals(ShadowPosManager.CMD_ERROR, update.sendEndSignal());
    }
}
