package cn.com.lornelix;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the terminal's fingerprint module behind Finger's natives: a sensor that images the
 * finger on it (the print a person presses, byte for byte), five feature buffers (0..4), and a
 * library of up to 100 templates by id. A template is the SM3 digest of an image, so the same print
 * matches itself and no other. The module keeps a communication password (0 at first), a
 * firmware image, and the random code that authorises a reboot. Results follow Finger: 0 (or a
 * count, id or length) for success, a negative code for failure.
 */
final class FingerSensor {
    static final int CAPACITY = 100;
    static final String SN = "ZWMA6-FP-000001";
    static final int NOT_OPEN = -1;
    static final int NO_FINGER = -2;
    static final int NO_IMAGE = -3;
    static final int EMPTY = -4;
    static final int NO_MATCH = -5;
    static final int MERGE_FAILED = -6;
    static final int FULL = -7;
    static final int WRONG_PASSWORD = -8;
    static final int WRONG_CODE = -9;
    /** Finger's own EOOB: an id or buffer outside the module. */
    static final int OUT_OF_RANGE = -242;

    boolean open;
    byte[] onSensor;
    private byte[] image;
    private final byte[][] buffers = new byte[5][];
    private final Map<Integer, byte[]> library = new TreeMap<>();
    private int password;
    private byte[] randomCode;
    private byte[] firmware = new byte[0];

    /** 0 when a finger is on the sensor (its image is taken), NO_FINGER otherwise. */
    int grab() {
        if (onSensor == null) {
            return NO_FINGER;
        }
        image = onSensor.clone();
        return 0;
    }

    int upImage(byte[] out, int size) {
        if (image == null) {
            return NO_IMAGE;
        }
        int n = Math.min(size, image.length);
        System.arraycopy(image, 0, out, 0, n);
        return n;
    }

    int generate(int buffer) {
        if (image == null) {
            return NO_IMAGE;
        }
        SM3Digest sm3 = new SM3Digest();
        sm3.update(image, 0, image.length);
        buffers[buffer] = new byte[32];
        sm3.doFinal(buffers[buffer], 0);
        return 0;
    }

    /** Buffers 1..count must hold the same finger; the template goes to buffer. */
    int merge(int buffer, int count) {
        for (int i = 1; i <= count; i++) {
            if (buffers[i] == null || !Arrays.equals(buffers[i], buffers[1])) {
                return MERGE_FAILED;
            }
        }
        buffers[buffer] = buffers[1];
        return 0;
    }

    int match(int a, int b) {
        if (buffers[a] == null || buffers[b] == null) {
            return EMPTY;
        }
        return Arrays.equals(buffers[a], buffers[b]) ? 0 : NO_MATCH;
    }

    int store(int buffer, int id) {
        if (id < 0 || id >= CAPACITY) {
            return OUT_OF_RANGE;
        }
        if (buffers[buffer] == null) {
            return EMPTY;
        }
        library.put(id, buffers[buffer].clone());
        return 0;
    }

    int load(int buffer, int id) {
        if (id >= CAPACITY) {
            return OUT_OF_RANGE;
        }
        byte[] template = library.get(id);
        if (template == null) {
            return EMPTY;
        }
        buffers[buffer] = template.clone();
        return 0;
    }

    int upChar(int buffer, byte[] out) {
        if (buffers[buffer] == null) {
            return EMPTY;
        }
        System.arraycopy(buffers[buffer], 0, out, 0, buffers[buffer].length);
        return 0;
    }

    int downChar(int buffer, byte[] template) {
        buffers[buffer] = Arrays.copyOf(template, 32);
        return 0;
    }

    /** The first of ids start .. start + count - 1 whose template is in the buffer. */
    int search(int buffer, int start, int count) {
        if (buffers[buffer] == null) {
            return EMPTY;
        }
        for (Map.Entry<Integer, byte[]> e : library.entrySet()) {
            if (e.getKey() >= start && e.getKey() < start + count && Arrays.equals(e.getValue(), buffers[buffer])) {
                return e.getKey();
            }
        }
        return NO_MATCH;
    }

    int check(int id) {
        return library.containsKey(id) ? 0 : EMPTY;
    }

    int delete(int id) {
        return library.remove(id) != null ? 0 : EMPTY;
    }

    int deleteAll() {
        library.clear();
        return 0;
    }

    int count() {
        return library.size();
    }

    int nextEmpty() {
        for (int id = 0; id < CAPACITY; id++) {
            if (!library.containsKey(id)) {
                return id;
            }
        }
        return FULL;
    }

    int setPassword(int pwd) {
        password = pwd;
        return 0;
    }

    int verifyPassword(int pwd) {
        return pwd == password ? 0 : WRONG_PASSWORD;
    }

    int randomCode(byte[] out, SecureRandom random) {
        randomCode = new byte[16];
        random.nextBytes(randomCode);
        System.arraycopy(randomCode, 0, out, 0, 16);
        return 16;
    }

    /** Reboots on the last random code only (once); the buffers and the image are cleared. */
    int reboot(byte[] code, int len) {
        if (randomCode == null || !Arrays.equals(randomCode, Arrays.copyOf(code, len))) {
            return WRONG_CODE;
        }
        randomCode = null;
        image = null;
        Arrays.fill(buffers, null);
        return 0;
    }

    int update(byte[] bin, int len) {
        firmware = Arrays.copyOf(bin, len);
        return 0;
    }

    int sn(byte[] out) {
        return ascii(SN, out);
    }

    /** Capacity, templates stored, and the CRC32 of the firmware last loaded. */
    int info(byte[] out) {
        CRC32 crc = new CRC32();
        crc.update(firmware);
        return ascii(String.format("cap %d, %d stored, fw %08X", CAPACITY, library.size(), crc.getValue()), out);
    }

    private static int ascii(String s, byte[] out) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, b.length);
        return b.length;
    }
}
