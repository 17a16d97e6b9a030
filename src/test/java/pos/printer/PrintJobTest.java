package pos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.accessory.ThermalPrinter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.callback.LifecycleCallback;

@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void itemsPrintInOrderWithTheirWeightAlignmentAndImages() throws Exception {
        ThermalPrinter paper = PosAccessoryManager.getDefault().printer;
        while (!paper.isIdle()) Thread.sleep(1);
        Thread.sleep(200);
        paper.paper.clear();
        CountDownLatch done = new CountDownLatch(1);
        new PrintJob("{\"\":["
                + "{\"content-type\":\"txt\",\"size\":1,\"bold\":1,\"content\":\"AB\",\"position\":\"align-right\"},"
                + "{\"content-type\":\"txt\",\"size\":1,\"content\":\"A B\",\"position\":\"left\"},"
                + "{\"content-type\":\"memo\",\"size\":1,\"content\":\"not printed\",\"position\":\"left\"},"
                + "{\"content-type\":\"jpg\",\"position\":\"left\"},"
                + "{\"content-type\":\"jpg\",\"position\":\"right\"}]}",
                new Bitmap[]{black(8, 2), black(16, 3)}).print(new PrintParams(1, 0, 0));
        Printer.getInstance().print(new LifecycleCallback() {
            public void onStart() {
            }

            public void onFinish() {
                done.countDown();
            }

            public void onError(int errorCode, String m) {
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));

        // two 16-dot text lines, then the 2- and 3-line images; the unknown item adds nothing
        assertEquals(16 + 16 + 2 + 3, paper.paper.size());
        byte[] row = new byte[48];
        row[46] = row[47] = 0x7e; // bold: solid boxes at the right edge
        assertArrayEquals(row, paper.paper.get(8));
        row = new byte[48];
        row[0] = row[2] = 0x42; // plain: hollow boxes from the left, a blank cell between
        assertArrayEquals(row, paper.paper.get(16 + 8));
        row = new byte[48];
        row[0] = (byte) 0xff;
        assertArrayEquals(row, paper.paper.get(33));
        row = new byte[48];
        row[46] = row[47] = (byte) 0xff;
        assertArrayEquals(row, paper.paper.get(36));
    }

    @Test
    public void templateItemMapsSizesHeightsAndPositions() throws Exception {
        TemplateItem text = new TemplateItem(new JSONObject(
                "{\"content-type\":\"txt\",\"size\":3,\"height\":-1,\"position\":\"align-center\"}"));
        assertEquals(36, text.getDotWidth());
        assertEquals(50, text.getHeight());
        assertEquals(6, text.getAlignCode());
        assertEquals(20, new TemplateItem(new JSONObject(
                "{\"content-type\":\"txt\",\"size\":20,\"position\":\"top\"}")).getDotWidth());

        TemplateItem code = new TemplateItem(new JSONObject(
                "{\"content-type\":\"one-dimension\",\"size\":3,\"height\":2,\"position\":\"top\"}"));
        assertEquals(3, code.getContentTypeCode());
        assertEquals(336, code.getDotWidth());
        assertEquals(90, code.getHeight());
        assertEquals(5, code.getAlignCode());

        TemplateItem qr = new TemplateItem(new JSONObject("{\"content-type\":\"two-dimension\",\"size\":8}"));
        assertEquals(4, qr.getContentTypeCode());
        assertEquals(288, qr.getDotWidth());
        assertEquals(120, new TemplateItem(new JSONObject(
                "{\"content-type\":\"two-dimension\",\"size\":9}")).getDotWidth());
    }
}
