package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import app.emv2.LogDirectory;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsWrittenToTheLogDirectoryAndBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(app);
        assertEquals(handler, Thread.getDefaultUncaughtExceptionHandler());
        // uncaughtException ends the process after handling, so the test runs the handling alone
        Thread.setDefaultUncaughtExceptionHandler(before);
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        assertEquals(true, handle.invoke(handler, new IllegalStateException("reader lost")));

        File[] logs = LogDirectory.getLogDir().listFiles((dir, name) -> name.startsWith("crash-"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.contains("versionName=1.0") && log.contains("IllegalStateException: reader lost"));
        long end = System.currentTimeMillis() + 5000;
        boolean sent = false;
        while (!sent && System.currentTimeMillis() < end) {
            for (Intent i : shadowOf(app).getBroadcastIntents()) sent |= "ServiceCrash".equals(i.getAction());
            Thread.sleep(20);
        }
        assertTrue(sent);
    }
}
