package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.accessory.ThermalPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.callback.LifecycleCallback;
import pos.printer.ChunkQueue;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private final ThermalPrinter printer = PosAccessoryManager.getDefault().printer;
    private final List<String> events = new ArrayList<>();
    private final CountDownLatch ended = new CountDownLatch(1);
    private final LifecycleCallback callback = new LifecycleCallback() {
        public void onStart() {
            events.add("start");
        }

        public void onFinish() {
            events.add("finish");
            ended.countDown();
        }

        public void onError(int errorCode, String m) {
            events.add("error " + errorCode);
            ended.countDown();
        }
    };

    @Before
    public void emptyPrinter() throws Exception {
        // An earlier job's printer frames and ack watchdog end before this one starts.
        while (!printer.isIdle()) Thread.sleep(1);
        Thread.sleep(200);
        printer.paper.clear();
    }

    static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void templatePrintsTextImageAndBothCodesToTheEnd() throws Exception {
        int frames = PosAccessoryManager.getDefault().rawCommands.size();
        ServiceManager.getInstence().getPrinter().print("{\"\":["
                + "{\"content-type\":\"txt\",\"size\":2,\"content\":\"TOTAL 12.34\",\"position\":\"left\"},"
                + "{\"content-type\":\"jpg\",\"position\":\"center\"},"
                + "{\"content-type\":\"one-dimension\",\"size\":2,\"height\":1,\"content\":\"20240101000123\",\"position\":\"center\"},"
                + "{\"content-type\":\"two-dimension\",\"size\":1,\"content\":\"ORDER 123\",\"position\":\"center\"}]}",
                new Bitmap[]{black(96, 32)}, callback);
        assertTrue(ended.await(30, TimeUnit.SECONDS));

        assertEquals(List.of("start", "finish"), events);
        // text 24 + image 32 + code 70 + QR 120 dots, each followed by the 4-dot line space
        assertEquals(24 + 32 + 70 + 120 + 4 * 4, printer.paper.size());
        assertEquals((printer.paper.size() + 19) / 20, PosAccessoryManager.getDefault().rawCommands.size() - frames);
        byte[] logoRow = new byte[48];
        for (int i = 18; i < 30; i++) logoRow[i] = (byte) 0xff;
        assertArrayEquals(logoRow, printer.paper.get(28));
        assertEquals("20240101000123", read(60, 130));
        assertEquals("ORDER 123", read(130, printer.paper.size()));
    }

    /** Reads the one code printed on the paper's dot lines [from, to). */
    private String read(int from, int to) throws Exception {
        int[] pixels = new int[384 * (to - from)];
        for (int y = from; y < to; y++) {
            for (int x = 0; x < 384; x++) {
                boolean dot = (printer.paper.get(y)[x / 8] & (0x80 >> (x % 8))) != 0;
                pixels[(y - from) * 384 + x] = dot ? Color.BLACK : Color.WHITE;
            }
        }
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(384, to - from, pixels)))).getText();
    }

    @Test
    public void cancelRightAfterPrintSendsNoFrameAfterTheCancelFrameAndFinishesOnce() throws Exception {
        List<byte[]> sent = PosAccessoryManager.getDefault().rawCommands;
        int frames = sent.size();
        Printer service = ServiceManager.getInstence().getPrinter();
        service.print("{\"\":[{\"content-type\":\"jpg\",\"position\":\"left\"}]}", new Bitmap[]{black(8, 1000)}, callback);
        service.cancel();
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        Thread.sleep(500); // a send loop or watchdog that ran on would have sent or reported by now
        while (!printer.isIdle()) Thread.sleep(1);

        assertEquals(0x31, sent.get(sent.size() - 1)[4]);
        assertEquals(1, sent.stream().skip(frames).filter(f -> f[4] == 0x31).count());
        assertEquals(List.of("start", "finish"), events);
        assertTrue("printed " + printer.paper.size(), printer.paper.size() < 1004);
    }

    @Test
    public void nextJobAtOnceAfterACancelWhileSendingPrintsOnlyItsOwnLinesAndFinishesOnce() throws Exception {
        Printer service = ServiceManager.getInstence().getPrinter();
        String jpg = "{\"content-type\":\"jpg\",\"position\":\"left\"}";
        Bitmap[] six = new Bitmap[6], next = {black(200, 300), black(200, 300)};
        Arrays.fill(six, black(384, 300));
        service.print("{\"\":[" + String.join(",", Collections.nCopies(6, jpg)) + "]}", six, callback);
        synchronized (PosAccessoryManager.getDefault().listeners.get(0)) { // the printer's lock for each frame
            while (ChunkQueue.getInstance().isEmpty()) Thread.sleep(1);
            Thread.sleep(5); // the send loop waits for the lock with its first frame, the next image is encoding
            service.cancel();
            service.print("{\"\":[" + jpg + "," + jpg + "]}", next, callback);
        }
        for (int i = 0; i < 1000 && events.size() < 4; i++) Thread.sleep(10);
        Thread.sleep(500);

        assertEquals(List.of("start", "finish", "start", "finish"), events);
        byte[] own = new byte[48];
        for (int i = 0; i < 25; i++) own[i] = (byte) 0xff;
        assertEquals(2 * 304, printer.paper.size());
        for (int y = 0; y < 2 * 304; y++) assertArrayEquals(y % 304 < 300 ? own : new byte[48], printer.paper.get(y));
    }

    @Test
    public void printerErrorEndsTheJobWithItsCode() throws Exception {
        PosAccessoryManager manager = PosAccessoryManager.getDefault();
        ServiceManager.getInstence().getPrinter().print("{\"\":[{\"content-type\":\"jpg\",\"position\":\"left\"}]}",
                new Bitmap[]{black(8, 400)}, callback);
        byte[] answer = {0x02, 0x00, 0x04, 0x01, 0x32, (byte) 0xfd, (byte) 0xa7, 0x03, 0x00};
        for (Object listener : manager.listeners.toArray()) {
            ((PosAccessoryManager.EventListener) listener).onTransmitRawCmdRet(manager, answer);
        }
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        while (!printer.isIdle()) Thread.sleep(1);
        Thread.sleep(200);

        assertEquals(List.of("start", "error -40002"), events);
    }

    @Test
    public void accessoryErrorWhilePrintingEndsTheJobWithAnError() throws Exception {
        PosAccessoryManager manager = PosAccessoryManager.getDefault();
        ServiceManager.getInstence().getPrinter().print("{\"\":[{\"content-type\":\"jpg\",\"position\":\"left\"}]}",
                new Bitmap[]{black(8, 400)}, callback);
        for (Object listener : manager.listeners.toArray()) {
            ((PosAccessoryManager.EventListener) listener).onError(manager, 1, -1);
        }
        assertTrue(ended.await(30, TimeUnit.SECONDS));
        while (!printer.isIdle()) Thread.sleep(1);
        Thread.sleep(200);

        assertEquals(List.of("start", "error -40005"), events);
    }
}
