package cn.com.lornelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagCardTest {
    private static final String TRACK2 = "6222021234567890123=25121010000012345678";
    private final List<String> events = new ArrayList<>();
    private final MagCard.MagcardCallback callback = new MagCard.MagcardCallback() {
        public void onCardSwiped() {
            events.add("swiped");
        }

        public void onError() {
            events.add("error");
        }
    };
    private MagCard magCard;

    @Before
    public void openReader() {
        ShadowPosManager.reset();
        magCard = PosManager.create().magcard();
        assertEquals(1, magCard.open());
        assertEquals(1, magCard.registerNotifier(callback));
    }

    @Test
    public void swipeIsReportedAndItsTracksRead() throws Exception {
        ShadowPosManager.swipe(null, TRACK2, null);
        Loop.until(() -> !events.isEmpty(), 1000);
        assertEquals(Arrays.asList("swiped"), events);

        byte[] data = new byte[40];
        assertEquals(TRACK2.length(), magCard.getTrackDataLength(MagCard.SECOND_TRACK));
        assertEquals(TRACK2.length(), magCard.getTrackData(MagCard.SECOND_TRACK, data));
        assertEquals(TRACK2, new String(data, 0, TRACK2.length(), StandardCharsets.US_ASCII));
        assertEquals(MagCard.MAGCARD_READ_DATA_ERROR, magCard.getTrackError(MagCard.FIRST_TRACK));
        magCard.close();
    }

    @Test
    public void shortBufferOrUnknownTrackIsRefused() {
        assertEquals(-101, magCard.getTrackData(MagCard.FIRST_TRACK, new byte[78]));
        assertEquals(-101, magCard.getTrackDataLength(4));
        assertEquals(-101, magCard.registerNotifier(null));
        magCard.close();
    }

    @Test
    public void closeDropsTheCallback() throws Exception {
        assertEquals(1, magCard.close());
        assertNull(magCard.mCallback);
        assertEquals(MagCard.MAGCARD_NO_OPEN, magCard.close());
        ShadowPosManager.swipe(null, TRACK2, null);
        Loop.until(() -> false, 100);
        assertEquals(0, events.size());
    }
}
