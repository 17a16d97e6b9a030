package cn.com.lornelix;

import java.util.Arrays;

/**
 * Stand-in for a memory card in a stand-in reader's contact slot, typed in SmartCard's compatible
 * numbering. An SLE4442 holds 256 bytes, the first four (its ATR) protected, and a 3-byte PSC
 * guarded by a 3-bit error counter. An AT88SC102 holds 196 bytes addressed by byte: zone 0 at 0,
 * application zones 1 and 2 at 0x16 and 0x5C, its 2-byte security code at 10 (four attempts),
 * erase keys 1 and 2 at 86 and 156. An AT88SC1608 holds eight 256-byte user zones and a 128-byte
 * configuration zone whose access byte for zone n (at 0x20 + 2n) names password set n; every set
 * holds the read and write passwords given, unless passwords(set, ...) gives it its own. An AT24C02 is 256 open bytes. Writes need the key:
 * the PSC or security code verified, or the selected 1608 zone's write password.
 */
public final class MemoryCard {
    public static final int AT88SC102 = 1;
    public static final int AT88SC1608 = 3;
    public static final int SLE4442 = 4;
    public static final int AT24C02 = 9;
    public static final int[] ZONES_102 = {0, 0x16, 0x5C};
    public static final int[] ERASE_KEYS_102 = {0, 86, 156};

    public final int type;
    final byte[] memory;
    public final byte[] config;
    private byte[] key;
    private byte[] writeKey;
    private int errorCounter;
    public int zone;
    boolean powered;
    private boolean verified;
    private final boolean[] writeOk = new boolean[8];
    private final byte[][] readKeys = new byte[8][], writeKeys = new byte[8][];

    private MemoryCard(int type, int size, byte[] key, int errorCounter) {
        this.type = type;
        this.memory = new byte[size];
        this.config = new byte[type == AT88SC1608 ? 128 : 0];
        this.key = key.clone();
        this.errorCounter = errorCounter;
        Arrays.fill(memory, (byte) 0xFF);
    }

    public static MemoryCard sle4442(byte[] psc) {
        MemoryCard c = new MemoryCard(SLE4442, 256, psc, 7);
        System.arraycopy(new byte[]{(byte) 0xA2, 0x13, 0x10, (byte) 0x91}, 0, c.memory, 0, 4);
        return c;
    }

    public static MemoryCard at88sc102(byte[] securityCode) {
        MemoryCard c = new MemoryCard(AT88SC102, 196, securityCode, 4);
        System.arraycopy(securityCode, 0, c.memory, 10, 2);
        return c;
    }

    public static MemoryCard at88sc1608(byte[] readPassword, byte[] writePassword) {
        MemoryCard c = new MemoryCard(AT88SC1608, 8 * 256, readPassword, 8);
        c.writeKey = writePassword.clone();
        for (int n = 0; n < 8; n++) {
            c.config[0x20 + 2 * n] = (byte) (n << 2);
        }
        return c;
    }

    public static MemoryCard at24c02() {
        return new MemoryCard(AT24C02, 256, new byte[0], 0);
    }

    public void powerOn() {
        powered = true;
        verified = false;
        Arrays.fill(writeOk, false);
    }

    /** Tries left: the error counter's set bits (SLE4442), or the attempt count (AT88SC102). */
    public int remaining() {
        return type == SLE4442 ? Integer.bitCount(errorCounter) : errorCounter;
    }

    /** The SLE4442 security memory: error counter, then the PSC once it has been verified. */
    public byte[] security() {
        byte[] s = {(byte) errorCounter, 0, 0, 0};
        if (verified) {
            System.arraycopy(key, 0, s, 1, 3);
        }
        return s;
    }

    public boolean verify(byte[] candidate) {
        byte[] current = type == AT88SC102 ? Arrays.copyOfRange(memory, 10, 12) : key;
        if (remaining() == 0) {
            return false;
        }
        verified = Arrays.equals(candidate, current);
        if (verified) {
            errorCounter = type == SLE4442 ? 7 : 4;
        } else {
            errorCounter = type == SLE4442 ? errorCounter >> 1 : errorCounter - 1;
        }
        return verified;
    }

    public boolean changeKey(byte[] newKey) {
        if (!verified) {
            return false;
        }
        if (type == AT88SC102) {
            System.arraycopy(newKey, 0, memory, 10, 2);
        } else {
            key = newKey.clone();
        }
        return true;
    }

    public int passwordSet(int userZone) {
        return (config[0x20 + 2 * userZone] >> 2) & 0x07;
    }

    /** Gives an AT88SC1608 password set its own read and write passwords. */
    public MemoryCard passwords(int set, byte[] read, byte[] write) {
        readKeys[set] = read.clone();
        writeKeys[set] = write.clone();
        return this;
    }

    public boolean verify1608(boolean write, int set, byte[] candidate) {
        byte[] own = write ? writeKeys[set] : readKeys[set];
        boolean ok = Arrays.equals(candidate, own != null ? own : write ? writeKey : key);
        if (write) {
            writeOk[set] = ok;
        }
        return ok;
    }

    /** Copies len bytes at offset (in the selected zone of an AT88SC1608); -1 past the end. */
    public int read(int offset, byte[] out, int len) {
        int base = type == AT88SC1608 ? zone * 256 : 0;
        int size = type == AT88SC1608 ? 256 : memory.length;
        if (offset < 0 || len < 0 || offset + len > size) {
            return -1;
        }
        System.arraycopy(memory, base + offset, out, 0, len);
        return len;
    }

    public boolean write(int offset, byte[] data, int len) {
        boolean allowed = type == AT24C02 || (type == AT88SC1608 ? writeOk[passwordSet(zone)] : verified);
        int base = type == AT88SC1608 ? zone * 256 : 0;
        int size = type == AT88SC1608 ? 256 : memory.length;
        if (!allowed || offset < 0 || offset + len > size) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (type != SLE4442 || offset + i >= 4) {
                memory[base + offset + i] = data[i];
            }
        }
        return true;
    }
}
