package com.tormerix.services;

import static com.tormerix.services.CardPaymentStart.chipCard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.services.CardPaymentStart.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** One card payment per flow through CardService2 on the stand-in reader and kernel. */
@RunWith(RobolectricTestRunner.class)
public class CardService2Test {
    private final PosEmvCoreManager device = PosEmvCoreManager.getDefault();
    private final Host host = new Host();
    private CardService2 pboc;

    @Before
    public void setUp() throws Exception {
        pboc = ServiceManager.getInstence().getPboc();
        CardPaymentStart.insert(new PosEmvCoreManager.Card());
    }

    @After
    public void tearDown() throws Exception {
        pboc.stopTransfer();
    }

    private void purchase(int transType, int amount) throws Exception {
        pboc.startTransfer(transType, new Intent().putExtra("amount", amount).putExtra("timeout", 5), host);
    }

    /** Inserts the card and runs a purchase of 12.34 to the online request; returns its field 55. */
    private String contactPurchaseToOnlineRequest() throws Exception {
        device.card = chipCard(1);
        purchase(258, 1234);
        assertEquals(259, host.await("onResultCode")[1]);
        host.await("onReady");
        Intent card = host.awaitIntent("onOpenIntent");
        assertEquals("6212345678901234567", card.getStringExtra("PAN"));
        assertEquals("6212345678901234567D2512201000000000", card.getStringExtra("track2"));
        pboc.confirmCardInfo();
        assertEquals(true, host.await("onStatusChanged")[1]);
        pboc.comfirmPinpad(new byte[8]);
        return host.awaitIntent("onLaunchIntent").getStringExtra("icData");
    }

    @Test
    public void magneticStripeSwipeGivesPanTracksAndExpiry() throws Exception {
        device.card.kind = 4;
        device.card.tracks[1] = "6212345678901234567=25122010000000000000";
        purchase(258, 1234);
        Object[] found = host.await("onResultCode");
        assertEquals(258, found[1]);
        Intent mag = (Intent) found[2];
        assertEquals("6212345678901234567", mag.getStringExtra("pan"));
        assertEquals("2512", mag.getStringExtra("expiredDate"));
        assertArrayEquals(new boolean[]{false, true, false}, mag.getBooleanArrayExtra("hasTrack"));
    }

