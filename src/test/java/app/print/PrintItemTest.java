package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrintItemTest {
    private static final String DIR = "/sdcard/com.android.cuppos_aidl/sign/sign/";
    private final boolean sdcardExisted = new File("/sdcard").exists();

    @After
    public void removeImages() {
        new File(DIR, "ywm7.bmp").delete();
        new File(DIR, "ewm7.bmp").delete();
        if (!sdcardExisted) {
            for (File f = new File(DIR); !f.getPath().equals("/"); f = f.getParentFile()) f.delete();
        }
    }

    @Test
    public void barcodeItemsGetTheirSizesAndImagePaths() throws Exception {
        PrintItemQueue.clear();
        assertEquals(1, PrintItemQueue.add(new PrintItem(new JSONObject("{\"content-type\":\"one-dimension\","
                + "\"size\":2,\"height\":3,\"content\":\"20240101000123\",\"position\":\"center\"}"), 7)));
        assertEquals(2, PrintItemQueue.add(new PrintItem(new JSONObject("{\"content-type\":\"two-dimension\","
                + "\"size\":3,\"content\":\"ORDER 123\",\"position\":\"right\"}"), 7)));

        PrintItem code = PrintItemQueue.get(0);
        assertEquals(3, code.getTypeCode());
        assertEquals(224, code.getFontSize());
        assertEquals(110, code.getHeight());
        assertEquals(6, code.getAlignment());
        assertEquals(DIR + "ywm7.bmp", code.getContentValue());
        PrintItem qr = PrintItemQueue.get(1);
        assertEquals(168, qr.getFontSize());
        assertEquals(7, qr.getAlignment());
        assertEquals(DIR + "ewm7.bmp", qr.getContentValue());
        assertNull(PrintItemQueue.get(2));
    }
}
