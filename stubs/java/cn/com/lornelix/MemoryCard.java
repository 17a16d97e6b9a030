package cn.com.lornelix;

import java.util.Arrays;

/**
 * Stand-in for a memory card in a stand-in reader's contact slot, typed in SmartCard's compatible
 * numbering. An SLE4442 holds 256 bytes, the first four (its ATR) protected, and a 3-byte PSC
 * guarded by a 3-bit error counter. An AT88SC102 holds 196 bytes addressed by byte: zone 0 at 0,
 * application zones 1 and 2 at 0x16 and 0x5C, its 2-byte security code at 10 (four attempts),
 * erase keys 1 and 2 at 86 and 156, its fabrication code at 0, issuer zone (8 bytes) at 2,
 * code-protected zone (8 bytes) at 14 and test zone (2 bytes) at 176. An AT88SC1608 holds eight
 * 256-byte user zones and a 128-byte configuration zone whose access byte for zone n (at 0x20 + 2n)
 * names password set n; every set holds the read and write passwords given, unless
 * passwords(set, ...) gives it its own. An AT24C02 is 256 open bytes. An SLE4428 holds 1024 bytes,
 * each with a protection bit, and a 2-byte PSC guarded by an 8-bit error counter; protected bytes
 * keep their data. Writes need the key: the PSC or security code verified, or the selected 1608
 * zone's write password.
 * An M1 card (Mifare Classic 1K, for the contactless field, typed by the letter the field reports)
 * holds 64 16-byte blocks in 16 sectors: block 0 its UID, BCC and SAK, each sector's last block key
 * A, access bits and key B. A key of a block's sector opens that sector for reads (key A reads as
 * zeros), writes (not block 0) and value operations through the card's transfer register.
 */
public final class MemoryCard {
    public static final int AT88SC102 = 1;
    public static final int AT88SC1608 = 3;
    public static final int SLE4442 = 4;
    public static final int SLE4428 = 5;
    public static final int M1 = 'M';
    public static final int AT24C02 = 9;
    public static final int[] ZONES_102 = {0, 0x16, 0x5C};
    public static final int[] ERASE_KEYS_102 = {0, 86, 156};
    public static final int ISSUER_102 = 2;
    public static final int PROTECTED_102 = 14;
    public static final int TEST_102 = 176;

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
    private final boolean[] locked;
    private int sector = -1;
    private int sectorKey;
    private Integer register;

    private MemoryCard(int type, int size, byte[] key, int errorCounter) {
        this.type = type;
        this.memory = new byte[size];
        this.config = new byte[type == AT88SC1608 ? 128 : 0];
        this.key = key.clone();
        this.errorCounter = errorCounter;
        this.locked = new boolean[type == SLE4428 ? size : 0];
        Arrays.fill(memory, (byte) 0xFF);
    }

    public static MemoryCard sle4442(byte[] psc) {
        MemoryCard c = new MemoryCard(SLE4442, 256, psc, 7);
        System.arraycopy(new byte[]{(byte) 0xA2, 0x13, 0x10, (byte) 0x91}, 0, c.memory, 0, 4);
        return c;
    }

    public static MemoryCard sle4428(byte[] psc) {
        return new MemoryCard(SLE4428, 1024, psc, 0xFF);
    }

    public static MemoryCard m1(byte[] uid, byte[] keyA, byte[] keyB) {
        MemoryCard c = new MemoryCard(M1, 64 * 16, new byte[0], 0);
        Arrays.fill(c.memory, (byte) 0);
        System.arraycopy(uid, 0, c.memory, 0, 4);
        c.memory[4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        c.memory[5] = 0x08;
        for (int at = 48; at < c.memory.length; at += 64) {
            System.arraycopy(keyA, 0, c.memory, at, 6);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, c.memory, at + 6, 4);
            System.arraycopy(keyB, 0, c.memory, at + 10, 6);
        }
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

    /** Tries left: the error counter's set bits (SLE4442, SLE4428), or the attempt count (AT88SC102). */
    public int remaining() {
        return type == AT88SC102 ? errorCounter : Integer.bitCount(errorCounter);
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
            errorCounter = type == SLE4442 ? 7 : type == SLE4428 ? 0xFF : 4;
        } else {
            errorCounter = type == AT88SC102 ? errorCounter - 1 : errorCounter >> 1;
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
            if (type == SLE4442 ? offset + i >= 4 : type != SLE4428 || !locked[offset + i]) {
                memory[base + offset + i] = data[i];
            }
        }
        return true;
    }

    /** SLE4428: sets the protection bits of len bytes at offset, if the card holds that data there. */
    public boolean protect(int offset, byte[] data, int len) {
        if (!verified || offset < 0 || offset + len > memory.length
                || !Arrays.equals(data, 0, len, memory, offset, offset + len)) {
            return false;
        }
        Arrays.fill(locked, offset, offset + len, true);
        return true;
    }

    /** M1: key type 0 (A) or 1 (B) of the block's sector opens that sector; a wrong key closes it. */
    public boolean verifyM1(int block, int keyType, byte[] candidate) {
        int at = (block | 3) * 16 + 10 * keyType;
        boolean ok = Arrays.equals(candidate, Arrays.copyOfRange(memory, at, at + 6));
        sector = ok ? block / 4 : -1;
        sectorKey = keyType;
        return ok;
    }

    private boolean opened(int block) {
        return sector >= 0 && block / 4 == sector;
    }

    public boolean readBlock(int block, byte[] out) {
        if (!opened(block)) {
            return false;
        }
        System.arraycopy(memory, block * 16, out, 0, 16);
        if (block % 4 == 3) {
            Arrays.fill(out, 0, 6, (byte) 0);
        }
        return true;
    }

    public boolean writeBlock(int block, byte[] data) {
        if (!opened(block) || block == 0) {
            return false;
        }
        System.arraycopy(data, 0, memory, block * 16, 16);
        return true;
    }

    private int le(int at) {
        return (memory[at] & 0xFF) | (memory[at + 1] & 0xFF) << 8 | (memory[at + 2] & 0xFF) << 16
                | memory[at + 3] << 24;
    }

    /**
     * An M1 value operation by the driver's code: '+' and '-' (by amount) and 'b' (restore) load
     * the transfer register from a value block (value, its inverse, value, address bytes), 't'
     * writes the register to the block. keyType, unless -1, must be the key that opened the sector.
     */
    public boolean valueOperation(int code, int block, int amount, int keyType) {
        if (!opened(block) || block == 0 || block % 4 == 3 || (keyType >= 0 && keyType != sectorKey)) {
            return false;
        }
        int at = block * 16;
        if (code == 't') {
            if (register == null) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                memory[at + i] = memory[at + 8 + i] = (byte) (register >> 8 * i);
                memory[at + 4 + i] = (byte) ~(register >> 8 * i);
            }
            memory[at + 12] = memory[at + 14] = (byte) block;
            memory[at + 13] = memory[at + 15] = (byte) ~block;
            return true;
        }
        int value = le(at);
        if ((code != '+' && code != '-' && code != 'b') || le(at + 4) != ~value || le(at + 8) != value) {
            return false;
        }
        register = code == '+' ? value + amount : code == '-' ? value - amount : value;
        return true;
    }
}
