package com.pos.sdk.emvcore;

import com.pos.sdk.utils.PosTlv;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the vendor EMV/PBOC kernel with its card reader (a device). It keeps the parameters,
 * applications and keys it is given and holds one virtual card, {@link #card}, that its caller puts
 * in: the card's kind, data objects, tracks, applications, CVM list, log and the return code of any
 * kernel step. A step the card gives no code for takes the plain path (0; -70008 for qPBOC terminal
 * processing; -31, go online, for the contact transaction; 2, ARQC, for qPBOC). The kernel itself
 * builds the candidate list from the card's and the terminal's AIDs, selects, keeps the amount,
 * date, TVR/TSI, terminal capabilities and each cryptogram with its type (9F26/9F27), and answers
 * the host reply with 0 (approved) or -11 (declined), and with the issuer-script result of each
 * script template (71/72) in the reply: result 0x20 (done) and the script identifier 9F18 (zeros
 * where the script has none); it runs no card-side APDU. Its signature compressor, in its
 * plainest form, writes the picture it reads as a one-bit raw PBM (P4). Data objects are looked
 * up by tag & 0xFFFF (callers pass both signed and unsigned forms), the kernel's first, then the
 * card's; an absent object is null, never an empty array.
 */
public class PosEmvCoreManager {
    public static final int SUPPORT_ICC = 0x01;
    public static final int SUPPORT_PICC = 0x02;
    public static final int SUPPORT_QPBOC = 0x04;

    public interface EventListener {
        void onCardDetected(PosEmvCoreManager manager, int kind);

        void onError(PosEmvCoreManager manager, int error, int sub);

        void onInfo(PosEmvCoreManager manager, int what, int extra);
    }

    /** The card at the reader. kind: 0 none, 1 contact (ICC), 2 contactless (PICC), 4 magnetic stripe, 8 M1. */
    public static class Card {
        public int kind;
        /** Data objects on the card by tag, e.g. 0x5A PAN, 0x57 track 2, 0x5F24 expiry, 0x9F79 EC balance. */
        public final Map<Integer, byte[]> tags = new HashMap<>();
        /** Magnetic stripe tracks 1 to 3 as ASCII text. */
        public final String[] tracks = new String[3];
        /** The card's applications: AID in hex and label. */
        public final Map<String, String> apps = new LinkedHashMap<>();
        /** CVM codes in the order the kernel offers them: 1 plain PIN, 2 online PIN, 31 none, 32 ID. */
        public byte[] cvmList = {2};
        public final List<String> log = new ArrayList<>();
        /** Return codes of kernel steps by method name, e.g. "EmvTransProc" -> 0 for an offline approval. */
        public final Map<String, Integer> results = new HashMap<>();
    }

    private static final PosEmvCoreManager INSTANCE = new PosEmvCoreManager();
    public volatile Card card = new Card();
    private final List<String> candidates = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] scriptResult;
    public final List<EventListener> listeners = new ArrayList<>();
    public final List<PosEmvAppList> apps = new ArrayList<>();
    public final List<PosEmvCapk> capks = new ArrayList<>();
    public final List<PosEmvSmCapk> smCapks = new ArrayList<>();
    public final Map<Integer, byte[]> tlv = new HashMap<>();
    private PosTermInfo termInfo = new PosTermInfo();
    private PosEmvParam termPara = new PosEmvParam();
    private byte[] transAttr = {0x36, 0x00, (byte) 0x80, 0x00};
    public int termFunc;
    public int transChannel;
    public boolean gmSupport;

    public static PosEmvCoreManager getDefault() {
        return INSTANCE;
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public int EmvEnvInit() {
        tlv.clear();
        candidates.clear();
        scriptResult = null;
        return 0;
    }

    private int step(String name, int plain) {
        Integer code = card.results.get(name);
        return code != null ? code : plain;
    }

    private void put(int tag, String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        tlv.put(tag, b);
    }

    private static String hex(byte[] b, int len) {
        return PosEmvParam.hex(java.util.Arrays.copyOf(b, len));
    }

    /** A GENERATE AC answer: a fresh cryptogram and its type (0x00 AAC, 0x40 TC, 0x80 ARQC). */
    private void generateAc(int cid) {
        byte[] ac = new byte[8];
        random.nextBytes(ac);
        tlv.put(0x9F26, ac);
        tlv.put(0x9F27, new byte[]{(byte) cid});
    }

    /** A BCD data object read as a number (the EC balance 9F79), or -1 when the card has none. */
    private long bcd(int tag) {
        byte[] v = EmvGetTlvData(tag);
        return v == null ? -1 : Long.parseLong(PosEmvParam.hex(v));
    }

    public int EmvSetTermFunc(int func) {
        termFunc = func;
        return 0;
    }

    public int EmvAddTermSptApp(PosEmvAppList app) {
        apps.add(app);
        return 0;
    }

    public int EmvAddCapk(PosEmvCapk capk) {
        capks.add(capk);
        return 0;
    }

    public int EmvAddSmCapk(PosEmvSmCapk capk) {
        smCapks.add(capk);
        return 0;
    }

    public int EmvDelAllTermSptApp() {
        apps.clear();
        return 0;
    }

    public int EmvDelAllCapk() {
        capks.clear();
        smCapks.clear();
        return 0;
    }

    /**
     * Reads the picture at in (JPEG, PNG, BMP or GIF) and writes it at out as a one-bit raw PBM (P4,
     * rows of dots, 1 black: an opaque dot darker than mid grey). 0, or -1 for a picture it can't
     * read or a file it can't write.
     */
    public int EmvCompressToJbg(String in, String out) {
        try {
            BufferedImage image = ImageIO.read(new File(in));
            if (image == null) return -1;
            int w = image.getWidth(), h = image.getHeight(), row = (w + 7) / 8;
            byte[] dots = new byte[row * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = image.getRGB(x, y);
                    int grey = ((argb >> 16 & 0xff) * 299 + (argb >> 8 & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
                    if (argb >>> 24 >= 0x80 && grey < 0x80) dots[y * row + x / 8] |= 0x80 >> (x % 8);
                }
            }
            try (FileOutputStream o = new FileOutputStream(out)) {
                o.write(("P4\n" + w + " " + h + "\n").getBytes());
                o.write(dots);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public byte[] EmvGetTlvData(int tag) {
        byte[] v = tlv.get(tag & 0xFFFF);
        return v != null || card.kind == 0 ? v : card.tags.get(tag & 0xFFFF);
    }

    public PosTermInfo EmvGetTermInfo() {
        return termInfo;
    }

    public int EmvSetTermInfo(PosTermInfo info) {
        termInfo = info;
        return 0;
    }

    public PosEmvParam EmvGetTermPara() {
        return termPara;
    }

    public int EmvSetTermPara(PosEmvParam param) {
        termPara = param;
        return 0;
    }

    public int EmvSetTransChannel(int channel) {
        transChannel = channel;
        return 0;
    }

    public int EmvSetGmSupport(boolean on) {
        gmSupport = on;
        return 0;
    }

    public byte[] QPbocGetTerminalTransAttr() {
        return transAttr.clone();
    }

    public int QPbocSetTerminalTransAttr(byte[] attr) {
        transAttr = attr.clone();
        return 0;
    }

    /** Starts a search; this device's own search reports nothing (the card readers' search is used). */
    public int EmvDevDetect(int modes, int timeoutMs) {
        return 0;
    }

    /** Polls once: the card's kind when the modes take it (1 ICC, 2 PICC or M1, 4 magnetic), 0 = none. */
    public int EmvDevDetectExt(int modes, int timeoutMs, String options) {
        int kind = card.kind == 8 ? 2 : card.kind;
        return (modes & kind) != 0 ? kind : 0;
    }

    public void EmvDevRelease() {
    }

    public byte[] EmvReadMagData(int track) {
        String t = card.kind == 4 ? card.tracks[track - 1] : null;
        return t == null ? null : t.getBytes();
    }

    public byte[] EmvGetScriptResult() {
        return scriptResult;
    }

    public int EmvReadEcBalance() {
        return (int) bcd(0x9F79);
    }

    public int EmvSetOnlinePinResult(int result) {
        return 0;
    }

    public int EmvSetCertVerifyResult(int result) {
        return 0;
    }

    public int EmvSetPlainVerifyResult(int result) {
        return 0;
    }

    /** Keeps the amount (9F02) and starts the terminal's data for a transaction. */
    public int EmvPreProc(String amount) {
        if (EmvInputAmt(amount, null) != 0) return -1;
        put(0x9A, new SimpleDateFormat("yyMMdd").format(new Date()));
        put(0x9C, "00");
        put(0x95, "0000000000");
        put(0x9B, "0000");
        put(0x5F2A, "0156");
        put(0x9F1A, "0156");
        put(0x9F33, hex(termPara.Capability, 3));
        byte[] un = new byte[4];
        random.nextBytes(un);
        tlv.put(0x9F37, un);
        return step("EmvPreProc", 0);
    }

    public int EmvInputAmt(String amount, String other) {
        String digits = amount == null || amount.isEmpty() ? "0" : amount;
        if (!digits.matches("\\d{1,12}")) return -1;
        put(0x9F02, String.format("%012d", Long.parseLong(digits)));
        if (other != null && other.matches("\\d{1,12}")) put(0x9F03, String.format("%012d", Long.parseLong(other)));
        return 0;
    }

    public int EmvGetAppListNum() {
        return candidates.size();
    }

    /** The candidate list: the card's applications whose AID begins with an AID the terminal supports. */
    public int EmvCreateAppList(int readLog) {
        candidates.clear();
        if (card.kind == 1 || card.kind == 2) {
            for (String aid : card.apps.keySet()) {
                for (PosEmvAppList app : apps) {
                    if (aid.startsWith(hex(app.AID, app.AidLen)) && !candidates.contains(aid)) candidates.add(aid);
                }
            }
        }
        return step("EmvCreateAppList", candidates.isEmpty() ? -6 : 0);
    }

    public int EmvSelectApp(int index, int mode) {
        if (index < 0 || index >= candidates.size()) return -1;
        String aid = candidates.get(index);
        put(0x4F, aid);
        put(0x84, aid);
        String label = card.apps.get(aid);
        if (label != null) tlv.put(0x50, label.getBytes(Charset.forName("GBK")));
        return step("EmvSelectApp", 0);
    }

    public int EmvSelectAppForLog(int index, int a, int b) {
        return EmvSelectApp(index, 0);
    }

    public PosEmvAppList[] EmvGetReadyAppList() {
        PosEmvAppList[] list = new PosEmvAppList[candidates.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new PosEmvAppList();
            String aid = candidates.get(i);
            list[i].AidLen = (byte) (aid.length() / 2);
            for (int j = 0; j < list[i].AidLen; j++) {
                list[i].AID[j] = (byte) Integer.parseInt(aid.substring(2 * j, 2 * j + 2), 16);
            }
        }
        return list;
    }

    public String EmvGetAppName(int index) {
        return index < candidates.size() ? card.apps.get(candidates.get(index)) : null;
    }

    public int EmvGetProcOpt() {
        return step("EmvGetProcOpt", 0);
    }

    public int EmvReadRecordData() {
        return step("EmvReadRecordData", 0);
    }

    public int EmvCheckException() {
        return step("EmvCheckException", 0);
    }

    public int EmvCardAuth() {
        return step("EmvCardAuth", 0);
    }

    public int EmvProcRestric() {
        return step("EmvProcRestric", 0);
    }

    public int EmvGetCvmList(byte[] out) {
        System.arraycopy(card.cvmList, 0, out, 0, Math.min(out.length, card.cvmList.length));
        return 0;
    }

    public int EmvCheckPinCnt() {
        return step("EmvCheckPinCnt", 3);
    }

    public int EmvDoHolderVerify() {
        return step("EmvDoHolderVerify", 0);
    }

    public int EmvRiskManagement() {
        return 0;
    }

    /** Terminal action analysis and the first GENERATE AC: -31 go online (ARQC), 0 approved offline (TC). */
    public int EmvTransProc() {
        int ret = step("EmvTransProc", -31);
        generateAc(ret == 0 ? 0x40 : ret == -31 ? 0x80 : 0x00);
        return ret;
    }

    /**
     * Second GENERATE AC after the host reply: result 0 (host approved) gives a TC, else an AAC. The
     * script result holds 5 bytes for each script template of the reply: 0x20 and its 9F18.
     */
    public int EmvOnlineTrans(int result, byte[] rspCode, byte[] authCode, int authCodeLen, byte[] arpc,
                              int arpcLen, byte[] script, int scriptLen) {
        int ret = step("EmvOnlineTrans", result == 0 ? 0 : -11);
        if (rspCode != null) tlv.put(0x8A, rspCode.clone());
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        for (PosTlv t = new PosTlv(script == null ? null : Arrays.copyOf(script, scriptLen)); t.isValidObject(); t.nextObject()) {
            if (t.getTag() != 0x71 && t.getTag() != 0x72) continue;
            byte[] id = new byte[4];
            for (PosTlv c = new PosTlv(t.getData()); c.isValidObject(); c.nextObject()) {
                if (c.getTag() == 0x9F18) id = Arrays.copyOf(c.getData(), 4);
            }
            results.write(0x20);
            results.write(id, 0, 4);
        }
        if (results.size() > 0) scriptResult = results.toByteArray();
        generateAc(ret == 0 ? 0x40 : 0x00);
        return ret;
    }

    /** Log records 1, 2, ... of the card; null past the last. */
    public String EmvReadCardLog(int index) {
        return index >= 1 && index <= card.log.size() ? card.log.get(index - 1) : null;
    }

    public int PiccSelectAppNoGPO(int index) {
        return EmvSelectApp(index, 0);
    }

    public long QPbocGetAvailableOffSpdAmt() {
        return bcd(0x9F79);
    }

    public int QPbocTerminalProcess() {
        return step("QPbocTerminalProcess", -70008);
    }

    /** The qPBOC GPO: 1 approved offline (TC), 2 go online (ARQC), 0 declined (AAC). */
    public int QPbocTrans() {
        int ret = step("QPbocTrans", 2);
        generateAc(ret == 1 ? 0x40 : ret == 2 ? 0x80 : 0x00);
        return ret;
    }

    public int QPbocDoCvm() {
        return step("QPbocDoCvm", 0);
    }

    public int QPbocReadRecordData() {
        return step("QPbocReadRecordData", 0);
    }

    public int QPbocFdda() {
        return step("QPbocFdda", 0);
    }

    public int QPbocIfOffToOnline() {
        return step("QPbocIfOffToOnline", -70010);
    }

    public int QPbocReadPanByReadRecord() {
        return step("QPbocReadPanByReadRecord", 0);
    }
}
