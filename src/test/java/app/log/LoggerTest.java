package app.log;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LoggerTest.class.getName())) {
            if (item.msg.startsWith("[ ") && !item.msg.startsWith("[ basewinsdk")) out.add(item.type + " " + item.msg);
        }
        return out;
    }

    @After
    public void tearDown() {
        Logger.disable();
    }

    @Test
    public void logsOnlyWhenEnabledAndMasksCardNumbersOnUserBuilds() {
        ShadowSystemProperties.override("ro.build.type", "user");
        Logger.logInfo(LoggerTest.class, "silent");
        Logger.enable();
        Logger.logInfo(LoggerTest.class, "pan 6225880123456789");
        Logger.logError(LoggerTest.class, "ret 6225880123456789");
        Logger.logWarning(LoggerTest.class, "pan 622588");
        ShadowSystemProperties.override("ro.build.type", "eng");
        Logger.logInfo(LoggerTest.class, "pan 6225880123456789");
        Logger.disable();
        Logger.logInfo(LoggerTest.class, "silent");
        List<String> expected = new ArrayList<>();
        expected.add("4 [ pan **************** ]");
        expected.add("6 [ ret 6225880123456789 ]");
        expected.add("5 [ pan 622588 ]");
        expected.add("4 [ pan 6225880123456789 ]");
        assertEquals(expected, texts());
    }
}
