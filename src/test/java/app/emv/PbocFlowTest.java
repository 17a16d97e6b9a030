package app.emv;

import static com.tormerix.services.CardPaymentStart.chipCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.services.CardPaymentStart;
import com.tormerix.services.CardPaymentStart.Host;
import com.tormerix.services.CardService2;
import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.emv2.FileStore;
import app.emv2.HexUtils;

@RunWith(RobolectricTestRunner.class)
public class PbocFlowTest {

    @Test
    public void anAmountGivenLaterReachesTheKernel() throws Exception {
        PosEmvCoreManager device = PosEmvCoreManager.getDefault();
        CardPaymentStart.insert(chipCard(1));
        CardService2 pboc = ServiceManager.getInstence().getPboc();
        Host host = new Host();
        pboc.startTransfer(258, new Intent().putExtra("timeout", 5), host);
        host.await("onDone");
        pboc.setAmount(500);
        host.await("onOpenIntent");
        assertEquals("000000000500", HexUtils.toHexString(device.EmvGetTlvData(0x9F02), 0, 6));
        pboc.stopTransfer();
    }

    /** Starts a sale of the inserted contact card and takes it to its online request. */
    private static Host toOnlineRequest(CardService2 pboc) throws Exception {
        CardPaymentStart.insert(chipCard(1));
        Host host = new Host();
        pboc.startTransfer(258, new Intent().putExtra("amount", 1234).putExtra("timeout", 5), host);
        host.await("onOpenIntent");
        pboc.confirmCardInfo();
        host.await("onStatusChanged");
        pboc.comfirmPinpad(new byte[8]);
        return host;
    }

    @Test
    public void theOnlineRequestCarriesTheCardsPan() throws Exception {
        CardService2 pboc = ServiceManager.getInstence().getPboc();
        Host host = toOnlineRequest(pboc);
        assertEquals("6212345678901234567F", host.awaitIntent("onLaunchIntent").getStringExtra("PAN"));
        pboc.stopTransfer();
    }

    @Test
    public void aReplyWithoutAResponseCodeIsDeclinedByTheKernel() throws Exception {
        CardService2 pboc = ServiceManager.getInstence().getPboc();
        Host host = toOnlineRequest(pboc);
        host.await("onLaunchIntent");
        pboc.inputOnlineProcessResult(new Intent());
        assertEquals(516, host.await("onHandledResult")[1]);
        pboc.stopTransfer();
    }

    @Test
    public void aStoreFileThatCannotBeReadIsNotOverwrittenByAnUpdate() throws Exception {
        File store = File.createTempFile("reverse", ".dat");
        String saved = "field55=9F2608AABB\nbad=\\uZZZZ\n";
        Files.write(store.toPath(), saved.getBytes());
        FileStore.updateEntry(0, store.getPath(), "field55", "95050000000000");
        assertEquals(saved, new String(Files.readAllBytes(store.toPath())));
    }

    @Test
    public void field55WalkStopsAtAShortTrailingElement() throws Exception {
        Thread walk = new Thread(() -> PbocFlow.getInstance().parseField55(new byte[]{(byte) 0x9C, 1, 0, 0x72, 0}));
        walk.start();
        walk.join(2000);
        assertFalse(walk.isAlive());
    }
}
