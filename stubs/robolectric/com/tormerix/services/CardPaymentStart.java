package com.tormerix.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.pos.sdk.emvcore.PosEmvCoreManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callback.IntentCallback;
import app.emv2.HexUtils;
import app.emv2.PosSettings;

/**
 * Start of the card payment job: the host of the POS service SDK (the page or app that calls
 * ServiceManager.getPboc()) on the app that Robolectric brings up. It puts a card into the stand-in
 * reader (com.pos.sdk PosEmvCoreManager.card), runs CardService2.startTransfer, answers each callback
 * the way a cashier's host does (confirm the card, enter the PIN, send the bank's reply) and prints
 * every callback: a magnetic stripe swipe, a contact purchase approved online with an issuer script
 * in the bank's reply (and its script result), a signature picture compressed by compressJpg, a
 * contactless tap.
 * Run: mvn -B -q test-compile exec:exec -Dstart=com.tormerix.services.CardPaymentStart
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(CardPaymentStart.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Puts the card into the reader and empties the kernel's AIDs and CA keys, so that the next
     * startTransfer loads the defaults (the device and PosSettings outlive each app start).
     */
    public static void insert(PosEmvCoreManager.Card card) {
        PosEmvCoreManager device = PosEmvCoreManager.getDefault();
        device.card = card;
        device.EmvDelAllTermSptApp();
        device.EmvDelAllCapk();
        PosSettings.getInstance().setAidInitialized(false);
        PosSettings.getInstance().setCapkInitialized(false);
    }

    /** A UnionPay debit card with its chip data; kind 1 inserts it, 2 holds it to the contactless reader. */
    public static PosEmvCoreManager.Card chipCard(int kind) {
        PosEmvCoreManager.Card card = new PosEmvCoreManager.Card();
        card.kind = kind;
        card.apps.put("A000000333010101", "UnionPay Debit");
        String[][] tags = {{"5A", "6212345678901234567F"}, {"57", "6212345678901234567D2512201000000000"},
                {"5F24", "251231"}, {"5F34", "01"}, {"82", "7C00"}, {"9F36", "0001"},
                {"9F10", "07010103A00000010A010000000000"}};
        for (String[] t : tags) {
            card.tags.put(Integer.parseInt(t[0], 16), hexToBytes(t[1]));
        }
        return card;
    }

    /** Starts a sale of the inserted contact card and takes it to its online request: card confirmed, PIN entered. */
    private static Host toOnlineRequest(CardService2 pboc, Intent params) throws Exception {
        Host host = new Host();
        pboc.startTransfer(258, params, host);
        host.await("onOpenIntent");
        pboc.confirmCardInfo();
        host.await("onStatusChanged");
        pboc.comfirmPinpad(new byte[8]);
        host.await("onLaunchIntent");
        return host;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void start() throws Exception {
        CardService2 pboc = ServiceManager.getInstence().getPboc();
        PosEmvCoreManager device = PosEmvCoreManager.getDefault();
        Intent params = new Intent().putExtra("amount", 1234).putExtra("timeout", 10);

        System.out.println("== magnetic stripe card swiped, purchase of 12.34");
        insert(new PosEmvCoreManager.Card());
        device.card.kind = 4;
        device.card.tracks[1] = "6212345678901234567=25122010000000000000";
        Host host = new Host();
        pboc.startTransfer(258, params, host);
        host.await("onResultCode");
        pboc.stopTransfer();

        System.out.println("== contact card inserted, purchase of 12.34");
        device.card = chipCard(1);
        host = toOnlineRequest(pboc, params);
        // the bank's reply carries an issuer script (template 72, identifier 9F18 12345678, one command)
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "00")
                .putExtra("icData", "72129F18041234567886098424000004AABBCCDD"));
        host.await("onHandledResult");
        byte[] script = pboc.getScriptResult();
        System.out.println("script result: " + HexUtils.toHexString(script, 0, script.length));
        pboc.stopTransfer();

        System.out.println("== contact card inserted again, the bank's reply answered synchronously");
        toOnlineRequest(pboc, params);
        Intent result = new Intent();
        pboc.inputOnlineProcessResultSyn(new Intent().putExtra("respCode", "00")
                .putExtra("icData", "72129F18048765432186098424000004AABBCCDD"), result);
        System.out.println("inputOnlineProcessResultSyn scriptData: " + result.getStringExtra("scriptData").substring(0, 16));
        pboc.stopTransfer();

        System.out.println("== the cardholder's signature compressed (compressJpg)");
        Bitmap signature = Bitmap.createBitmap(24, 8, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        for (int x = 2; x < 22; x++) signature.setPixel(x, 3 + x % 3, Color.BLACK);
        File jpg = File.createTempFile("signature", ".jpg");
        try (FileOutputStream o = new FileOutputStream(jpg)) {
            signature.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }
        String out = jpg.getPath().replace(".jpg", ".pbm");
        System.out.println("compressJpg " + jpg + " -> " + pboc.compressJpg(jpg.getPath(), out));
        byte[] pbm = Files.readAllBytes(new File(out).toPath());
        System.out.print(out + ", " + pbm.length + " bytes: " + new String(pbm, 0, 8).replace('\n', ' '));
        for (int i = 0; i < 24 * 8; i++) {
            System.out.print((i % 24 == 0 ? "\n|" : "") + ((pbm[8 + i / 8] & 0x80 >> i % 8) != 0 ? '#' : ' '));
        }
        System.out.println();

        System.out.println("== contactless card tapped, purchase of 12.34");
        device.card = chipCard(2);
        host = new Host();
        pboc.startTransfer(258, params, host);
        host.await("onHandledResult");
        pboc.stopTransfer();
    }

    /** The host's callback: records and prints each call; await runs the EMV steps until one arrives. */
    public static class Host implements IntentCallback {
        public final List<Object[]> calls = new CopyOnWriteArrayList<>();

        private void add(Object... call) {
            StringBuilder sb = new StringBuilder("callback " + call[0]);
            for (int i = 1; i < call.length; i++) {
                Object a = call[i];
                if (a instanceof Intent) {
                    Bundle extras = ((Intent) a).getExtras();
                    a = new ArrayList<>();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            Object v = extras.get(key);
                            ((List<Object>) a).add(key + "=" + (v instanceof boolean[] ? java.util.Arrays.toString((boolean[]) v)
                                    : v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v));
                        }
                    }
                }
                sb.append(' ').append(a);
            }
            System.out.println(sb);
            calls.add(call);
        }

        /** Runs the main looper, where the EMV steps run, until the named callback comes; returns its call. */
        public Object[] await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (Object[] call : calls) {
                    if (call[0].equals(name)) {
                        calls.remove(call);
                        return call;
                    }
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(5);
            }
            throw new AssertionError(name + " was not called");
        }

        public Intent awaitIntent(String name) throws InterruptedException {
            Object[] call = await(name);
            return (Intent) call[call.length - 1];
        }

        public void onReady() {
            add("onReady");
        }

        public void onStatusChanged(boolean online, int code) {
            add("onStatusChanged", online, code);
        }

        public void onLaunchIntent(Intent intent) {
            add("onLaunchIntent", intent);
        }

        public void onReturnIntent(Intent intent) {
            add("onReturnIntent", intent);
        }

        public void onShareIntent(Intent intent) {
            add("onShareIntent", intent);
        }

        public void onListResult(List<String> result) {
            add("onListResult", result);
        }

        public void onResultCode(int code, Intent data) {
            add("onResultCode", code, data);
        }

        public void onHandledResult(int code, Intent data) {
            add("onHandledResult", code, data);
        }

        public void onDone() {
            add("onDone");
        }

        public void onOpenIntent(Intent data) {
            add("onOpenIntent", data);
        }

        public void onCloseIntent(Intent data) {
            add("onCloseIntent", data);
        }

        public void onPair(String prompt, String certNo) {
            add("onPair", prompt, certNo);
        }
    }
}