    @Test
    public void contactPurchaseApprovedOnlineCarriesTheIssuerScriptResult() throws Exception {
        String field55 = contactPurchaseToOnlineRequest();
        assertTrue(field55, field55.contains("9F0206000000001234"));
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "00")
                .putExtra("authCode", "0A1B2C3D4E5F60718293")
                .putExtra("icData", "71078605841800000072129F18041234567886098424000004AABBCCDD"));
        Object[] result = host.await("onHandledResult");
        assertEquals(513, result[1]);
        Intent approved = (Intent) result[2];
        assertEquals(16, approved.getStringExtra("tcData").length());
        assertEquals("A000000333010101", approved.getStringExtra("AID"));
        // one result a script: done (0x20) and its identifier 9F18, zeros for the 71 script without one
        assertTrue(approved.getStringExtra("scriptData").startsWith("DF310A20000000002012345678"));
        assertArrayEquals(CardPaymentStart.hexToBytes("20000000002012345678"), pboc.getScriptResult());
    }

    @Test
    public void synchronousHostReplyHandsTheKernelTheDecodedScript() throws Exception {
        contactPurchaseToOnlineRequest();
        Intent approved = new Intent();
        assertEquals(0, pboc.inputOnlineProcessResultSyn(new Intent().putExtra("respCode", "00")
                .putExtra("authCode", "0A1B2C3D4E5F60718293")
                .putExtra("icData", "72129F18041234567886098424000004AABBCCDD"), approved));
        assertEquals(16, approved.getStringExtra("tcData").length());
        assertTrue(approved.getStringExtra("scriptData").startsWith("DF31052012345678"));
        assertArrayEquals(CardPaymentStart.hexToBytes("2012345678"), pboc.getScriptResult());
    }

    @Test
    public void compressJpgWritesTheSignatureAsAOneBitImage() throws Exception {
        Bitmap signature = Bitmap.createBitmap(10, 3, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.WHITE);
        for (int x = 0; x < 10; x++) signature.setPixel(x, 1, Color.BLACK);
        signature.setPixel(9, 2, Color.DKGRAY);
        File jpg = File.createTempFile("signature", ".jpg");
        File out = new File(jpg.getPath() + ".pbm");
        jpg.deleteOnExit();
        out.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(jpg)) {
            signature.compress(Bitmap.CompressFormat.JPEG, 100, o);
        }

        assertEquals(0, pboc.compressJpg(jpg.getPath(), out.getPath()));
        assertArrayEquals(("P4\n10 3\n").getBytes(), Arrays.copyOf(Files.readAllBytes(out.toPath()), 8));
        assertArrayEquals(new byte[]{0, 0, (byte) 0xff, (byte) 0xc0, 0, 0x40},
                Arrays.copyOfRange(Files.readAllBytes(out.toPath()), 8, 14));
        assertEquals(-1, pboc.compressJpg(out.getPath(), jpg.getPath() + ".2"));
    }

    @Test
    public void contactPurchaseDeclinedByTheHost() throws Exception {
        contactPurchaseToOnlineRequest();
        pboc.inputOnlineProcessResult(new Intent().putExtra("respCode", "05"));
        assertEquals(516, host.await("onHandledResult")[1]);
    }

    @Test
    public void contactCardApprovedOffline() throws Exception {
        device.card = chipCard(1);
        device.card.results.put("EmvTransProc", 0);
        purchase(258, 1234);
        host.await("onOpenIntent");
        pboc.confirmCardInfo();
        host.await("onStatusChanged");
        pboc.comfirmPinpad(new byte[8]);
        assertEquals(513, host.await("onHandledResult")[1]);
        assertTrue(host.calls.stream().noneMatch(c -> c[0].equals("onLaunchIntent")));
    }

    @Test
    public void severalApplicationsAreOfferedAndTheChosenOneIsSelected() throws Exception {
        device.card = chipCard(1);
        device.card.apps.put("A000000333010102", "UnionPay Credit");
        purchase(258, 1234);
        assertEquals(Arrays.asList("UnionPay Debit", "UnionPay Credit"), host.await("onListResult")[1]);
        pboc.selectApplication(2);
        host.await("onOpenIntent");
        assertArrayEquals(CardPaymentStart.hexToBytes("A000000333010102"), pboc.getEmvTlvData(0x4F));
    }

    @Test
    public void contactlessPurchaseGoesOnlineWithTheAmountInField55() throws Exception {
        device.card = chipCard(2);
        purchase(258, 1234);
        assertEquals(260, host.await("onResultCode")[1]);
        Object[] result = host.await("onHandledResult");
        assertEquals(64257, result[1]);
        Intent card = (Intent) result[2];
        assertEquals("6212345678901234567", card.getStringExtra("PAN"));
        assertTrue(card.getStringExtra("icData").contains("9F0206000000001234"));
    }

    @Test
    public void contactlessPurchaseApprovedOffline() throws Exception {
        device.card = chipCard(2);
        device.card.results.put("QPbocTrans", 1);
        purchase(258, 1234);
        Object[] result = host.await("onHandledResult");
        assertEquals(513, result[1]);
        assertEquals(16, ((Intent) result[2]).getStringExtra("tcData").length());
    }

    @Test
    public void ecBalanceQuery() throws Exception {
        device.card = chipCard(1);
        device.card.tags.put(0x9F79, CardPaymentStart.hexToBytes("000000012345"));
        purchase(280, 0);
        Intent balance = host.awaitIntent("onCloseIntent");
        assertEquals(12345, balance.getIntExtra("balance", -1));
        assertEquals("0156", balance.getStringExtra("currency"));
    }

    @Test
    public void cardLogQuery() throws Exception {
        device.card = chipCard(1);
        device.card.log.addAll(Arrays.asList("9A03260101", "9A03260102"));
        purchase(281, 0);
        Intent log = host.awaitIntent("onShareIntent");
        assertEquals(2, log.getIntExtra("record_num", 0));
        assertEquals("9A03260102", log.getStringExtra("record1"));
    }

    @Test
    public void searchTimesOut() throws Exception {
        pboc.startTransfer(258, new Intent().putExtra("amount", 100).putExtra("timeout", 1), host);
        assertEquals(-8, host.awaitIntent("onReturnIntent").getIntExtra("code", 0));
    }

    @Test
    public void cancelledSearchReportsNothing() throws Exception {
        pboc.startTransfer(258, new Intent().putExtra("amount", 100).putExtra("timeout", 1), host);
        pboc.stopTransfer();
        Thread.sleep(1500);
        assertTrue(host.calls.isEmpty());
    }

    @Test
    public void defaultAidsAndCapkAreLoadedOnce() throws Exception {
        purchase(258, 100);
        pboc.stopTransfer();
        purchase(258, 100);
        assertEquals(4, device.apps.size());
        assertEquals(1, device.capks.size());
        assertEquals(128, device.capks.get(0).ModulLen);
        assertEquals((byte) 0x80, device.capks.get(0).KeyID);
    }

    @Test
    public void withoutTheCardsAidTheChipFallsBackToTheStripe() throws Exception {
        purchase(258, 100);
        pboc.stopTransfer();
        pboc.DelAid();
        device.card = chipCard(1);
        device.card.apps.clear();
        device.card.apps.put("A000000999010101", "Other");
        purchase(258, 100);
        assertEquals(65281, host.awaitIntent("onReturnIntent").getIntExtra("code", 0));
        pboc.stopTransfer();
        assertTrue(pboc.updateAID(0, "9F0608A000000999010101DF010100"));
        purchase(258, 100);
        host.await("onOpenIntent");
    }
}
