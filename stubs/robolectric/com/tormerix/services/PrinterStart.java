package com.tormerix.services;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.accessory.ThermalPrinter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.callback.LifecycleCallback;

/**
 * Start of the printer service: the app is up (BaseApplication, ServiceManager.init), and this
 * prints a template (text lines, a bitmap, a one- and a two-dimension code) through
 * ServiceManager.getPrinter() on the stand-in printer, shows the paper, then prints a long image and
 * cancels it right after print returns.
 * Run: mvn -B -q test-compile exec:exec -Dstart=com.tormerix.services.PrinterStart
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PrinterStart.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** PrintJob reads the items under the empty key that the first commit gives. */
    static final String TEMPLATE = "{\"\":["
            + "{\"content-type\":\"txt\",\"size\":2,\"content\":\"RECEIPT\",\"position\":\"center\",\"bold\":1},"
            + "{\"content-type\":\"txt\",\"size\":1,\"content\":\"Amount 12.34\\nCard 6222 **** 0001\",\"position\":\"left\"},"
            + "{\"content-type\":\"txt\",\"size\":3,\"content\":\"谢谢\",\"position\":\"right\"},"
            + "{\"content-type\":\"jpg\",\"position\":\"center\"},"
            + "{\"content-type\":\"one-dimension\",\"size\":2,\"height\":1,\"content\":\"20240101000123\",\"position\":\"center\"},"
            + "{\"content-type\":\"two-dimension\",\"size\":1,\"content\":\"ORDER 20240101000123\",\"position\":\"center\"}]}";

    @Test
    public void start() throws Exception {
        ThermalPrinter printer = PosAccessoryManager.getDefault().printer;
        Printer service = ServiceManager.getInstence().getPrinter();
        Bitmap logo = Bitmap.createBitmap(96, 32, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);

        int frames = PosAccessoryManager.getDefault().rawCommands.size();
        System.out.println("job: " + TEMPLATE);
        service.print(TEMPLATE, new Bitmap[]{logo}, new Callback());
        Callback.done.await(30, TimeUnit.SECONDS);
        System.out.println("frames sent: " + (PosAccessoryManager.getDefault().rawCommands.size() - frames)
                + ", dot lines printed: " + printer.paper.size());
        for (int y = 0; y < printer.paper.size(); y += 8) {
            StringBuilder row = new StringBuilder("|");
            for (int x = 0; x < 48; x++) {
                boolean ink = false;
                for (int dy = 0; dy < 8 && y + dy < printer.paper.size(); dy++) ink |= printer.paper.get(y + dy)[x] != 0;
                row.append(ink ? '#' : ' ');
            }
            System.out.println(row.append('|'));
        }

        Thread.sleep(200); // the first job's ack watchdog (100 ms a look) ends before the next job starts
        printer.paper.clear();
        Callback.done = new CountDownLatch(1);
        Callback.finishes = 0;
        Bitmap tall = Bitmap.createBitmap(8, 1000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.BLACK);
        System.out.println("job: an image of 1000 lines, cancelled right after print returns");
        List<byte[]> sent = PosAccessoryManager.getDefault().rawCommands;
        frames = sent.size();
        service.print("{\"\":[{\"content-type\":\"jpg\",\"position\":\"left\"}]}", new Bitmap[]{tall}, new Callback());
        service.cancel();
        Callback.done.await(30, TimeUnit.SECONDS);
        Thread.sleep(500); // time for frames a send loop that ran on would send
        while (!printer.isIdle()) Thread.sleep(1);
        int at = frames;
        while (at < sent.size() && sent.get(at)[4] != 0x31) at++;
        System.out.println("cancelled: frames sent before the cancel frame " + (at - frames) + ", after it "
                + (sent.size() - at - 1) + "; dot lines printed " + printer.paper.size() + " of 1004; onFinish heard "
                + Callback.finishes + " time(s)");

        printer.paper.clear();
        String jpg = "{\"content-type\":\"jpg\",\"position\":\"left\"}";
        System.out.println("job: the 1000-line image three times, cancelled, and the logo printed at once after the cancel");
        service.print("{\"\":[" + jpg + "," + jpg + "," + jpg + "]}", new Bitmap[]{tall, tall, tall}, new Callback());
        service.cancel();
        Callback.done = new CountDownLatch(1);
        Callback.finishes = 0;
        service.print("{\"\":[" + jpg + "]}", new Bitmap[]{logo}, new Callback());
        Callback.done.await(30, TimeUnit.SECONDS);
        Thread.sleep(500);
        System.out.println("next job: dot lines printed " + printer.paper.size() + ", onFinish heard "
                + Callback.finishes + " time(s)");
    }

    static class Callback implements LifecycleCallback {
        static CountDownLatch done = new CountDownLatch(1);
        static volatile int finishes;

        public void onStart() {
            System.out.println("onStart");
        }

        public void onFinish() {
            System.out.println("onFinish");
            finishes++;
            done.countDown();
        }

        public void onError(int errorCode, String m) {
            System.out.println("onError " + errorCode + " " + m);
            done.countDown();
        }
    }
}
