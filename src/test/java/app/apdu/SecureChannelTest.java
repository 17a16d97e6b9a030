package app.apdu;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {

    @Test
    public void thePlainCommandIsNotLogged() {
        String pinCommand = "0020000008241234FFFFFFFFFF";
        try {
            SecureChannel.encryptText(pinCommand);
        } catch (RuntimeException noKeysSet) {
            // the keys come from the reader's settings; the log line comes first
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(pinCommand));
        }
    }
}
