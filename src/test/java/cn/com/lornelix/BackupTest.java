package cn.com.lornelix;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void restoreBringsBackTheAppsFilesAsBackedUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File tariff = new File(app.getFilesDir(), "tariff.txt");
        Files.write(tariff.toPath(), "rate 1".getBytes());
        String ab = new File(dir.getRoot(), "app.ab").getPath();
        Backup backup = PosManager.create().backup(app);
        assertEquals(0, backup.backup(Collections.singletonList(app.getPackageName()), ab));
        Files.write(tariff.toPath(), "rate 2".getBytes());
        assertEquals(0, backup.restore(ab));
        assertEquals("rate 1", new String(Files.readAllBytes(tariff.toPath())));
        assertEquals(-1, backup.restore(ab + ".missing.ab"));
    }
}
