package cn.com.lornelix;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToIntFunction;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for libcloudpos, the terminal's native driver behind PosManager: a Robolectric shadow
 * (listed in robolectric.properties, which also makes Robolectric instrument PosManager, so its
 * System.loadLibrary is skipped) that answers the natives from one in-memory terminal. It keeps
 * LEDs, the buzzer, a magnetic-stripe reader, a contactless field (a CPU card or an M1 card: type A
 * steps, M1 keys, blocks and values, EMV polling, VAS search, reader settings), three contact slots
 * (a CPU card or an SLE4442, SLE4428, AT88SC102, AT88SC1608 or AT24C02 memory card in slot 0), a
 * PIN pad with its keys (ICBC key load, MAC, track encryption, ISO format-0 PIN blocks) and its PED
 * (the ped* and CUP pinpad* calls on the keys, DUKPT groups and RSA keys of PedKeys, offline PINs
 * to the card in slot 0, the PED's own PIN entry taking the keys pressed before the call), SE files
 * and certificates, SM3,
 * SM4 and random numbers, the device's identity, a printer that opens, and loop-back UART and tty
 * ports. As the driver does, it sets PosManager.mNativeContext, writes boxed out-parameters, answers
 * 1 for success, and posts swipe, card and PIN-pad timeout events through postEventFromNative.
 * It also keeps a fingerprint module (FingerSensor), SM2 key pairs (GmKeys; SM1 answers the SDK's
 * -101, not supported), SE flash, flash data, NVRAM, the ID code, the tamper code and card-reader
 * settings, LED blinking, an SE update checked packet by packet, backup and restore of app data
 * (AppBackup), and a loop-back tax-control module and serial tests; placeFinger, liftFinger and
 * tamper are what a person does at its sensor and its case.
 * Natives not listed here keep Robolectric's default answer, 0. The public static methods stand
 * for what a person does at the terminal: swipe a card, insert one, tap one, press keys.
 */
@Implements(value = PosManager.class, isInAndroidSdk = false)
public class ShadowPosManager {
    static final int OK = 1;
    static final int CARD_NOT_FOUND = SmartCard.SMARTCARD_CARD_NOT_FOUNT;
    static final int CMD_ERROR = SmartCard.SMARTCARD_CMD_ERROR;
    static final int SE_FILE_MISSING = -59397;
    static final int KEY_MISSING = -4501;
    static final int KEY_ERROR = Pinpad.PINPAD_KEY_INJECT_ERROR;
    static final int ALREADY_OPEN = -112;
    static final String HARDWARE_VERSION = "H3V10";
    static final String VOS_VERSION = "VOS-1.03.12";

    @RealObject
    private PosManager realManager;

    private static WeakReference<?> managerRef;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Terminal t = new Terminal();

    /** Everything the terminal holds; reset() starts a fresh one. */
    static final class Terminal {
        final boolean[] ledOn = new boolean[5];
        boolean msrOpen;
        boolean msrNotify;
        final byte[][] tracks = new byte[4][];
        boolean piccOpen;
        char piccType;
        byte[] piccUid;
        ReaderCard piccCard;
        MemoryCard piccM1;
        boolean field;
        int piccState;
        boolean emvPolling;
        final Map<String, String> rfConfig = new HashMap<>();
        final Object[] slots = new Object[3];
        final boolean[] slotOpen = new boolean[3];
        final boolean[] slotPowered = new boolean[3];
        final Map<String, byte[]> seFiles = new TreeMap<>();
        final Map<String, byte[]> certs = new TreeMap<>();
        final Map<String, byte[]> keys = new HashMap<>();
        boolean pinpadOpen;
        boolean inputActive;
        long inputStart;
        long lastKey;
        int allTimeout;
        int spaceTimeout;
        int maxPin = 12;
        final StringBuilder pin = new StringBuilder();
        String lastPin = "";
        final ArrayDeque<Character> pressed = new ArrayDeque<>();
        long seTimeOffset;
        byte[] signedStatus = "NOSIGN".getBytes(StandardCharsets.US_ASCII);
        byte[] csn = "A9020190000001".getBytes(StandardCharsets.US_ASCII);
        final FingerSensor finger = new FingerSensor();
        final GmKeys gm = new GmKeys(RANDOM);
        final byte[] seFlash = erased(64 * 1024);
        final byte[] flash = erased(2560 * 1024);
        final byte[] nvram = new byte[1024];
        byte[] idCode;
        byte[] readerConfig = new byte[0];
        int tamperCode;
        final long[][] blink = new long[5][];
        ByteArrayOutputStream update;
        int updateSize;
        int updatePackets;
        boolean updateEnded;
        boolean taxOpen;
        boolean printerOpen;
        boolean uartOpen;
        boolean gmOpen;
        final ArrayDeque<Byte> uart = new ArrayDeque<>();
        final Map<Integer, ArrayDeque<Byte>> ttys = new HashMap<>();
    }

    /** Forgets every card, key, file and port; keeps the PosManager that native_setup named. */
    public static synchronized void reset() {
        t = new Terminal();
    }

    // ---------------------------------------------------------------- what the person does

    /** Swipes a card; the tracks are read only while the reader is open. */
    public static void swipe(String track1, String track2, String track3) {
        synchronized (ShadowPosManager.class) {
            if (!t.msrOpen) {
                return;
            }
            String[] in = {null, track1, track2, track3};
            for (int i = 1; i <= 3; i++) {
                t.tracks[i] = in[i] == null ? null : in[i].getBytes(StandardCharsets.US_ASCII);
            }
            if (!t.msrNotify) {
                return;
            }
        }
        postEvent(12293, 0, 0);
    }

    /** Puts a card into contact slot 0..2 (a ReaderCard, or a MemoryCard in slot 0). */
    public static void insert(int slot, Object card) {
        synchronized (ShadowPosManager.class) {
            t.slots[slot] = card;
        }
        postEvent(12289, slot, 0);
    }

    /** Holds a contactless card of type 'A', 'B', 'M' or 'D' (ID card) in the field; null takes it away. */
    public static synchronized void tap(char type, byte[] uid, ReaderCard card) {
        t.piccType = type;
        t.piccUid = uid;
        t.piccCard = card;
        t.piccM1 = null;
        t.piccState = IDLE;
    }

    /** Holds an M1 card (MemoryCard.m1) in the field. */
    public static synchronized void tap(MemoryCard m1) {
        tap('M', Arrays.copyOf(m1.memory, 4), null);
        t.piccM1 = m1;
    }

    /** Presses keys on the PIN pad's screen: digits, 'E' enter, 'C' cancel, 'D' delete. */
    public static synchronized void press(String keys) {
        for (char c : keys.toCharArray()) {
            t.pressed.add(c);
        }
    }

    private static void postEvent(int what, int arg1, int arg2) {
        if (managerRef == null) {
            return;
        }
        ReflectionHelpers.callStaticMethod(PosManager.class, "postEventFromNative",
                ClassParameter.from(Object.class, managerRef), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }

    /** Writes a boxed out-parameter in place, as the driver's JNI code does. */
    static void setBoxed(Object box, Object value) {
        try {
            Field f = box.getClass().getDeclaredField("value");
            sun.misc.Unsafe u = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
            long offset = u.objectFieldOffset(f);
            if (box instanceof Integer) {
                u.putInt(box, offset, (Integer) value);
            } else {
                u.putByte(box, offset, (Byte) value);
            }
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- lifecycle

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakRef) {
        managerRef = (WeakReference<?>) weakRef;
        ReflectionHelpers.setField(realManager, "mNativeContext", (long) System.identityHashCode(realManager) | 1L);
    }

    @Implementation
    protected void _release() {
        ReflectionHelpers.setField(realManager, "mNativeContext", 0L);
        managerRef = null;
    }

    @Implementation
    protected int stopCommand() {
        return OK;
    }

    // ---------------------------------------------------------------- LEDs and buzzer

    @Implementation
    protected int ledOpen(int led) {
        return OK;
    }

    @Implementation
    protected int ledClose(int led) {
        return ledOff(led);
    }

    @Implementation
    protected int ledOn(int led) {
        synchronized (ShadowPosManager.class) {
            t.ledOn[led] = true;
        }
        return OK;
    }

    @Implementation
    protected int ledOff(int led) {
        synchronized (ShadowPosManager.class) {
            t.ledOn[led] = false;
        }
        return OK;
    }

    @Implementation
    protected int ledGetStatus(int led) {
        synchronized (ShadowPosManager.class) {
            return lit(led) ? 1 : 0;
        }
    }

    @Implementation
    protected int pinLedOnOrOff(int on) {
        return OK;
    }

    @Implementation
    protected int buzzerOpen() {
        return OK;
    }

    @Implementation
    protected int buzzerClose() {
        return OK;
    }

    @Implementation
    protected int openBuzzerAndLed() {
        return OK;
    }

    @Implementation
    protected int buzzerStartBeep(int lengthMs, int tone) {
        return OK;
    }

    @Implementation
    protected int buzzerStopBeep() {
        return OK;
    }

    // ---------------------------------------------------------------- magnetic stripe

    @Implementation
    protected int msrOpen_int1(boolean lrc) {
        synchronized (ShadowPosManager.class) {
            if (t.msrOpen) {
                return MagCard.MAGCARD_HAS_OPEN_BEFORE;
            }
            t.msrOpen = true;
            Arrays.fill(t.tracks, null);
        }
        return OK;
    }

    @Implementation
    protected int msrClose() {
        synchronized (ShadowPosManager.class) {
            if (!t.msrOpen) {
                return MagCard.MAGCARD_NO_OPEN;
            }
            t.msrOpen = false;
            return OK;
        }
    }

    @Implementation
    protected int msrRegisterNotifier() {
        t.msrNotify = true;
        return OK;
    }

    @Implementation
    protected int msrUnregisterNotifier() {
        t.msrNotify = false;
        return OK;
    }

    @Implementation
    protected int msrGetTrackData(int track, byte[] out) {
        synchronized (ShadowPosManager.class) {
            byte[] data = t.tracks[track];
            if (data == null) {
                return MagCard.MAGCARD_NO_SWIPE_CARD;
            }
            System.arraycopy(data, 0, out, 0, data.length);
            return data.length;
        }
    }

    @Implementation
    protected int msrGetTrackDataLength(int track) {
        synchronized (ShadowPosManager.class) {
            return t.tracks[track] == null ? 0 : t.tracks[track].length;
        }
    }

    @Implementation
    protected int msrGetTrackError(int track) {
        synchronized (ShadowPosManager.class) {
            return t.tracks[track] == null ? MagCard.MAGCARD_READ_DATA_ERROR : 0;
        }
    }

    // ---------------------------------------------------------------- contactless

    @Implementation
    protected int contactlessCardOpen() {
        synchronized (ShadowPosManager.class) {
            t.piccOpen = true;
            return OK;
        }
    }

    @Implementation
    protected int contactlessCardClose(int mode) {
        synchronized (ShadowPosManager.class) {
            t.piccOpen = false;
            return OK;
        }
    }

    @Implementation
    protected int contactlessCardSearchTargetBegin(Integer type, int mode, int searchAll, int timeoutMs) {
        synchronized (ShadowPosManager.class) {
            if (!t.piccOpen) {
                return Contactless.CONTACTLESS_PICC_NOT_OPEN;
            }
            if (t.piccCard == null && t.piccUid == null) {
                return Contactless.CONTACTLESS_POLL_TIMEOUT;
            }
            setBoxed(type, (int) t.piccType);
            return OK;
        }
    }

    @Implementation
    protected int contactlessCardSearchTargetEnd(int mode) {
        return OK;
    }

    @Implementation
    protected int contactlessCardCheckPolling() {
        synchronized (ShadowPosManager.class) {
            if (t.piccUid == null) {
                return 1576075263;
            }
            return t.piccType;
        }
    }

    @Implementation
    protected int contactlessCardAttachTarget(int type, byte[] out) {
        return contactlessCardReset(0, out);
    }

    @Implementation
    protected int contactlessCardDetachTarget(int target) {
        return OK;
    }

    @Implementation
    protected int contactlessCardReset(int retry, byte[] out) {
        synchronized (ShadowPosManager.class) {
            if (t.piccCard == null) {
                return Contactless.CONTACTLESS_CART_NOT_CONNECT;
            }
            byte[] atr = t.piccCard.atr();
            System.arraycopy(atr, 0, out, 0, atr.length);
            return atr.length;
        }
    }

    @Implementation
    protected int contactlessCardTransmit(int targetType, byte[] command, byte[] out) {
        synchronized (ShadowPosManager.class) {
            if (t.piccCard == null) {
                return Contactless.CONTACTLESS_CART_NOT_CONNECT;
            }
            byte[] response = t.piccCard.transmit(command);
            System.arraycopy(response, 0, out, 0, response.length);
            return response.length;
        }
    }

    @Implementation
    protected int contactlessCardGetCardInfo(byte[] uid, byte[] protocolType, byte[] apdu, byte[] atr) {
        synchronized (ShadowPosManager.class) {
            if (t.piccUid == null) {
                return Contactless.CONTACTLESS_CART_NOT_CONNECT;
            }
            System.arraycopy(t.piccUid, 0, uid, 0, Math.min(uid.length, t.piccUid.length));
            protocolType[0] = (byte) t.piccType;
            return OK;
        }
    }

    @Implementation
    protected int contactlessGetCardSerialNo(byte[] out) {
        synchronized (ShadowPosManager.class) {
            if (t.piccUid == null) {
                return Contactless.CONTACTLESS_CART_NOT_CONNECT;
            }
            out[0] = (byte) t.piccUid.length;
            System.arraycopy(t.piccUid, 0, out, 1, t.piccUid.length);
            return OK;
        }
    }

    // ---------------------------------------------------------------- contact slots

    @Implementation
    protected int smartCardInit(int voltage) {
        return OK;
    }

    @Implementation
    protected int smartCardOpen(int slot) {
        synchronized (ShadowPosManager.class) {
            if (t.slotOpen[slot]) {
                return ALREADY_OPEN;
            }
            t.slotOpen[slot] = true;
            return OK;
        }
    }

    @Implementation
    protected int smartCardClose(int slot) {
        synchronized (ShadowPosManager.class) {
            t.slotOpen[slot] = false;
            t.slotPowered[slot] = false;
            return OK;
        }
    }

    @Implementation
    protected int smartCardQueryPresence(int slot) {
        synchronized (ShadowPosManager.class) {
            return t.slots[slot] == null ? CARD_NOT_FOUND : OK;
        }
    }

    @Implementation
    protected int smartCardQueryMaxNumber() {
        return 3;
    }

    /** Tells memory cards apart; a CPU card is not known by type. */
    @Implementation
    protected int smartCardGetCardType() {
        synchronized (ShadowPosManager.class) {
            Object card = t.slots[0];
            if (card == null) {
                return CARD_NOT_FOUND;
            }
            return card instanceof MemoryCard ? ((MemoryCard) card).type : -36881;
        }
    }

    @Implementation
    protected int smartCardPowerOn(int slot, byte[] out, SmartCardSlotInfo info) {
        synchronized (ShadowPosManager.class) {
            if (!t.slotOpen[slot]) {
                return SmartCard.SMARTCARD_NOT_OPEN;
            }
            if (!(t.slots[slot] instanceof ReaderCard)) {
                return CARD_NOT_FOUND;
            }
            byte[] atr = ((ReaderCard) t.slots[slot]).atr();
            System.arraycopy(atr, 0, out, 0, atr.length);
            t.slotPowered[slot] = true;
            return atr.length;
        }
    }

    @Implementation
    protected int smartCardPowerOff(int slot) {
        synchronized (ShadowPosManager.class) {
            t.slotPowered[slot] = false;
            return OK;
        }
    }

    /**
     * The command comes framed as CLA INS P1 P2, Lc (2 bytes, low first), data, Le (2 bytes);
     * the answer goes back as its data length (2 bytes, low first), the data, SW1 SW2.
     */
    @Implementation
    protected int smartCardTransmit(int slot, byte[] send, byte[] recv, Integer recvLen) {
        synchronized (ShadowPosManager.class) {
            if (!t.slotPowered[slot]) {
                return SmartCard.SMARTCARD_NOT_POWERON;
            }
            int lc = (send[4] & 0xFF) | (send[5] & 0xFF) << 8;
            int le = (send[6 + lc] & 0xFF) | (send[7 + lc] & 0xFF) << 8;
            byte[] apdu = Arrays.copyOf(send, 4 + (lc > 0 ? 1 + lc : 0) + (le > 0 ? 1 : 0));
            if (lc > 0) {
                apdu[4] = (byte) lc;
                System.arraycopy(send, 6, apdu, 5, lc);
            }
            if (le > 0) {
                apdu[apdu.length - 1] = (byte) le;
            }
            byte[] response = ((ReaderCard) t.slots[slot]).transmit(apdu);
            int dataLen = response.length - 2;
            recv[0] = (byte) dataLen;
            recv[1] = (byte) (dataLen >> 8);
            System.arraycopy(response, 0, recv, 2, response.length);
            setBoxed(recvLen, response.length + 2);
            return OK;
        }
    }

    @Implementation
    protected int smartCardEnableAutoReply(int slot, int enable) {
        return OK;
    }

    @Implementation
    protected int smartCardTerminate() {
        return OK;
    }

    @Implementation
    protected int samSetBaudrate(int slot, int baudrate) {
        return OK;
    }

    // ---------------------------------------------------------------- memory cards

    private static MemoryCard memoryCard(int type) {
        Object card = t.slots[0];
        return card instanceof MemoryCard && ((MemoryCard) card).type == type ? (MemoryCard) card : null;
    }

    private static MemoryCard powered(int type) {
        MemoryCard c = memoryCard(type);
        return c != null && c.powered ? c : null;
    }

    private static int powerOn(int type) {
        MemoryCard c = memoryCard(type);
        if (c == null) {
            return CARD_NOT_FOUND;
        }
        c.powerOn();
        return OK;
    }

    private static int powerDown(int type) {
        if (memoryCard(type) != null) {
            memoryCard(type).powered = false;
        }
        return OK;
    }

    private static int copyOut(byte[] from, int offset, byte[] to, int len) {
        if (offset < 0 || offset + len > from.length) {
            return CMD_ERROR;
        }
        System.arraycopy(from, offset, to, 0, len);
        return len;
    }

    private static int result(boolean ok) {
        return ok ? OK : CMD_ERROR;
    }

    @Implementation
    protected int iccSle4442Open() {
        synchronized (ShadowPosManager.class) {
            return powerOn(MemoryCard.SLE4442);
        }
    }

    @Implementation
    protected int iccSle4442Close() {
        synchronized (ShadowPosManager.class) {
            return powerDown(MemoryCard.SLE4442);
        }
    }

    @Implementation
    protected int iccSle4442CheckCardType(byte[] type, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4442);
            return c == null ? CARD_NOT_FOUND : result(c.read(0, type, len) == len);
        }
    }

    @Implementation
    protected int iccSle4442VerifyKey(byte[] psc) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4442);
            return c == null ? CARD_NOT_FOUND : result(c.verify(psc));
        }
    }

    /** Option 0x00 reads main memory, 0x80 the four protection bytes, 0xC0 the security memory. */
    @Implementation
    protected int iccSle4442Read(byte option, byte addr, byte[] out, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4442);
            if (c == null) {
                return CARD_NOT_FOUND;
            }
            if (option == 0) {
                int n = c.read(addr & 0xFF, out, len);
                return n < 0 ? CMD_ERROR : n;
            }
            byte[] area = option == (byte) 0x80 ? new byte[]{0x0F, 0, 0, 0} : c.security();
            return copyOut(area, addr & 0xFF, out, len);
        }
    }

    @Implementation
    protected int iccSle4442Write(byte option, byte addr, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4442);
            return c == null ? CARD_NOT_FOUND : result(option == 0 && c.write(addr & 0xFF, data, len));
        }
    }

    @Implementation
    protected int iccSle4442ModifyKey(byte keyType, byte[] oldKey, int oldLen, byte[] newKey, int newLen) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4442);
            return c == null ? CARD_NOT_FOUND : result(c.verify(oldKey) && c.changeKey(newKey));
        }
    }

    @Implementation
    protected int iccAt88scxxPowerOn() {
        synchronized (ShadowPosManager.class) {
            return memoryCard(MemoryCard.AT88SC102) != null ? powerOn(MemoryCard.AT88SC102) : powerOn(MemoryCard.AT88SC1608);
        }
    }

    @Implementation
    protected int iccAt88scxxPowerDown() {
        synchronized (ShadowPosManager.class) {
            powerDown(MemoryCard.AT88SC102);
            return powerDown(MemoryCard.AT88SC1608);
        }
    }

    @Implementation
    protected int iccAt88sc102CheckCardType(byte[] type) {
        synchronized (ShadowPosManager.class) {
            return powered(MemoryCard.AT88SC102) == null ? CARD_NOT_FOUND : OK;
        }
    }

    @Implementation
    protected int iccAt88sc102VerifyPwd(byte[] pwd) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            return c == null ? CARD_NOT_FOUND : result(c.verify(pwd));
        }
    }

    @Implementation
    protected int iccAt88sc102UpdatePwd(byte[] pwd) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            return c == null ? CARD_NOT_FOUND : result(c.changeKey(pwd));
        }
    }

    @Implementation
    protected int iccAt88sc102ReadPwdErrorCount() {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            return c == null ? CARD_NOT_FOUND : c.remaining();
        }
    }

    @Implementation
    protected int iccAt88sc102ReadData(int addr, byte[] out, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            return c == null ? CARD_NOT_FOUND : result(c.read(addr, out, len) >= 0);
        }
    }

    @Implementation
    protected int iccAt88sc102WriteData(int addr, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            return c == null ? CARD_NOT_FOUND : result(c.write(addr, data, len));
        }
    }

    @Implementation
    protected int iccAt88sc102ReadEraseKeyBlock(int type, int block, int len, byte[] out) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            return c == null ? CARD_NOT_FOUND : result(c.read(MemoryCard.ERASE_KEYS_102[type] + block, out, len) >= 0);
        }
    }

    @Implementation
    protected int iccAt88sc1608CheckCardType(byte[] type) {
        synchronized (ShadowPosManager.class) {
            return powered(MemoryCard.AT88SC1608) == null ? CARD_NOT_FOUND : OK;
        }
    }

    @Implementation
    protected int iccAt88sc1608SelectUserArea(byte zone) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC1608);
            if (c == null) {
                return CARD_NOT_FOUND;
            }
            c.zone = zone;
            return OK;
        }
    }

    @Implementation
    protected int iccAt88sc1608ReadAuthority(byte zone, Byte out) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC1608);
            if (c == null) {
                return CARD_NOT_FOUND;
            }
            setBoxed(out, c.config[0x20 + 2 * zone]);
            return OK;
        }
    }

    /** Key type 1 is a read password, 2 a write password, of password set keySet. */
    @Implementation
    protected int iccAt88sc1608VerifyKey(byte keyType, byte[] key, int len, byte keySet) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC1608);
            return c == null ? CARD_NOT_FOUND : result(keyType != 0 && c.verify1608(keyType == 2, keySet, key));
        }
    }

    /** 0xB1 reads the selected user zone, 0xB5 the configuration zone; the answer is the count. */
    @Implementation
    protected int iccAt88sc1608Read(byte area, byte addr, int len, byte[] out) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC1608);
            if (c == null) {
                return CARD_NOT_FOUND;
            }
            int n = area == (byte) 0xB5 ? copyOut(c.config, addr & 0xFF, out, len) : c.read(addr & 0xFF, out, len);
            return n < 0 ? CMD_ERROR : n;
        }
    }

    @Implementation
    protected int iccAt88sc1608Write(byte area, byte addr, int len, byte[] data) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC1608);
            return c == null ? CARD_NOT_FOUND : result(area == (byte) 0xB0 && c.write(addr & 0xFF, data, len));
        }
    }

    @Implementation
    protected int iccAt24cOpen() {
        synchronized (ShadowPosManager.class) {
            return powerOn(MemoryCard.AT24C02);
        }
    }

    @Implementation
    protected int iccAt24cClose() {
        synchronized (ShadowPosManager.class) {
            return powerDown(MemoryCard.AT24C02);
        }
    }

    /** In At24c's numbering: 2 is an AT24C02. */
    @Implementation
    protected int iccAt24cCheckType() {
        synchronized (ShadowPosManager.class) {
            return powered(MemoryCard.AT24C02) == null ? CARD_NOT_FOUND : At24c.AT24C02;
        }
    }

    @Implementation
    protected int iccAt24cRead(int offset, byte[] out, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT24C02);
            int n = c == null ? CARD_NOT_FOUND : c.read(offset, out, len);
            return n == -1 ? CMD_ERROR : n;
        }
    }

    @Implementation
    protected int iccAt24cWrite(int offset, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT24C02);
            return c == null ? CARD_NOT_FOUND : c.write(offset, data, len) ? len : CMD_ERROR;
        }
    }

    // ---------------------------------------------------------------- PIN pad

    /** DES for an 8-byte key, triple DES for a 16- or 24-byte one. */
    static byte[] tdes(byte[] key, byte[] data, int mode, boolean cbc) {
        try {
            byte[] k = new byte[24];
            for (int i = 0; i < 24; i++) {
                k[i] = key[i % key.length];
            }
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(k, "DESede");
            if (cbc) {
                cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(mode, spec);
            }
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a key if its check value (the first bytes of the key encrypting zeros) matches. */
    private static int store(String name, byte[] plainKey, byte[] checkValue) {
        if (!checks(plainKey, checkValue)) {
            return KEY_ERROR;
        }
        t.keys.put(name, plainKey);
        return OK;
    }

    private static boolean checks(byte[] key, byte[] checkValue) {
        byte[] kcv = tdes(key, new byte[8], Cipher.ENCRYPT_MODE, false);
        return Arrays.equals(checkValue, Arrays.copyOf(kcv, checkValue.length));
    }

    private static int storeEncrypted(String name, String kek, byte[] key, byte[] checkValue) {
        byte[] k = t.keys.get(kek);
        return k == null ? KEY_MISSING : store(name, tdes(k, key, Cipher.DECRYPT_MODE, false), checkValue);
    }

    @Implementation
    protected int ICBCpinpadInjectMasterKey(int keyId, byte[] checkValue, byte[] key, int keyLen) {
        synchronized (ShadowPosManager.class) {
            return store("tmk" + keyId, key, checkValue);
        }
    }

    @Implementation
    protected int ICBCpinpadInjectTEK(int keyId, byte[] checkValue, byte[] key, int keyLen) {
        synchronized (ShadowPosManager.class) {
            return store("tek" + keyId, key, checkValue);
        }
    }

    @Implementation
    protected int ICBCpinpadInjectEncryptMasterKey(int tekId, int keyId, byte[] checkValue, byte[] key, int keyLen) {
        synchronized (ShadowPosManager.class) {
            return storeEncrypted("tmk" + keyId, "tek" + tekId, key, checkValue);
        }
    }

    /** Work key types: 1 PIN key, 2 MAC key, 3 track (data) key, each under master key mk. */
    @Implementation
    protected int ICBCpinpadInjectTWK(int keyType, int mk, int wk, byte[] checkValue, byte[] key, int keyLen) {
        synchronized (ShadowPosManager.class) {
            return storeEncrypted("wk" + keyType + ":" + wk, "tmk" + mk, key, checkValue);
        }
    }

    /** Key type 0 asks for a master key, 1..3 for a work key. */
    @Implementation
    protected int ICBCpinpadExistKey(int keyType, int keyId) {
        synchronized (ShadowPosManager.class) {
            return t.keys.containsKey(keyType == 0 ? "tmk" + keyId : "wk" + keyType + ":" + keyId) ? OK : KEY_MISSING;
        }
    }

    /** Triple-DES CBC MAC (ISO 9797-1 algorithm 1, zero padding) with MAC key keyId. */
    @Implementation
    protected int ICBCpinpadCalcMAC(int keyId, byte[] data, int len, byte[] mac) {
        synchronized (ShadowPosManager.class) {
            byte[] key = t.keys.get("wk2:" + keyId);
            if (key == null) {
                return KEY_MISSING;
            }
            System.arraycopy(cbcMac(key, data, len), 0, mac, 0, 8);
            return OK;
        }
    }

    static byte[] cbcMac(byte[] key, byte[] data, int len) {
        byte[] padded = Arrays.copyOf(data, Math.max(8, (len + 7) / 8 * 8));
        byte[] out = tdes(key, padded, Cipher.ENCRYPT_MODE, true);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    /** Mode 0 encrypts in ECB, 1 in CBC, with track key keyId. */
    @Implementation
    protected int ICBCpinpadEncryptTrackData(int mode, int keyId, byte[] data, int len, byte[] out, Integer outLen) {
        synchronized (ShadowPosManager.class) {
            byte[] key = t.keys.get("wk3:" + keyId);
            if (key == null) {
                return KEY_MISSING;
            }
            byte[] cipher = tdes(key, Arrays.copyOf(data, len), Cipher.ENCRYPT_MODE, mode == 1);
            System.arraycopy(cipher, 0, out, 0, cipher.length);
            setBoxed(outLen, cipher.length);
            return OK;
        }
    }

    /**
     * The last PIN entered, as an ISO 9564 format-0 block under PIN key keyId, written as 16
     * upper-case hex characters.
     */
    @Implementation
    protected int ICBCpinpadCalcBlock(int keyId, byte[] pan, int panLen, byte[] out) {
        synchronized (ShadowPosManager.class) {
            byte[] key = t.keys.get("wk1:" + keyId);
            if (key == null) {
                return KEY_MISSING;
            }
            return hexPinBlock(key, pan, panLen, out);
        }
    }

    private static int hexPinBlock(byte[] key, byte[] pan, int panLen, byte[] out) {
        StringBuilder hex = new StringBuilder();
        for (byte b : tdes(key, format0(t.lastPin, pan, panLen), Cipher.ENCRYPT_MODE, false)) {
            hex.append(String.format("%02X", b));
        }
        System.arraycopy(hex.toString().getBytes(StandardCharsets.US_ASCII), 0, out, 0, 16);
        return OK;
    }

    /** The PIN field (format 0 or 2: the format, the length, the digits, F filler) as 8 bytes. */
    static byte[] pinField(int format, String pin) {
        StringBuilder field = new StringBuilder(String.format("%X%X%s", format, pin.length(), pin));
        while (field.length() < 16) {
            field.append('F');
        }
        return hex(field.toString());
    }

    /** ISO 9564 format 0: the PIN field XOR the 12 account digits left of the check digit. */
    private static byte[] format0(String pin, byte[] pan, int panLen) {
        String digits = new String(pan, 0, panLen, StandardCharsets.US_ASCII);
        String account = "0000000000000000" + digits.substring(0, Math.max(0, digits.length() - 1));
        byte[] block = pinField(0, pin);
        byte[] panField = hex("0000" + account.substring(account.length() - 12));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panField[i];
        }
        return block;
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Implementation
    protected int pinpadOpen() {
        synchronized (ShadowPosManager.class) {
            if (t.pinpadOpen) {
                return ALREADY_OPEN;
            }
            t.pinpadOpen = true;
            return OK;
        }
    }

    @Implementation
    protected int pinpadClose() {
        synchronized (ShadowPosManager.class) {
            t.pinpadOpen = false;
            t.inputActive = false;
            return OK;
        }
    }

    /** Flag 1 sets the longest PIN the keypad takes (0 for up to 12 digits), 0 the shortest. */
    @Implementation
    protected int pinpadSetPinLength(int length, int maxFlag) {
        synchronized (ShadowPosManager.class) {
            if (maxFlag == 1) {
                t.maxPin = length == 0 ? 12 : length;
            }
            return OK;
        }
    }

    @Implementation
    protected int pinpadSetAllTimeout(int ms) {
        synchronized (ShadowPosManager.class) {
            t.allTimeout = ms;
            return OK;
        }
    }

    @Implementation
    protected int pinpadSetSpaceTimeout(int ms) {
        synchronized (ShadowPosManager.class) {
            t.spaceTimeout = ms;
            return OK;
        }
    }

    @Implementation
    protected int setEncrypt(int mode) {
        return OK;
    }

    /** The digits 0..9 in a fresh random order: the keypad's layout. */
    @Implementation
    protected int pinpadGetNumberResource(byte[] out) {
        List<Byte> digits = new ArrayList<>();
        for (byte d = 0; d < 10; d++) {
            digits.add(d);
        }
        Collections.shuffle(digits, RANDOM);
        for (int i = 0; i < 10; i++) {
            out[i] = digits.get(i);
        }
        return OK;
    }

    @Implementation
    protected int pinpadStartInput(int mode, byte[] masks) {
        synchronized (ShadowPosManager.class) {
            t.inputActive = true;
            t.inputStart = System.currentTimeMillis();
            t.lastKey = t.inputStart;
            t.pin.setLength(0);
            return OK;
        }
    }

    @Implementation
    protected int pinpadEndInput() {
        synchronized (ShadowPosManager.class) {
            t.inputActive = false;
            return OK;
        }
    }

    /**
     * One poll: takes one pressed key (a digit past the longest PIN is ignored), and reports the
     * digit count at [6] and the key code at [8] (13 enter, 8 cancel, 27 delete, 0 otherwise). Past
     * the total timeout, or the space timeout since the last key, it posts that timeout event once
     * and ends the input.
     */
    @Implementation
    protected int pinpadGetInputStatus(byte[] status) {
        int timeout = 0;
        synchronized (ShadowPosManager.class) {
            if (!t.inputActive) {
                return Pinpad.PINPAD_NO_ACTION;
            }
            long now = System.currentTimeMillis();
            if (t.allTimeout > 0 && now - t.inputStart > t.allTimeout) {
                timeout = 12298;
            } else if (t.spaceTimeout > 0 && now - t.lastKey > t.spaceTimeout) {
                timeout = 12297;
            }
            Character key = timeout != 0 ? null : t.pressed.poll();
            int code = 0;
            if (timeout != 0) {
                t.inputActive = false;
            } else if (key != null) {
                t.lastKey = now;
                if (key == 'E') {
                    code = 13;
                    t.lastPin = t.pin.toString();
                } else if (key == 'C') {
                    code = 8;
                } else if (key == 'D') {
                    code = 27;
                    t.pin.setLength(Math.max(0, t.pin.length() - 1));
                } else if (t.pin.length() < t.maxPin) {
                    t.pin.append(key);
                }
            }
            status[6] = (byte) t.pin.length();
            status[8] = (byte) code;
        }
        if (timeout != 0) {
            postEvent(timeout, 0, 0);
        }
        return OK;
    }

    // ---------------------------------------------------------------- SE files, certificates, random

    @Implementation
    protected int writeFileToSE(String name, byte[] data, int offset, int len) {
        synchronized (ShadowPosManager.class) {
            byte[] file = t.seFiles.getOrDefault(name, new byte[0]);
            if (file.length < offset + len) {
                file = Arrays.copyOf(file, offset + len);
            }
            System.arraycopy(data, 0, file, offset, len);
            t.seFiles.put(name, file);
            return OK;
        }
    }

    @Implementation
    protected int readFileFromSE(String name, byte[] out, int offset, int len) {
        synchronized (ShadowPosManager.class) {
            byte[] file = t.seFiles.get(name);
            if (file == null) {
                return SE_FILE_MISSING;
            }
            System.arraycopy(Arrays.copyOfRange(file, offset, offset + len), 0, out, 0, len);
            return OK;
        }
    }

    @Implementation
    protected int deleteFileInSe(String name) {
        synchronized (ShadowPosManager.class) {
            return t.seFiles.remove(name) == null ? SE_FILE_MISSING : OK;
        }
    }

    /** Each name in a zero-padded 16-byte slot; the answer is the byte count. */
    @Implementation
    protected int getFileListInSe(byte[] out) {
        synchronized (ShadowPosManager.class) {
            int i = 0;
            for (String name : t.seFiles.keySet()) {
                byte[] b = name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(b, 0, out, 16 * i++, b.length);
            }
            return 16 * i;
        }
    }

    @Implementation
    protected int _getRandom(byte[] out) {
        byte[] r = new byte[8];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, out, 0, 8);
        return 8;
    }

    @Implementation
    protected int get_se_status() {
        return 0;
    }

    @Implementation
    protected int testSerialport(byte[] in, byte[] out) {
        System.arraycopy(in, 0, out, 0, in.length);
        return in.length;
    }

    private static int storeCert(String name, byte[] cert) {
        synchronized (ShadowPosManager.class) {
            t.certs.put(name, cert.clone());
        }
        return OK;
    }

    private static int getCert(String name, byte[] out) {
        synchronized (ShadowPosManager.class) {
            byte[] cert = t.certs.get(name);
            return cert == null ? 0 : copyOut(cert, 0, out, cert.length);
        }
    }

    @Implementation
    protected int certStoreAcquirerCert(int id, byte[] cert) {
        return storeCert("a" + id, cert);
    }

    @Implementation
    protected int certGetAllAcquirerCert(int id, byte[] out) {
        return getCert("a" + id, out);
    }

    @Implementation
    protected int certStoreClientTrustRootCert(int id, byte[] cert) {
        return storeCert("c" + id, cert);
    }

    @Implementation
    protected int certGetClientTrustRootCert(int id, byte[] out) {
        return getCert("c" + id, out);
    }

    /** The indexes in use, one byte each: client trust roots, then acquirer certificates. */
    @Implementation
    protected int certGetAllCertList(Integer clientLen, byte[] client, Integer acquirerLen, byte[] acquirer) {
        synchronized (ShadowPosManager.class) {
            int c = 0;
            int a = 0;
            for (String name : t.certs.keySet()) {
                byte id = (byte) Integer.parseInt(name.substring(1));
                if (name.charAt(0) == 'c') {
                    client[c++] = id;
                } else {
                    acquirer[a++] = id;
                }
            }
            setBoxed(clientLen, c);
            setBoxed(acquirerLen, a);
            return OK;
        }
    }

    @Implementation
    protected int gmOpen(byte[] seed, int len) {
        synchronized (ShadowPosManager.class) {
            if (t.gmOpen) {
                return ALREADY_OPEN;
            }
            t.gmOpen = true;
            return OK;
        }
    }

    @Implementation
    protected int gmClose() {
        synchronized (ShadowPosManager.class) {
            t.gmOpen = false;
            return OK;
        }
    }

    /** Answers the count of random bytes written. */
    @Implementation
    protected int gmRand(int len, byte[] out) {
        byte[] r = new byte[len];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, out, 0, len);
        return len;
    }

    @Implementation
    protected int gmSm3(byte[] in, int len, byte[] out) {
        SM3Digest digest = new SM3Digest();
        digest.update(in, 0, len);
        return digest.doFinal(out, 0);
    }

    /** SM4 in ECB: mode 0 encrypts, 1 decrypts; the answer is the byte count. */
    @Implementation
    protected int gmSm4(byte[] key, int mode, byte[] iv, byte[] in, byte[] out, int len) {
        SM4Engine engine = new SM4Engine();
        engine.init(mode == 0, new KeyParameter(key));
        for (int i = 0; i < len; i += 16) {
            engine.processBlock(in, i, out, i);
        }
        return len;
    }

    // ---------------------------------------------------------------- device identity

    private static int ascii(String s, byte[] out) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, b.length);
        return b.length;
    }

    @Implementation
    protected int devInfoGetHardVersion(byte[] out) {
        return ascii(HARDWARE_VERSION, out);
    }

    @Implementation
    protected int devInfoGetVosVersion(byte[] out) {
        return ascii(VOS_VERSION, out);
    }

    @Implementation
    protected int devInfoGetVosBootVersion(byte[] out) {
        return ascii("BOOT-1.00", out);
    }

    @Implementation
    protected String devInfoGetSDKVersion() {
        return "1.0.0";
    }

    @Implementation
    protected int devInfoGetCSN(byte[] out) {
        synchronized (ShadowPosManager.class) {
            System.arraycopy(t.csn, 0, out, 0, t.csn.length);
            return t.csn.length;
        }
    }

    @Implementation
    protected int devInfoSetVosCSN(byte[] csn, int len) {
        synchronized (ShadowPosManager.class) {
            t.csn = Arrays.copyOf(csn, len);
            return OK;
        }
    }

    /** 3000 mV, low byte first. */
    @Implementation
    protected int devInfoGetBtnBatteryVoltage(byte[] out) {
        out[0] = (byte) 0xB8;
        out[1] = 0x0B;
        return 2;
    }

    @Implementation
    protected int devInfoGetDevSignedStatus(byte[] out) {
        synchronized (ShadowPosManager.class) {
            return copyOut(t.signedStatus, 0, out, t.signedStatus.length);
        }
    }

    @Implementation
    protected int devInfoSetDevSignedStatus(byte[] status, int len) {
        synchronized (ShadowPosManager.class) {
            t.signedStatus = Arrays.copyOf(status, len);
            return OK;
        }
    }

    @Implementation
    protected long devInfoGetSeTime() {
        synchronized (ShadowPosManager.class) {
            return System.currentTimeMillis() + t.seTimeOffset;
        }
    }

    @Implementation
    protected int devInfoUpdateSysTime(long millis) {
        synchronized (ShadowPosManager.class) {
            t.seTimeOffset = millis - System.currentTimeMillis();
            return OK;
        }
    }

    // ---------------------------------------------------------------- printer, UART, tty

    @Implementation
    protected int printerOpen() {
        synchronized (ShadowPosManager.class) {
            if (t.printerOpen) {
                return ALREADY_OPEN;
            }
            t.printerOpen = true;
            return OK;
        }
    }

    @Implementation
    protected int printerClose() {
        synchronized (ShadowPosManager.class) {
            t.printerOpen = false;
            return OK;
        }
    }

    private static int write(ArrayDeque<Byte> port, byte[] data, int len) {
        for (int i = 0; i < len; i++) {
            port.add(data[i]);
        }
        return len;
    }

    private static int read(ArrayDeque<Byte> port, byte[] out, int max) {
        int n = 0;
        while (n < max && !port.isEmpty()) {
            out[n++] = port.poll();
        }
        return n;
    }

    @Implementation
    protected int diagUartOpen() {
        synchronized (ShadowPosManager.class) {
            if (t.uartOpen) {
                return ALREADY_OPEN;
            }
            t.uartOpen = true;
            return OK;
        }
    }

    @Implementation
    protected int diagUartClose() {
        synchronized (ShadowPosManager.class) {
            t.uartOpen = false;
            return OK;
        }
    }

    @Implementation
    protected int diagUartWrite(byte[] data, int timeout) {
        synchronized (ShadowPosManager.class) {
            return t.uartOpen ? write(t.uart, data, data.length) : CMD_ERROR;
        }
    }

    @Implementation
    protected int diagUartRead(byte[] out, int timeout) {
        synchronized (ShadowPosManager.class) {
            return t.uartOpen ? read(t.uart, out, out.length) : CMD_ERROR;
        }
    }

    @Implementation
    protected int diagUartBufferEmpty(int readBuffer) {
        synchronized (ShadowPosManager.class) {
            return readBuffer == 1 && !t.uart.isEmpty() ? 0 : 1;
        }
    }

    @Implementation
    protected int diagUartClearBuffer() {
        synchronized (ShadowPosManager.class) {
            t.uart.clear();
            return 0;
        }
    }

    /** Each open port gets the lowest descriptor no open port holds; its writes come back on its reads. */
    @Implementation
    protected int usbSerialOpen(String name) {
        synchronized (ShadowPosManager.class) {
            int fd = 3;
            while (t.ttys.containsKey(fd)) fd++;
            t.ttys.put(fd, new ArrayDeque<>());
            return fd;
        }
    }

    @Implementation
    protected int usbSerialInit1(int fd, int baudrate) {
        synchronized (ShadowPosManager.class) {
            return t.ttys.containsKey(fd) ? OK : CMD_ERROR;
        }
    }

    @Implementation
    protected int usbSerialWrite1(int fd, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            return t.ttys.containsKey(fd) ? write(t.ttys.get(fd), data, len) : CMD_ERROR;
        }
    }

    @Implementation
    protected int usbSerialRead1(int fd, byte[] out, int max) {
        synchronized (ShadowPosManager.class) {
            return t.ttys.containsKey(fd) ? read(t.ttys.get(fd), out, max) : CMD_ERROR;
        }
    }

    @Implementation
    protected int usbSerialGetAvailNum(int fd, int nonBlocking) {
        synchronized (ShadowPosManager.class) {
            return t.ttys.containsKey(fd) ? t.ttys.get(fd).size() : CMD_ERROR;
        }
    }

    @Implementation
    protected void usbSerialClose1(int fd) {
        synchronized (ShadowPosManager.class) {
            t.ttys.remove(fd);
        }
    }

    // ---- Contactless and memory cards

    static final int IDLE = 0;
    static final int READY = 1;
    static final int ACTIVE = 2;
    static final int HALT = 3;
    static final int PROTOCOL = 4;
    static final String[] RF_SETTINGS = {"RF_PARA_1", "RF_PARA_2", "RF_PARA_3", "RF_TYPEB_X", "RF_TYPEB_Y"};

    private static int field(boolean on) {
        if (!t.piccOpen) {
            return Contactless.CONTACTLESS_PICC_NOT_OPEN;
        }
        t.field = on;
        t.piccState = IDLE;
        return OK;
    }

    @Implementation
    protected int contactlessCardOpenField() {
        synchronized (ShadowPosManager.class) {
            return field(true);
        }
    }

    @Implementation
    protected int contactlessCardCloseField() {
        synchronized (ShadowPosManager.class) {
            return field(false);
        }
    }

    /** Command 0 closes the field, 1 opens it, 2 resets it; data gets the carrier in kHz while on. */
    @Implementation
    protected int contactlessCardFieldStrengthOperate(int command, Integer data, Integer error) {
        synchronized (ShadowPosManager.class) {
            int r = command < 0 || command > 2 ? Contactless.CONTACTLESS_CMD_FAILED : field(command != 0);
            setBoxed(data, t.field ? 13560 : 0);
            setBoxed(error, r == OK ? 0 : r);
            return r;
        }
    }

    /** The type A card in the field, if the field is on and the card is in one of the states given. */
    private static boolean typeA(int... states) {
        boolean present = t.piccM1 != null || (t.piccCard != null && t.piccType == 'A');
        return t.piccOpen && t.field && present && Arrays.stream(states).anyMatch(s -> s == t.piccState);
    }

    /** REQA wakes an idle card, WUPA a halted one too; the ATQA is as Contactless documents it. */
    private static int request(byte[] atqa, int... states) {
        if (!typeA(states)) {
            return Contactless.CONTACTLESS_CMD_FAILED;
        }
        t.piccState = READY;
        atqa[0] = (byte) (t.piccM1 != null ? 0x02 : 0x10);
        atqa[1] = (byte) (t.piccM1 != null ? 0x08 : 0x00);
        return OK;
    }

    @Implementation
    protected int contactlessCardAReq(byte[] atqa) {
        synchronized (ShadowPosManager.class) {
            return request(atqa, IDLE);
        }
    }

    @Implementation
    protected int contactlessCardAWakeUp(byte[] atqa) {
        synchronized (ShadowPosManager.class) {
            return request(atqa, IDLE, HALT);
        }
    }

    /** Anticollision and select: the UID and its length; the card is then active. */
    @Implementation
    protected int contactlessCardAAnticollision(byte[] uid, Integer len) {
        synchronized (ShadowPosManager.class) {
            if (!typeA(READY)) {
                return Contactless.CONTACTLESS_CMD_FAILED;
            }
            t.piccState = ACTIVE;
            System.arraycopy(t.piccUid, 0, uid, 0, t.piccUid.length);
            setBoxed(len, t.piccUid.length);
            return OK;
        }
    }

    /** An active CPU card answers its ATS: rats[0] its length, rats[1] the CID, then the ATS. */
    @Implementation
    protected int contactlessCardARats(int cid, byte[] rats) {
        synchronized (ShadowPosManager.class) {
            if (!typeA(ACTIVE) || t.piccCard == null) {
                return Contactless.CONTACTLESS_CMD_FAILED;
            }
            t.piccState = PROTOCOL;
            byte[] ats = t.piccCard.atr();
            rats[0] = (byte) ats.length;
            rats[1] = (byte) cid;
            System.arraycopy(ats, 0, rats, 2, ats.length);
            return ats.length + 2;
        }
    }

    @Implementation
    protected int contactlessCardADeselect() {
        synchronized (ShadowPosManager.class) {
            return halt(PROTOCOL);
        }
    }

    @Implementation
    protected int contactlessCardAPause() {
        synchronized (ShadowPosManager.class) {
            return halt(ACTIVE);
        }
    }

    private static int halt(int from) {
        if (!typeA(from)) {
            return Contactless.CONTACTLESS_CMD_FAILED;
        }
        t.piccState = HALT;
        return OK;
    }

    private static MemoryCard m1() {
        return t.piccOpen ? t.piccM1 : null;
    }

    private static int m1Result(boolean ok) {
        return ok ? OK : Contactless.CONTACTLESS_CMD_FAILED;
    }

    /** Taken in the order Contactless.verifyKey sends them: block, key type (0 A, 1 B), key. */
    @Implementation
    protected int contactlessM1VerifyKey(int block, int keyType, byte[] key) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = m1();
            return c == null ? Contactless.CONTACTLESS_CART_NOT_CONNECT : m1Result(c.verifyM1(block, keyType, key));
        }
    }

    @Implementation
    protected int contactlessM1ReadBlock(int block, byte[] out) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = m1();
            return c == null ? Contactless.CONTACTLESS_CART_NOT_CONNECT : m1Result(c.readBlock(block, out));
        }
    }

    @Implementation
    protected int contactlessM1WriteBlock(int block, byte[] data) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = m1();
            return c == null ? Contactless.CONTACTLESS_CART_NOT_CONNECT : m1Result(c.writeBlock(block, data));
        }
    }

    /** As increase/decreaseValue send it: the code, the block, the key type that opened its sector, the amount. */
    @Implementation
    protected int contactlessM1Operate(int code, int block, int keyType, int amount) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = m1();
            return c == null ? Contactless.CONTACTLESS_CART_NOT_CONNECT
                    : m1Result(c.valueOperation(code, block, amount, keyType));
        }
    }

    /** The twCardM1 codes: 0x2B increment, 0x2D decrement, 0x62 restore, 0x74 transfer. */
    @Implementation
    protected int contactlessCardMOperate(int code, int block, int amount) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = m1();
            return c == null ? Contactless.CONTACTLESS_CART_NOT_CONNECT
                    : m1Result(c.valueOperation(code, block, amount, -1));
        }
    }

    /** Polls for an EMV (CPU) card in the field until stopped. */
    @Implementation
    protected int contactlessCardStartEmvPolling(int timeout) {
        synchronized (ShadowPosManager.class) {
            if (!t.piccOpen) {
                return Contactless.CONTACTLESS_PICC_NOT_OPEN;
            }
            t.emvPolling = t.piccCard != null;
            return t.emvPolling ? OK : Contactless.CONTACELESS_SERACHCARD_FAILED;
        }
    }

    @Implementation
    protected int contactlessCardStopEmvPolling() {
        synchronized (ShadowPosManager.class) {
            boolean was = t.emvPolling;
            t.emvPolling = false;
            return was ? OK : Contactless.CONTACELESS_STOP_SERACH_FAILED;
        }
    }

    /** Finds an M1 card and gives its manufacturer block (UID, BCC, SAK) and that block's length. */
    @Implementation
    protected int contactlessCardVasSearchCard(int timeout, Integer len, byte[] info) {
        synchronized (ShadowPosManager.class) {
            if (!t.piccOpen) {
                return Contactless.CONTACTLESS_PICC_NOT_OPEN;
            }
            if (t.piccM1 == null) {
                return Contactless.CONTACTLESS_POLL_TIMEOUT;
            }
            int n = Math.min(16, info.length);
            System.arraycopy(t.piccM1.memory, 0, info, 0, n);
            setBoxed(len, n);
            return OK;
        }
    }

    /** Takes RfCardConfig's text, NAME="value" pairs, and keeps each setting. */
    @Implementation
    protected int contactlessCardWriteConfig(byte[] config) {
        synchronized (ShadowPosManager.class) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=\"([^\"]*)\"")
                    .matcher(new String(config));
            boolean any = false;
            while (m.find()) {
                t.rfConfig.put(m.group(1), m.group(2));
                any = true;
            }
            return any ? OK : Contactless.CONTACTLESS_CMD_FAILED;
        }
    }

    /** Setting 1..5 in RfCardConfig's order (RF_PARA_1 .. RF_TYPEB_Y) as text; the answer is its length. */
    @Implementation
    protected int contactlessCardReadConfig(int setting, byte[] out) {
        synchronized (ShadowPosManager.class) {
            String value = setting < 1 || setting > 5 ? null : t.rfConfig.get(RF_SETTINGS[setting - 1]);
            return value == null ? Contactless.CONTACTLESS_DATA_FAILED : ascii(value, out);
        }
    }

    @Implementation
    protected int iccSle4428PowerOn() {
        synchronized (ShadowPosManager.class) {
            return powerOn(MemoryCard.SLE4428);
        }
    }

    @Implementation
    protected int iccSle4428PowerDown() {
        synchronized (ShadowPosManager.class) {
            return powerDown(MemoryCard.SLE4428);
        }
    }

    @Implementation
    protected int iccSle4428CheckCardType(byte[] out, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4428);
            return c == null ? CARD_NOT_FOUND : result(c.read(0, out, len) == len);
        }
    }

    /** The two bytes SLE4428.verifyKey sends are the card's 2-byte PSC. */
    @Implementation
    protected int iccSle4428VerifyKey(byte first, byte second) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4428);
            return c == null ? CARD_NOT_FOUND : result(c.verify(new byte[]{first, second}));
        }
    }

    @Implementation
    protected int iccSle4428ReadNoProtect(int addr, byte[] out, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4428);
            int n = c == null ? CARD_NOT_FOUND : c.read(addr, out, len);
            return n == -1 ? CMD_ERROR : n;
        }
    }

    @Implementation
    protected int iccSle4428WriteNoProtect(int addr, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4428);
            return c == null ? CARD_NOT_FOUND : result(c.write(addr, data, len));
        }
    }

    /** Flag 0x31 writes the data and protects it, 0x30 protects it if the card already holds it. */
    @Implementation
    protected int iccSle4428WriteAndCompareProtect(int addr, byte[] data, int len, byte flag) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.SLE4428);
            return c == null ? CARD_NOT_FOUND
                    : result((flag != 0x31 || c.write(addr, data, len)) && c.protect(addr, data, len));
        }
    }

    /** Reads len bytes of the AT88SC102 at address at within an area of size bytes; the answer is the count. */
    private static int read102(int at, int offset, int len, int size, byte[] out) {
        MemoryCard c = powered(MemoryCard.AT88SC102);
        if (c == null) {
            return CARD_NOT_FOUND;
        }
        return offset < 0 || len < 1 || offset + len > size ? CMD_ERROR : c.read(at + offset, out, len);
    }

    private static int write102(int at, int offset, int len, int size, byte[] data) {
        MemoryCard c = powered(MemoryCard.AT88SC102);
        if (c == null) {
            return CARD_NOT_FOUND;
        }
        return result(offset >= 0 && offset + len <= size && c.write(at + offset, data, len));
    }

    /** Application zone 1 or 2, 64 bytes each. */
    @Implementation
    protected int iccAt88sc102ReadAppArea(int zone, int offset, int len, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return zone == 1 || zone == 2 ? read102(MemoryCard.ZONES_102[zone], offset, len, 64, out) : CMD_ERROR;
        }
    }

    @Implementation
    protected int iccAt88sc102WriteAppArea(byte zone, byte offset, int len, byte[] data) {
        synchronized (ShadowPosManager.class) {
            return zone == 1 || zone == 2 ? write102(MemoryCard.ZONES_102[zone], offset, len, 64, data) : CMD_ERROR;
        }
    }

    /** Erase key 1 has 6 bytes, erase key 2 4. */
    @Implementation
    protected int iccAt88sc102WriteAppEraseKeyBlock(byte type, byte block, int len, byte[] data) {
        synchronized (ShadowPosManager.class) {
            return type == 1 || type == 2
                    ? write102(MemoryCard.ERASE_KEYS_102[type], block, len, 8 - 2 * type, data) : CMD_ERROR;
        }
    }

    /** Taken as At88scXX sends it: the offset in the 8-byte code-protected zone, then the length. */
    @Implementation
    protected int iccAt88sc102ReadCodeProtectedBlock(int offset, int len, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return read102(MemoryCard.PROTECTED_102, offset, len, 8, out);
        }
    }

    @Implementation
    protected int iccAt88sc102WriteCodeProtectedBlock(int offset, int len, byte[] data) {
        synchronized (ShadowPosManager.class) {
            return write102(MemoryCard.PROTECTED_102, offset, len, 8, data);
        }
    }

    /** Selector 1 reads the 8-byte issuer zone, 0 the 2-byte fabrication code. */
    @Implementation
    protected int iccAt88sc102ReadMfrsCode(int selector, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return selector == 1 ? read102(MemoryCard.ISSUER_102, 0, 8, 8, out) : read102(0, 0, 2, 2, out);
        }
    }

    @Implementation
    protected int iccAt88sc102WriteCardMfrsData(byte[] data) {
        synchronized (ShadowPosManager.class) {
            return write102(MemoryCard.ISSUER_102, 0, 8, 8, data);
        }
    }

    @Implementation
    protected int iccAt88sc102ReadTestBlock(byte[] out) {
        synchronized (ShadowPosManager.class) {
            return read102(MemoryCard.TEST_102, 0, 2, 2, out);
        }
    }

    /** The test zone takes writes without the security code. */
    @Implementation
    protected int iccAt88sc102WriteTestBlock(byte[] data) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            if (c == null) {
                return CARD_NOT_FOUND;
            }
            System.arraycopy(data, 0, c.memory, MemoryCard.TEST_102, 2);
            return OK;
        }
    }

    /** One set bit for each attempt left at the security code, then a zero byte. */
    @Implementation
    protected int iccAt88sc102ReadErrorCountBlock(byte[] out) {
        synchronized (ShadowPosManager.class) {
            MemoryCard c = powered(MemoryCard.AT88SC102);
            if (c == null) {
                return CARD_NOT_FOUND;
            }
            out[0] = (byte) ((1 << c.remaining()) - 1);
            out[1] = 0;
            return 2;
        }
    }

    /** The card in the slot is taken as a genuine AT88SC1608 once it is powered. */
    @Implementation
    protected int iccAt88sc1608Certify() {
        synchronized (ShadowPosManager.class) {
            return powered(MemoryCard.AT88SC1608) == null ? CARD_NOT_FOUND : OK;
        }
    }

    // ---- Finger, Gm, Basic, Led, tty, slots, Moduletest, PosUpdate, Backup, TaxControl

    /** Puts a finger on the fingerprint sensor; the print is the image the sensor takes. */
    public static synchronized void placeFinger(byte[] print) {
        t.finger.onSensor = print.clone();
    }

    public static synchronized void liftFinger() {
        t.finger.onSensor = null;
    }

    /** Someone opens or probes the case: the SE keeps the attack's code. */
    public static synchronized void tamper(int code) {
        t.tamperCode = code;
    }

    private static int finger(ToIntFunction<FingerSensor> op) {
        synchronized (ShadowPosManager.class) {
            return t.finger.open ? op.applyAsInt(t.finger) : FingerSensor.NOT_OPEN;
        }
    }

    @Implementation
    protected int fingerOpen(String port, int rate) {
        synchronized (ShadowPosManager.class) {
            t.finger.open = true;
            return 0;
        }
    }

    @Implementation
    protected int fingerClose() {
        synchronized (ShadowPosManager.class) {
            t.finger.open = false;
            return 0;
        }
    }

    @Implementation
    protected int fingerVfyPwd(int pwd) {
        return finger(f -> f.verifyPassword(pwd));
    }

    @Implementation
    protected int fingerSetPwd(int pwd) {
        return finger(f -> f.setPassword(pwd));
    }

    @Implementation
    protected int fingerGetSN(byte[] out) {
        return finger(f -> f.sn(out));
    }

    @Implementation
    protected int fingerGetRandomCode(byte[] out) {
        return finger(f -> f.randomCode(out, RANDOM));
    }

    @Implementation
    protected int fingerGetInfo(byte[] out) {
        return finger(f -> f.info(out));
    }

    @Implementation
    protected int fingerGrabCheck() {
        return finger(FingerSensor::grab);
    }

    @Implementation
    protected int fingerUpImg(byte[] image, int size) {
        return finger(f -> f.upImage(image, size));
    }

    @Implementation
    protected int fingerUpChar(int buffer, byte[] out) {
        return finger(f -> f.upChar(buffer, out));
    }

    @Implementation
    protected int fingerDownChar(int buffer, byte[] template) {
        return finger(f -> f.downChar(buffer, template));
    }

    /** Finger passes the buffer first, then the id. */
    @Implementation
    protected int fingerLoadChar(int buffer, int id) {
        return finger(f -> f.load(buffer, id));
    }

    @Implementation
    protected int fingerMergeChar(int buffer, int count) {
        return finger(f -> f.merge(buffer, count));
    }

    @Implementation
    protected int fingerStoreChar(int buffer, int id) {
        return finger(f -> f.store(buffer, id));
    }

    @Implementation
    protected int fingerMatchChar(int buffer1, int buffer2) {
        return finger(f -> f.match(buffer1, buffer2));
    }

    @Implementation
    protected int fingerGenerateChar(int buffer) {
        return finger(f -> f.generate(buffer));
    }

    @Implementation
    protected int fingerDeleteAllFingers() {
        return finger(FingerSensor::deleteAll);
    }

    @Implementation
    protected int fingerDeleteFinger(int id) {
        return finger(f -> f.delete(id));
    }

    @Implementation
    protected int fingerListAllFingers() {
        return finger(FingerSensor::count);
    }

    @Implementation
    protected int fingerSearchChar(int buffer, int start, int count) {
        return finger(f -> f.search(buffer, start, count));
    }

    @Implementation
    protected int fingerNextEmptyID() {
        return finger(FingerSensor::nextEmpty);
    }

    @Implementation
    protected int fingerCheckIDTemplate(int id) {
        return finger(f -> f.check(id));
    }

    @Implementation
    protected int fingerReBoot(byte[] code, int len) {
        return finger(f -> f.reboot(code, len));
    }

    @Implementation
    protected int fingerUpdate(byte[] bin, int len) {
        return finger(f -> f.update(bin, len));
    }

    /** SM1 is not public, so the module has none: the SDK's own code for a call it does not support. */
    @Implementation
    protected int gmSm1(byte[] key, int mode, byte[] in, byte[] out, int len) {
        return -101;
    }

    /**
     * The arguments as Gm names them: mode[0] 1 encrypts to key pair index, 0 decrypts with it; the
     * answer is the byte count.
     */
    @Implementation
    protected int gmSm2(byte[] mode, int index, byte[] in, int len, byte[] out, int outLen) {
        synchronized (ShadowPosManager.class) {
            return t.gm.crypt(index, mode[0] == 1, in, len, out);
        }
    }

    /** The public key of key pair index, X|Y. */
    @Implementation
    protected int gmSm2ExportPK(int index, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return t.gm.exportPublic(index, out);
        }
    }

    /** Signs with the private key given (the module draws its own random); the answer is the length. */
    @Implementation
    protected int gmSm2Sign(byte[] key, int keyLen, byte[] seed, byte[] id, byte[] in, int len, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return t.gm.sign(Arrays.copyOf(key, keyLen), id, in, len, out);
        }
    }

    @Implementation
    protected int gmSm2Verify(byte[] key, int keyLen, byte[] id, byte[] in, byte[] sign, int len) {
        return GmKeys.verify(Arrays.copyOf(key, keyLen), id, in, len, sign);
    }

    private static byte[] erased(int size) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    private static int put(byte[] area, int offset, byte[] data, int len) {
        if (offset < 0 || len < 0 || offset + len > area.length) {
            return CMD_ERROR;
        }
        System.arraycopy(data, 0, area, offset, len);
        return OK;
    }

    /** SE external flash: 64 KiB, read a 4 KiB page at a time (less at the end). */
    @Implementation
    protected int readSeFlash(int address, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return copyOut(t.seFlash, address, out, Math.min(4096, t.seFlash.length - address));
        }
    }

    @Implementation
    protected int writeSeFlash(int address, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            return put(t.seFlash, address, data, len);
        }
    }

    /** Flash data in the SE: 2560 KiB, erased to 0xFF. Basic passes the offset, then the length. */
    @Implementation
    protected int writeFlashDataToSe(int offset, int len, byte[] data) {
        synchronized (ShadowPosManager.class) {
            return put(t.flash, offset, data, len);
        }
    }

    @Implementation
    protected int readFlashDataFromSe(int offset, int len, byte[] out) {
        synchronized (ShadowPosManager.class) {
            return copyOut(t.flash, offset, out, len);
        }
    }

    @Implementation
    protected int deleteFlashDataInSe(int offset, int len) {
        synchronized (ShadowPosManager.class) {
            return len < 0 ? CMD_ERROR : put(t.flash, offset, erased(len), len);
        }
    }

    /** NVRAM: 1 KiB. */
    @Implementation
    protected int writeNvRamFile(int offset, byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            return put(t.nvram, offset, data, len);
        }
    }

    @Implementation
    protected int readNvRamFile(int offset, byte[] out, int len) {
        synchronized (ShadowPosManager.class) {
            return copyOut(t.nvram, offset, out, len);
        }
    }

    /** The smart-POS ID code: 128 bytes, missing until written. */
    @Implementation
    protected int writeSmartposIDCode(byte[] code) {
        synchronized (ShadowPosManager.class) {
            t.idCode = Arrays.copyOf(code, 128);
            return OK;
        }
    }

    @Implementation
    protected int readSmartposIDCode(byte[] out) {
        synchronized (ShadowPosManager.class) {
            return t.idCode == null ? SE_FILE_MISSING : copyOut(t.idCode, 0, out, 128);
        }
    }

    /** 0 until tamper() is called. */
    @Implementation
    protected int getTemperAttackCode() {
        synchronized (ShadowPosManager.class) {
            return t.tamperCode;
        }
    }

    @Implementation
    protected int setCardReaderConfig(byte[] config, int len) {
        synchronized (ShadowPosManager.class) {
            t.readerConfig = Arrays.copyOf(config, len);
            return OK;
        }
    }

    @Implementation
    protected int getCardReaderConfig(byte[] out) {
        synchronized (ShadowPosManager.class) {
            return copyOut(t.readerConfig, 0, out, t.readerConfig.length);
        }
    }

    /** Whether an LED is lit: a blinking one in the first onMs of each period, until its blinks end. */
    private static boolean lit(int led) {
        long[] b = t.blink[led];
        if (b != null) {
            long elapsed = System.currentTimeMillis() - b[0];
            if (elapsed < b[3] * (b[1] + b[2])) {
                return elapsed % (b[1] + b[2]) < b[1];
            }
            t.blink[led] = null;
            t.ledOn[led] = false;
        }
        return t.ledOn[led];
    }

    @Implementation
    protected int ledStartBlink(int led, int onMs, int offMs, int times) {
        synchronized (ShadowPosManager.class) {
            if (onMs <= 0 || offMs < 0) {
                return CMD_ERROR;
            }
            t.blink[led] = new long[]{System.currentTimeMillis(), onMs, offMs, times};
            return OK;
        }
    }

    @Implementation
    protected int ledBlink(int led, int onMs, int offMs, int times) {
        return ledStartBlink(led, onMs, offMs, times);
    }

    @Implementation
    protected int ledCancelBlink(int led) {
        synchronized (ShadowPosManager.class) {
            t.blink[led] = null;
            t.ledOn[led] = false;
            return OK;
        }
    }

    @Implementation
    protected int smartCardSetSlotInfo(int slot, SmartCardSlotInfo info) {
        synchronized (ShadowPosManager.class) {
            return t.slotOpen[slot] ? OK : SmartCard.SMARTCARD_NOT_OPEN;
        }
    }

    /** The answer to a loop-back: what was sent, if it fits. */
    private static int echo(byte[] in, byte[] out) {
        if (in.length > out.length) {
            return CMD_ERROR;
        }
        System.arraycopy(in, 0, out, 0, in.length);
        return in.length;
    }

    @Implementation
    protected int serialPerforTest(byte[] in, byte[] out) {
        return echo(in, out);
    }

    @Implementation
    protected int simuReciveErrorCodeTest(byte[] in, byte[] out) {
        return echo(in, out);
    }

    /** Answers the error code the frame names in its first two bytes (low byte first), negated. */
    @Implementation
    protected int simuReturnErrorCodeTest(byte[] in, byte[] out) {
        return in.length < 2 ? CMD_ERROR : -((in[0] & 0xFF) | (in[1] & 0xFF) << 8);
    }

    @Implementation
    protected int posUpdateSendStartSignal(int size) {
        synchronized (ShadowPosManager.class) {
            if (size <= 0) {
                return CMD_ERROR;
            }
            t.update = new ByteArrayOutputStream();
            t.updateSize = size;
            t.updatePackets = 0;
            t.updateEnded = false;
            return OK;
        }
    }

    /** Packet n follows packet n - 1, within the size announced, with its CRC32 (8 bytes, low first). */
    @Implementation
    protected int posUpdateSendSystemBin(int index, byte[] data, byte[] crc) {
        synchronized (ShadowPosManager.class) {
            CRC32 check = new CRC32();
            check.update(data);
            long sent = 0;
            for (int i = 7; i >= 0; i--) {
                sent = sent << 8 | (crc[i] & 0xFF);
            }
            if (t.update == null || t.updateEnded || index != t.updatePackets + 1 || sent != check.getValue()
                    || t.update.size() + data.length > t.updateSize) {
                return CMD_ERROR;
            }
            t.update.write(data, 0, data.length);
            t.updatePackets++;
            return OK;
        }
    }

    @Implementation
    protected int posUpdateSendEndSignal() {
        synchronized (ShadowPosManager.class) {
            if (t.update == null || t.update.size() != t.updateSize) {
                return CMD_ERROR;
            }
            t.updateEnded = true;
            return OK;
        }
    }

    @Implementation
    protected int posUpdateConfirmUpdate() {
        synchronized (ShadowPosManager.class) {
            if (!t.updateEnded) {
                return CMD_ERROR;
            }
            t.update = null;
            t.updateEnded = false;
            return OK;
        }
    }

    /** Mode 0 backs up the packages named into the file, 1 restores from it. */
    @Implementation
    protected int backupapk(byte[] path, byte[] packages, int mode) {
        String file = new String(path, StandardCharsets.UTF_8);
        String names = new String(packages, StandardCharsets.UTF_8);
        return mode == 0 ? AppBackup.backup(file, names) : AppBackup.restore(file);
    }

    @Implementation
    protected int taxControlOpen() {
        synchronized (ShadowPosManager.class) {
            if (t.taxOpen) {
                return ALREADY_OPEN;
            }
            t.taxOpen = true;
            return OK;
        }
    }

    @Implementation
    protected int taxControlClose() {
        synchronized (ShadowPosManager.class) {
            t.taxOpen = false;
            return OK;
        }
    }

    /** The module loops back: the answer is what was sent. */
    @Implementation
    protected int taxControlSend(byte[] in, byte[] out, int timeout) {
        synchronized (ShadowPosManager.class) {
            return t.taxOpen ? echo(in, out) : CMD_ERROR;
        }
    }

    // ---- Pinpad ped* and pinpad* calls

    private static PedKeys pedKeys;
    private static Terminal pedTerminal;

    /** The PED of the terminal that reset() made last. */
    private static PedKeys ped() {
        if (pedTerminal != t) {
            pedTerminal = t;
            pedKeys = new PedKeys();
        }
        return pedKeys;
    }

    /**
     * The PED's own PIN entry, from the keys pressed before the call, up to Enter: the PIN if its
     * length is in the comma-separated list allowed, else the error code (also for Cancel, and
     * for keys that end without Enter, taken as the input timing out).
     */
    private static Object typedPin(String allowed) {
        StringBuilder pin = new StringBuilder();
        for (Character key = t.pressed.poll(); key != null; key = t.pressed.poll()) {
            if (key == 'C') {
                return Pinpad.PINPAD_CANCEL_BY_USER;
            } else if (key == 'D') {
                pin.setLength(Math.max(0, pin.length() - 1));
            } else if (key != 'E') {
                pin.append(key);
            } else if (!Arrays.asList(allowed.split(",")).contains(String.valueOf(pin.length()))) {
                return Pinpad.PINPAD_REFUSE_EXECUTE;
            } else {
                t.lastPin = pin.toString();
                return t.lastPin;
            }
        }
        return Pinpad.PINPAD_INPUT_TIMEOUT;
    }

    private static int asciiLength(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return n;
    }

    /**
     * The key sent (len bytes of value), decrypted under key srcIndex of type srcType unless that
     * is 0, if the first checkLen bytes of check are the start of its check value; else the error.
     */
    private static Object unwrap(byte[] value, int len, int srcType, int srcIndex, byte[] check, int checkLen) {
        byte[] src = ped().key(srcType, srcIndex);
        if (len != 8 && len != 16 && len != 24 || value.length < len) {
            return CMD_ERROR;
        } else if (srcType != 0 && src == null) {
            return KEY_MISSING;
        }
        byte[] key = src == null ? Arrays.copyOf(value, len) : tdes(src, Arrays.copyOf(value, len), Cipher.DECRYPT_MODE, false);
        return checks(key, Arrays.copyOf(check, checkLen)) ? key : KEY_ERROR;
    }

    private static int pedStore(int type, int index, Object key) {
        if (key instanceof Integer) {
            return (Integer) key;
        }
        ped().keys.put(PedKeys.id(type, index), (byte[]) key);
        return OK;
    }

    /** Key types: 1 TLK, 2 TMK, 3 PIN key, 4 MAC key, 5 data key; source type 0: sent plain. */
    @Implementation
    protected int pedWriteKey(byte type, short index, byte srcType, short srcIndex, byte alg, byte[] value,
            byte checkLen, byte[] check) {
        synchronized (ShadowPosManager.class) {
            if (type < PedKeys.TLK || type > PedKeys.DATA_KEY) {
                return CMD_ERROR;
            }
            return pedStore(type, index, unwrap(value, value.length, srcType, srcIndex, check, checkLen & 0xFF));
        }
    }

    @Implementation
    protected int pedWriteKeyEx(byte type, short index, byte srcType, short srcIndex, byte alg, byte len, byte[] value) {
        synchronized (ShadowPosManager.class) {
            if (type < PedKeys.TLK || type > PedKeys.DATA_KEY) {
                return CMD_ERROR;
            }
            return pedStore(type, index, unwrap(value, len & 0xFF, srcType, srcIndex, new byte[0], 0));
        }
    }

    /** Mode 0: the master key comes plain, else under TLK srcIndex. */
    @Implementation
    protected int pedWriteMK(short index, byte len, byte[] value, byte checkLen, byte[] check, byte mode, short srcIndex) {
        synchronized (ShadowPosManager.class) {
            return pedStore(PedKeys.TMK, index, unwrap(value, len, mode == 0 ? 0 : PedKeys.TLK, srcIndex, check, checkLen & 0xFF));
        }
    }

    /** A work key of type 3..5 under TMK tmkIndex. */
    @Implementation
    protected int pedWriteWK(short index, byte len, byte[] value, byte checkLen, byte[] check, byte type, short tmkIndex) {
        synchronized (ShadowPosManager.class) {
            if (type < PedKeys.PIN_KEY || type > PedKeys.DATA_KEY) {
                return CMD_ERROR;
            }
            return pedStore(type, index, unwrap(value, len, PedKeys.TMK, tmkIndex, check, checkLen & 0xFF));
        }
    }

    /** Key dstIndex becomes key srcIndex (same type) XOR the variant, repeated over the key. */
    @Implementation
    protected int pedWriteKeyVar(byte type, short srcIndex, short dstIndex, byte[] control, byte mode, byte[] variant) {
        synchronized (ShadowPosManager.class) {
            byte[] key = ped().key(type, srcIndex);
            if (key == null) {
                return KEY_MISSING;
            } else if (variant.length == 0) {
                return CMD_ERROR;
            }
            key = key.clone();
            for (int i = 0; i < key.length; i++) {
                key[i] ^= variant[i % variant.length];
            }
            return pedStore(type, dstIndex, key);
        }
    }

    /** The DUKPT initial key (16 bytes; under TLK srcIndex unless 0) of a group, with its 10-byte KSN. */
    @Implementation
    protected int pedWriteTIK(byte group, byte srcIndex, byte len, byte[] key, byte[] ksn, byte checkLen, byte[] kcv) {
        synchronized (ShadowPosManager.class) {
            if (len != 16 || ksn.length != 10) {
                return CMD_ERROR;
            }
            Object ik = unwrap(key, len, srcIndex == 0 ? 0 : PedKeys.TLK, srcIndex, kcv, checkLen & 0xFF);
            if (ik instanceof Integer) {
                return (Integer) ik;
            }
            ped().dukpt.put((int) group, new byte[][]{(byte[]) ik, ksn.clone()});
            return OK;
        }
    }

    /** The modulus and exponent, as long as sent; the 128-byte block sent with them is not used. */
    @Implementation
    protected int pedWriteRSAKey(int index, int modLen, byte[] modulus, int expLen, byte[] exponent, byte[] check) {
        synchronized (ShadowPosManager.class) {
            if (modLen < 1 || expLen < 1) {
                return CMD_ERROR;
            }
            ped().rsa.put(index, new java.math.BigInteger[]{new java.math.BigInteger(1, Arrays.copyOf(modulus, modLen)),
                    new java.math.BigInteger(1, Arrays.copyOf(exponent, expLen))});
            return OK;
        }
    }

    @Implementation
    protected int pedSetKeyTag(byte[] tag) {
        synchronized (ShadowPosManager.class) {
            ped().tag = tag.clone();
            return OK;
        }
    }

    /** Type 6 asks for a DUKPT group's initial key; the check value is 4 bytes. */
    @Implementation
    protected int pedGetKcv(byte type, short index, byte[] kcv) {
        synchronized (ShadowPosManager.class) {
            byte[][] group = ped().dukpt.get((int) index);
            byte[] key = type != PedKeys.DUKPT ? ped().key(type, index) : group == null ? null : group[0];
            if (key == null) {
                return KEY_MISSING;
            }
            System.arraycopy(tdes(key, new byte[8], Cipher.ENCRYPT_MODE, false), 0, kcv, 0, 4);
            return OK;
        }
    }

    @Implementation
    protected int pedEraseOneKey(byte type, short index) {
        synchronized (ShadowPosManager.class) {
            Map<Integer, ?> store = type == PedKeys.DUKPT ? ped().dukpt : type == PedKeys.RSA ? ped().rsa : ped().keys;
            Object gone = store.remove(type == PedKeys.DUKPT || type == PedKeys.RSA ? (int) index : PedKeys.id(type, index));
            return gone == null ? KEY_MISSING : OK;
        }
    }

    @Implementation
    protected int pedErase() {
        synchronized (ShadowPosManager.class) {
            ped().keys.clear();
            ped().rsa.clear();
            ped().dukpt.clear();
            ped().userKeys.clear();
            return OK;
        }
    }

    @Implementation
    protected int pedGetVer(byte[] out) {
        return ascii("PED-1.00", out);
    }

    /** MAC key index over the first (two bytes, low first) bytes of data; mode 0 X9.9, 1 ECB. */
    @Implementation
    protected int pedCalcMAC(short index, byte[] data, byte[] len, byte mode, byte[] mac) {
        synchronized (ShadowPosManager.class) {
            byte[] key = ped().key(PedKeys.MAC_KEY, index);
            int n = (len[0] & 0xFF) | (len[1] & 0xFF) << 8;
            if (key == null) {
                return KEY_MISSING;
            }
            byte[] m = n > data.length ? null : PedKeys.mac(key, data, n, mode);
            return m == null ? CMD_ERROR : copyOut(m, 0, mac, 8) == 8 ? OK : CMD_ERROR;
        }
    }

    /** Data key index in ECB over the first (two bytes, low first) bytes; usage 1 encrypts, 0 decrypts. */
    @Implementation
    protected int pedDESandTDES(short index, byte[] data, byte[] len, byte usage, byte[] out) {
        synchronized (ShadowPosManager.class) {
            byte[] key = ped().key(PedKeys.DATA_KEY, index);
            int n = (len[0] & 0xFF) | (len[1] & 0xFF) << 8;
            if (key == null) {
                return KEY_MISSING;
            } else if (n % 8 != 0 || n > data.length) {
                return CMD_ERROR;
            }
            byte[] result = tdes(key, Arrays.copyOf(data, n), usage == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, false);
            System.arraycopy(result, 0, out, 0, n);
            return OK;
        }
    }

    /** Data key index over the data padded with zeros; mode 0 ECB, 1 CBC; opt 1 encrypts, 0 decrypts. */
    @Implementation
    protected int pedCalcSym(short index, byte mode, byte[] data, byte opt, byte[] out) {
        synchronized (ShadowPosManager.class) {
            byte[] key = ped().key(PedKeys.DATA_KEY, index);
            int n = (data.length + 7) / 8 * 8;
            if (key == null) {
                return KEY_MISSING;
            } else if (mode < 0 || mode > 1 || out.length < n) {
                return CMD_ERROR;
            }
            byte[] result = tdes(key, Arrays.copyOf(data, n), opt == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, mode == 1);
            System.arraycopy(result, 0, out, 0, n);
            return OK;
        }
    }

    /** A PIN of pinLen digits typed now, in ISO format 0 with the PAN (ASCII, zero-ended), under PIN key index. */
    @Implementation
    protected int pedGetPinBlock(short index, byte pinLen, byte[] pan, byte mode, byte[] param, byte[] out) {
        synchronized (ShadowPosManager.class) {
            byte[] key = ped().key(PedKeys.PIN_KEY, index);
            if (key == null) {
                return KEY_MISSING;
            }
            Object pin = typedPin(String.valueOf(pinLen));
            if (pin instanceof Integer) {
                return (Integer) pin;
            }
            byte[] block = tdes(key, format0((String) pin, pan, asciiLength(pan)), Cipher.ENCRYPT_MODE, false);
            return copyOut(block, 0, out, 8) == 8 ? OK : CMD_ERROR;
        }
    }

    /** The PIN entered last, after its length byte. */
    @Implementation
    protected int pedGetPlainPIN(byte[] out, Integer len) {
        synchronized (ShadowPosManager.class) {
            out[0] = (byte) t.lastPin.length();
            System.arraycopy(t.lastPin.getBytes(StandardCharsets.US_ASCII), 0, out, 1, t.lastPin.length());
            setBoxed(len, t.lastPin.length() + 1);
            return OK;
        }
    }

    /** A PIN of pinLen digits typed now, enciphered under RSA key index with the data sent as its challenge. */
    @Implementation
    protected int pedGetPinBlockRsa(byte index, byte pinLen, byte[] data, byte mode, byte[] param, byte[] out) {
        synchronized (ShadowPosManager.class) {
            java.math.BigInteger[] key = ped().rsa.get((int) index);
            if (key == null) {
                return KEY_MISSING;
            } else if (out.length < (key[0].bitLength() + 7) / 8) {
                return CMD_ERROR;
            }
            Object pin = typedPin(String.valueOf(pinLen));
            if (pin instanceof Integer) {
                return (Integer) pin;
            }
            byte[] block = PedKeys.rsaPinBlock(key, (String) pin, data);
            System.arraycopy(block, 0, out, 0, block.length);
            return OK;
        }
    }

    /** The first len bytes raised to RSA key index; the answer is as long as its modulus. */
    @Implementation
    protected int pedCalcRSA(int index, int len, byte[] in, byte[] exp, byte[] out) {
        synchronized (ShadowPosManager.class) {
            java.math.BigInteger[] key = ped().rsa.get(index);
            if (key == null) {
                return KEY_MISSING;
            }
            byte[] result = PedKeys.rsa(key, Arrays.copyOf(in, len));
            return copyOut(result, 0, out, result.length) < 0 ? CMD_ERROR : OK;
        }
    }

    @Implementation
    protected int pedGetDukptKSN(byte group, byte[] ksn) {
        synchronized (ShadowPosManager.class) {
            byte[][] g = ped().dukpt.get((int) group);
            return g == null ? KEY_MISSING : copyOut(g[1], 0, ksn, 10) == 10 ? OK : CMD_ERROR;
        }
    }

    @Implementation
    protected int pedDukptIncKSN(byte group) {
        synchronized (ShadowPosManager.class) {
            byte[][] g = ped().dukpt.get((int) group);
            return g == null ? KEY_MISSING : PedKeys.increment(g[1]) ? OK : KEY_ERROR;
        }
    }

    private static int dukptPin(byte group, String allowed, byte[] pan, byte[] block, byte[] ksn) {
        byte[][] g = ped().dukpt.get((int) group);
        if (g == null) {
            return KEY_MISSING;
        } else if (block.length < 8 || ksn.length < 10) {
            return CMD_ERROR;
        }
        Object pin = typedPin(allowed);
        if (pin instanceof Integer) {
            return (Integer) pin;
        }
        byte[] key = PedKeys.dukptKey(g[0], Arrays.copyOfRange(g[1], 2, 10), PedKeys.PIN_VARIANT);
        System.arraycopy(tdes(key, format0((String) pin, pan, asciiLength(pan)), Cipher.ENCRYPT_MODE, false), 0, block, 0, 8);
        System.arraycopy(g[1], 0, ksn, 0, 10);
        return OK;
    }

    /** A PIN of pinLen[0] digits typed now, in ISO format 0 under the group's current DUKPT PIN key, and its KSN. */
    @Implementation
    protected int pedGetPinDukpt(byte group, byte[] pinLen, byte[] pan, byte mode, byte[] param, byte[] block, byte[] ksn) {
        synchronized (ShadowPosManager.class) {
            return dukptPin(group, String.valueOf(pinLen[0]), pan, block, ksn);
        }
    }

    /** As pedGetPinDukpt, with the lengths allowed as comma-separated text ("4,6,12"). */
    @Implementation
    protected int pedGetPinDukptEx(byte group, byte mode, byte count, byte[] lengths, byte[] pan, byte[] block, byte[] ksn) {
        synchronized (ShadowPosManager.class) {
            return dukptPin(group, new String(lengths, 0, count, StandardCharsets.US_ASCII), pan, block, ksn);
        }
    }

    /** MAC (mode 0 X9.9, 1 ECB) under the group's current DUKPT MAC key, and its KSN. */
    @Implementation
    protected int pedGetMacDukpt(byte group, byte[] data, byte len, byte mode, byte[] mac, byte[] ksn) {
        synchronized (ShadowPosManager.class) {
            byte[][] g = ped().dukpt.get((int) group);
            if (g == null) {
                return KEY_MISSING;
            }
            byte[] key = PedKeys.dukptKey(g[0], Arrays.copyOfRange(g[1], 2, 10), PedKeys.MAC_VARIANT);
            byte[] m = PedKeys.mac(key, data, data.length, mode);
            if (m == null || mac.length < 8 || ksn.length < 10) {
                return CMD_ERROR;
            }
            System.arraycopy(m, 0, mac, 0, 8);
            System.arraycopy(g[1], 0, ksn, 0, 10);
            return OK;
        }
    }

    /**
     * The data under the DUKPT data key of the group for the KSN whose right 8 bytes are sent (the
     * PED's KSN or an earlier one); mode bit 0 encrypts (else decrypts), bit 1 chains (CBC). The
     * result goes to out, the whole KSN to ksnOut.
     */
    @Implementation
    protected int pedcalcDesDukpt(byte group, byte mode, byte[] ksnRight, byte len, byte[] data, byte dataLen,
            byte[] out, byte[] ksnOut) {
        synchronized (ShadowPosManager.class) {
            byte[][] g = ped().dukpt.get((int) group);
            if (g == null) {
                return KEY_MISSING;
            } else if (data.length % 8 != 0 || out.length < data.length || ksnOut.length < 10) {
                return CMD_ERROR;
            }
            byte[] key = PedKeys.dukptKey(g[0], ksnRight, PedKeys.DATA_VARIANT);
            byte[] result = tdes(key, data, (mode & 1) == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, (mode & 2) != 0);
            System.arraycopy(result, 0, out, 0, result.length);
            System.arraycopy(g[1], 0, ksnOut, 0, 2);
            System.arraycopy(ksnRight, 0, ksnOut, 2, 8);
            return OK;
        }
    }

    /** Whether slot 0 holds a powered CPU card, the card offline PINs go to. */
    private static int cardReady() {
        if (!(t.slots[0] instanceof ReaderCard)) {
            return CARD_NOT_FOUND;
        }
        return t.slotPowered[0] ? OK : SmartCard.SMARTCARD_NOT_POWERON;
    }

    /** VERIFY (P2 80 plain, 88 enciphered) to the card in slot 0; SW1 SW2 go to out. */
    private static int verify(int p2, byte[] data, byte[] out) {
        byte[] apdu = new byte[5 + data.length];
        apdu[1] = 0x20;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        byte[] response = ((ReaderCard) t.slots[0]).transmit(apdu);
        System.arraycopy(response, response.length - 2, out, 0, 2);
        return OK;
    }

    /** A PIN of pinLimit digits typed now, to the card in EMV's plaintext form (format 2). */
    @Implementation
    protected int pedOffLinePlainPin(byte pinLimit, byte[] format, byte opt, byte[] param, byte[] out) {
        synchronized (ShadowPosManager.class) {
            int ready = cardReady();
            Object pin = ready == OK ? typedPin(String.valueOf(pinLimit)) : ready;
            return pin instanceof Integer ? (Integer) pin : verify(0x80, pinField(2, (String) pin), out);
        }
    }

    /**
     * A PIN of pinLimit digits typed now, enciphered for the card (EMV: 7F, the PIN block, the
     * card's 8-byte challenge, random filler) under its public key (modulus, exponent).
     */
    @Implementation
    protected int pedOffLineEncPin(byte pinLimit, byte[] format, int save, byte[] modulus, byte[] exponent, int encAlg,
            byte keyType, byte[] challenge, byte opt, byte[] param, byte[] out) {
        synchronized (ShadowPosManager.class) {
            int ready = cardReady();
            Object pin = ready == OK ? typedPin(String.valueOf(pinLimit)) : ready;
            if (pin instanceof Integer) {
                return (Integer) pin;
            }
            java.math.BigInteger[] key = {new java.math.BigInteger(1, modulus), new java.math.BigInteger(1, exponent)};
            return verify(0x88, PedKeys.rsaPinBlock(key, (String) pin, challenge), out);
        }
    }

    /** Ends any input and forgets the PIN typed. */
    @Implementation
    protected int pinpadInit(int mode) {
        synchronized (ShadowPosManager.class) {
            t.inputActive = false;
            t.pin.setLength(0);
            t.lastPin = "";
            return OK;
        }
    }

    @Implementation
    protected int pinpadShowText(int line, byte[] text, int len, int mode) {
        synchronized (ShadowPosManager.class) {
            ped().lines.put(line, Arrays.copyOf(text, len));
            return OK;
        }
    }

    /** Layout 0 puts the digits in order, any other in a fresh random order; then the input starts. */
    @Implementation
    protected int pinpadSetLayoutAndStartInput(byte layout) {
        synchronized (ShadowPosManager.class) {
            if (layout == 0) {
                Arrays.sort(ped().layout);
            } else {
                pinpadGetNumberResource(ped().layout);
            }
            return pinpadStartInput(0, null);
        }
    }

    /** The keypad's digits in their order. */
    @Implementation
    protected int pinpadGetResource(byte[] data, Integer len) {
        synchronized (ShadowPosManager.class) {
            System.arraycopy(ped().layout, 0, data, 0, 10);
            setBoxed(len, 10);
            return OK;
        }
    }

    /**
     * A key packet: type (1 master key, under the TLK; 2 user key, under its master key), master
     * key id, user key id, the key, its 4-byte check value.
     */
    @Implementation
    protected int pinpadInjectTMKorTWK(byte[] data, int len) {
        synchronized (ShadowPosManager.class) {
            if (len < 7 || len > data.length || data[0] < 1 || data[0] > 2) {
                return CMD_ERROR;
            }
            boolean master = data[0] == 1;
            Object key = unwrap(Arrays.copyOfRange(data, 3, len - 4), len - 7, master ? PedKeys.TLK : PedKeys.TMK,
                    master ? 1 : data[1], Arrays.copyOfRange(data, len - 4, len), 4);
            if (key instanceof Integer) {
                return (Integer) key;
            } else if (master) {
                return pedStore(PedKeys.TMK, data[1], key);
            }
            ped().userKeys.put(data[1] << 8 | data[2], (byte[]) key);
            return OK;
        }
    }

    /**
     * The TLK (which 1) or master key 1 (which 2) in two components XORed: step 1 the first, step
     * 2 the last with the whole key's check value (kcvLen bytes), step 0 installs the key.
     */
    @Implementation
    protected int pinpadInjectKey(int which, int step, byte[] data, int kcvLen, byte[] kcv) {
        synchronized (ShadowPosManager.class) {
            PedKeys p = ped();
            int error = which == 1 ? Pinpad.PINPAD_INJECT_FIRST_TLK_ERROR : Pinpad.PINPAD_INJECT_FIRST_TRK_ERROR;
            if (which < 1 || which > 2) {
                return CMD_ERROR;
            } else if (step == 1) {
                boolean sized = data != null && (data.length == 8 || data.length == 16 || data.length == 24);
                p.firstComponent[which] = sized ? data.clone() : null;
                p.injected[which] = null;
                return sized ? OK : error;
            } else if (step == 2) {
                byte[] key = p.firstComponent[which];
                if (key == null || data == null || data.length != key.length || kcv == null || kcvLen < 0) {
                    return error - 1;
                }
                key = key.clone();
                for (int i = 0; i < key.length; i++) {
                    key[i] ^= data[i];
                }
                if (!checks(key, Arrays.copyOf(kcv, kcvLen))) {
                    return error - 1;
                }
                p.injected[which] = key;
                p.firstComponent[which] = null;
                return OK;
            } else if (p.injected[which] == null) {
                return error - 2;
            }
            p.keys.put(PedKeys.id(which, 1), p.injected[which]);
            p.injected[which] = null;
            return OK;
        }
    }

    /** The old key must be the one held (zeros in a slot never loaded). */
    @Implementation
    protected int pinpadUpdateMasterKey(int id, byte[] oldKey, int oldLen, byte[] newKey, int newLen) {
        synchronized (ShadowPosManager.class) {
            byte[] held = ped().key(PedKeys.TMK, id);
            if (!Arrays.equals(Arrays.copyOf(oldKey, oldLen), held == null ? new byte[oldLen] : held)) {
                return Pinpad.PINPAD_UPDATE_MASTER_KEY_OLD_KEY_ERROR;
            } else if (newLen != 8 && newLen != 16 && newLen != 24) {
                return Pinpad.PINPAD_UPDATE_MASTER_KEY_NEW_KEY_ERROR;
            }
            return pedStore(PedKeys.TMK, id, Arrays.copyOf(newKey, newLen));
        }
    }

    /** The user key comes encrypted under master key mk. */
    @Implementation
    protected int pinpadUpdateUserKey(int mk, int uk, byte[] key, int len) {
        synchronized (ShadowPosManager.class) {
            byte[] master = ped().key(PedKeys.TMK, mk);
            if (master == null || len != 8 && len != 16 && len != 24) {
                return Pinpad.PINPAD_UPDATE_USER_KEY_ERROR;
            }
            ped().userKeys.put(mk << 8 | uk, tdes(master, Arrays.copyOf(key, len), Cipher.DECRYPT_MODE, false));
            return OK;
        }
    }

    /** The key selectKey names: user key uk under master key mk (type MASTER), its first half for DES. */
    private static byte[] userKey(int type, int mk, int uk, int alg) {
        byte[] key = type == Pinpad.KEY_TYPE_MASTER ? ped().userKeys.get(mk << 8 | uk) : null;
        return key != null && alg == Pinpad.ALGORITH_DES ? Arrays.copyOf(key, 8) : key;
    }

    @Implementation
    protected int pinpadCalcMac(byte[] data, int len, int mode, byte[] mac, int macLen, int type, int mk, int uk, int alg) {
        synchronized (ShadowPosManager.class) {
            byte[] key = userKey(type, mk, uk, alg);
            if (key == null) {
                return KEY_MISSING;
            }
            byte[] m = PedKeys.mac(key, data, len, mode);
            return m == null || macLen < 8 ? CMD_ERROR : copyOut(m, 0, mac, 8) == 8 ? OK : CMD_ERROR;
        }
    }

    /** ECB under the selected key. */
    @Implementation
    protected int pinpadEncryptString(byte[] data, int len, byte[] out, Integer outLen, int type, int mk, int uk, int alg) {
        synchronized (ShadowPosManager.class) {
            byte[] key = userKey(type, mk, uk, alg);
            if (key == null) {
                return KEY_MISSING;
            } else if (len % 8 != 0) {
                return CMD_ERROR;
            }
            System.arraycopy(tdes(key, Arrays.copyOf(data, len), Cipher.ENCRYPT_MODE, false), 0, out, 0, len);
            setBoxed(outLen, len);
            return OK;
        }
    }

    /** The PIN entered last, as ICBCpinpadCalcBlock gives it, under the selected key. */
    @Implementation
    protected int pinpadCalcPinBlock(byte[] pan, int panLen, byte[] block, int blockLen, int uk, int voice, int type,
            int mk, int alg) {
        synchronized (ShadowPosManager.class) {
            byte[] key = userKey(type, mk, uk, alg);
            if (key == null) {
                return KEY_MISSING;
            }
            return blockLen < 16 ? CMD_ERROR : hexPinBlock(key, pan, panLen, block);
        }
    }

    private static boolean isPassword(int which, byte[] pwd, int len) {
        return which >= 1 && which <= 2 && Arrays.equals(ped().passwords[which], Arrays.copyOf(pwd, len));
    }

    /** Password 1 is A, 2 is B. */
    @Implementation
    protected int pinpadVerifyPassword(int which, byte[] pwd) {
        synchronized (ShadowPosManager.class) {
            return isPassword(which, pwd, pwd.length) ? OK
                    : which == 1 ? Pinpad.PINPAD_LOGIN_VERIFY_PASSWORD_A_ERROR : Pinpad.PINPAD_LOGIN_VERIFY_PASSWORD_B_ERROR;
        }
    }

    @Implementation
    protected int pinpadValidatePasswordAB(byte[] pwdA, int lenA, byte[] pwdB, int lenB) {
        synchronized (ShadowPosManager.class) {
            if (!isPassword(1, pwdA, lenA)) {
                return Pinpad.PINPAD_LOGIN_VERIFY_PASSWORD_A_ERROR;
            }
            return isPassword(2, pwdB, lenB) ? OK : Pinpad.PINPAD_LOGIN_VERIFY_PASSWORD_B_ERROR;
        }
    }

    /** Opens an update of the password: its first and second entries follow. */
    @Implementation
    protected int pinpadVerifyPasswordBeforeUpdate(int which, byte[] pwd) {
        synchronized (ShadowPosManager.class) {
            if (!isPassword(which, pwd, pwd.length)) {
                return which == 1 ? Pinpad.PINPAD_VERIFY_PASSWORD_A_BEFORE_UPDATE_ERROR
                        : Pinpad.PINPAD_VERIFY_PASSWORD_B_BEFORE_UPDATE_ERROR;
            }
            ped().mayUpdate[which] = true;
            ped().newPasswords[which] = null;
            return OK;
        }
    }

    /** Entry 1 gives the new password after a verify, entry 2 repeats it and sets it. */
    @Implementation
    protected int pinpadUpdatePassword(int which, int entry, byte[] pwd) {
        synchronized (ShadowPosManager.class) {
            PedKeys p = ped();
            int error = which == 1 ? Pinpad.PINPAD_UPDATE_PASSWORD_A_FIRST_ERROR : Pinpad.PINPAD_UPDATE_PASSWORD_B_FIRST_ERROR;
            if (which < 1 || which > 2) {
                return CMD_ERROR;
            } else if (entry == 1) {
                p.newPasswords[which] = p.mayUpdate[which] && pwd.length > 0 ? pwd.clone() : null;
                return p.newPasswords[which] != null ? OK : error;
            } else if (entry != 2 || !Arrays.equals(p.newPasswords[which], pwd)) {
                return error - 1;
            }
            p.passwords[which] = p.newPasswords[which];
            p.newPasswords[which] = null;
            p.mayUpdate[which] = false;
            return OK;
        }
    }
}
