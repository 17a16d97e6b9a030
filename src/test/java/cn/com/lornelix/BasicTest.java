package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BasicTest {
    private final Basic basic = PosManager.create().basic();

    @Before
    public void freshTerminal() {
        ShadowPosManager.reset();
    }

    @Test
    public void seFileIsWrittenListedReadAndDeleted() {
        byte[] data = {9, 8, 7, 6};
        assertEquals(1, basic.writeFileToSE("keys.bin", data, 0, 4));
        ArrayList<String> names = new ArrayList<>();
        assertEquals(1, basic.getFileListInSe(names));
        assertEquals(Arrays.asList("keys.bin"), names);
        byte[] back = new byte[4];
        assertEquals(4, basic.readFileFromSE("keys.bin", back, 0, 4));
        assertArrayEquals(data, back);
        assertEquals(1, basic.deleteFileInSe("keys.bin"));
        assertEquals(ShadowPosManager.SE_FILE_MISSING, basic.readFileFromSE("keys.bin", back, 0, 4));
    }

    @Test
    public void badNamesAndBuffersAreRefused() {
        assertEquals(-101, basic.writeFileToSE("a-name-of-17-char", new byte[1], 0, 1));
        assertEquals(-101, basic.readFileFromSE("keys.bin", new byte[2], 0, 3));
        assertEquals(-101, basic.setEncrypt(2));
    }

    @Test
    public void randomIsCutToTheCountReturned() {
        assertEquals(8, basic.getRandom().length);
    }

    @Test
    public void flashKeepsWhatIsWrittenUntilErased() {
        int last = 2560 * 1024 - 3;
        byte[] data = {1, 2, 3};
        assertEquals(1, basic.writeFlashData(last, data));
        assertEquals(ShadowPosManager.CMD_ERROR, basic.writeFlashData(last + 1, data));
        byte[] back = new byte[3];
        assertEquals(3, basic.readFlashData(last, back));
        assertArrayEquals(data, back);
        assertEquals(1, basic.deleteFlashData(last, 3));
        basic.readFlashData(last, back);
        assertArrayEquals(new byte[]{-1, -1, -1}, back);
        assertEquals(1, basic.writeSeExternalFlash(0x1001, data));
        byte[] page = new byte[4096];
        assertEquals(4096, basic.readSeExternalFlash(0x1000, page));
        assertArrayEquals(data, Arrays.copyOfRange(page, 1, 4));
    }

    @Test
    public void nvramAndIdCodeKeepWhatIsWritten() {
        assertEquals(1, basic.writeNvRamFile(100, new byte[]{5, 6}, 2));
        byte[] back = new byte[2];
        assertEquals(2, basic.readNvRamFile(100, back, 2));
        assertArrayEquals(new byte[]{5, 6}, back);
        byte[] code = new byte[128];
        assertEquals(ShadowPosManager.SE_FILE_MISSING, basic.readSmartposIDCode(code));
        Arrays.fill(code, (byte) 'A');
        assertEquals(1, basic.writeSmartposIDCode(code));
        byte[] read = new byte[128];
        assertEquals(128, basic.readSmartposIDCode(read));
        assertArrayEquals(code, read);
    }

    @Test
    public void seKeepsTamperCodeAndReaderConfig() {
        assertEquals(0, basic.getTemperAttackCode());
        ShadowPosManager.tamper(0x21);
        assertEquals(0x21, basic.getTemperAttackCode());
        Bundle config = new Bundle();
        config.putInt("picc_field", 3);
        assertEquals(1, basic.setCardReaderConfig(config));
        byte[] out = new byte[64];
        assertEquals(13, PosManager.create().getCardReaderConfig(out));
        assertEquals("picc_field=3\n", new String(out, 0, 13));
        assertFalse(basic.checkPermission(1, "cert"));
    }
}
