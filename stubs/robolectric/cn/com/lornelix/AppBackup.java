package cn.com.lornelix;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the terminal's backup service behind Backup (the native backupapk): a backup puts
 * the data directories of the packages named (separated by spaces) into one zip file, an entry
 * "package/path" per file; a restore writes each entry back into its package's data directory.
 * Every package must be installed. Answers 0 for success and -1 for failure, as Backup reads them.
 */
final class AppBackup {
    private AppBackup() {
    }

    private static File dataDir(String pkg) throws IOException {
        try {
            return new File(RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0).dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("not installed: " + pkg, e);
        }
    }

    private static void add(ZipOutputStream zip, File file, String name) throws IOException {
        if (file.isFile()) {
            zip.putNextEntry(new ZipEntry(name));
            Files.copy(file.toPath(), zip);
            return;
        }
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            add(zip, child, name + "/" + child.getName());
        }
    }

    static int backup(String path, String packages) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            for (String pkg : packages.trim().split(" +")) {
                add(zip, dataDir(pkg), pkg);
            }
            return 0;
        } catch (IOException e) {
            new File(path).delete();
            return -1;
        }
    }

    static int restore(String path) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                int slash = name.indexOf('/');
                File file = new File(dataDir(name.substring(0, slash)), name.substring(slash + 1));
                file.getParentFile().mkdirs();
                Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
