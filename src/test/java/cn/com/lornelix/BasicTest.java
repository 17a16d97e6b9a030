package cn.com.lornelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
}
