package app.emv2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

import app.log.Logger;

/**
 * Key/value files for transaction data kept across runs. A file holds one "key=value" line per
 * entry. saveValue/appendValue use the default store in the application's files folder.
 */
public class FileStore {
    private static final String DEFAULT_STORE = "FileStore.dat";

    /** The entries of the file, or null when there is no such file. */
    public static HashMap<String, String> loadMap(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            Logger.logError(FileStore.class, "loadMap " + path + ": " + e.getMessage());
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            map.put(key, props.getProperty(key));
        }
        return map;
    }

    /**
     * Mode 0 replaces the entry's value, any other mode appends to it. A file that exists but
     * cannot be read is left as it is, so its other entries are not lost.
     */
    public static void updateEntry(int mode, String path, String key, String value) {
        HashMap<String, String> map = loadMap(path);
        if (map == null && new File(path).isFile()) {
            return;
        }
        Properties props = new Properties();
        if (map != null) {
            props.putAll(map);
        }
        String old = props.getProperty(key);
        props.setProperty(key, mode != 0 && old != null ? old + value : value);
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (Exception e) {
            Logger.logError(FileStore.class, "updateEntry " + path + ": " + e.getMessage());
        }
    }

    public static void saveValue(String key, String value) {
        updateEntry(0, defaultStore(), key, value);
    }

    public static void appendValue(String key, String value) {
        updateEntry(1, defaultStore(), key, value);
    }

    private static String defaultStore() {
        return new File(PosSettings.getInstance().context.getFilesDir(), DEFAULT_STORE).getPath();
    }
}
