package app.emv;

import static com.tormerix.services.CardPaymentStart.chipCard;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.services.CardPaymentStart;
import com.tormerix.services.CardPaymentStart.Host;
import com.tormerix.services.CardService2;
import com.tormerix.services.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contactless results that leave the qPBOC flow: simple card read, hand-over and failure. */
@RunWith(RobolectricTestRunner.class)
public class QpbocControllerTest {
    private final PosEmvCoreManager device = PosEmvCoreManager.getDefault();
    private final Host host = new Host();
    private CardService2 pboc;

    @Before
    public void setUp() throws Exception {
        pboc = ServiceManager.getInstence().getPboc();
        CardPaymentStart.insert(chipCard(2));
    }

    @After
    public void tearDown() throws Exception {
        pboc.stopTransfer();
    }

    private void tap(int transType) throws Exception {
        pboc.startTransfer(transType, new Intent().putExtra("amount", 1234).putExtra("timeout", 5), host);
        assertEquals(260, host.await("onResultCode")[1]);
    }

    @Test
    public void simpleFlowHandsTheCardDataOver() throws Exception {
        tap(260);
        Intent card = host.awaitIntent("onOpenIntent");
        assertEquals("6212345678901234567", card.getStringExtra("PAN"));
        assertEquals("251231", card.getStringExtra("expiredDate"));
    }

    @Test
    public void cardAskingForTheStripeEndsInFallback() throws Exception {
        device.card.results.put("QPbocTrans", 1);
        device.card.results.put("QPbocReadRecordData", 81);
        tap(258);
        assertEquals(65281, host.awaitIntent("onReturnIntent").getIntExtra("code", 0));
    }

    @Test
    public void unexpectedTransResultFailsTheTransaction() throws Exception {
        device.card.results.put("QPbocTrans", -9);
        tap(258);
        assertEquals(65282, host.awaitIntent("onReturnIntent").getIntExtra("code", 0));
    }
}
