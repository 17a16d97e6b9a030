package app.pos.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Build;

import com.ixreno.pos.sdk.card.PosCardInfo;
import com.ixreno.pos.sdk.cardreader.CardReaderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PosSdkBridgeTest {

    @Test
    public void theBridgeAnswersWhatNeedsNoReader() throws Exception {
        PosSdkBridge bridge = PosSdkBridge.getInstence();
        bridge.init(RuntimeEnvironment.getApplication());
        assertEquals("1.0.5.20190911.1", bridge.getDeviceinfo().getSDKVersion());
        assertEquals(Build.SERIAL, bridge.getDeviceinfo().getSN());
        bridge.getBeeper().beep(2000, 100, 1);

        CardBridge card = bridge.getCard();
        assertSame(card, bridge.getCard());
        assertEquals(-1, card.getCardInfo(0, null));
        PosCardInfo info = new PosCardInfo();
        CardReaderManager.getInstance(null).getIccCardReader().open();
        assertEquals(-3, card.getCardInfo(0, info));
        assertNull(info.mAttribute);
        assertEquals(0, card.close());
        assertEquals(-1, card.close());
    }

    @Test
    public void theReaderJobsEndAtBleReadersBlankUuids() throws Exception {
        PosSdkBridge bridge = PosSdkBridge.getInstence();
        bridge.init(RuntimeEnvironment.getApplication());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> bridge.getCard().isCardInster());
        assertEquals("Invalid UUID string: ", e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> bridge.getDeviceinfo().getSPVerson());
    }
}
