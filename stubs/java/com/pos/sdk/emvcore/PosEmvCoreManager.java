package com.pos.sdk.emvcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor EMV/PBOC kernel with its card search. A plain kernel with no card: it keeps
 * the parameters, applications and keys it is given, a search starts and finds nothing, and the
 * transaction steps answer -1. Data objects are looked up by tag & 0xFFFF (callers pass both signed
 * and unsigned forms); an absent object is null, never an empty array.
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

    private static final PosEmvCoreManager INSTANCE = new PosEmvCoreManager();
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
        return 0;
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

    public int EmvCompressToJbg(String in, String out) {
        return -1;
    }

    public byte[] EmvGetTlvData(int tag) {
        return tlv.get(tag & 0xFFFF);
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

    /** Starts a search; with no card in this stand-in nothing is found until the timeout. */
    public int EmvDevDetect(int modes, int timeoutMs) {
        return 0;
    }

    /** Polls once: 0 = no card. */
    public int EmvDevDetectExt(int modes, int timeoutMs, String options) {
        return 0;
    }

    public void EmvDevRelease() {
    }

    public byte[] EmvReadMagData(int track) {
        return null;
    }

    public byte[] EmvGetScriptResult() {
        return null;
    }

    public int EmvReadEcBalance() {
        return -1;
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

    public int EmvPreProc(String amount) {
        return -1;
    }

    public int EmvInputAmt(String amount, String other) {
        return -1;
    }

    public int EmvGetAppListNum() {
        return 0;
    }

    public int EmvCreateAppList(int readLog) {
        return -1;
    }

    public int EmvSelectApp(int index, int mode) {
        return -1;
    }

    public int EmvSelectAppForLog(int index, int a, int b) {
        return -1;
    }

    public PosEmvAppList[] EmvGetReadyAppList() {
        return new PosEmvAppList[0];
    }

    public String EmvGetAppName(int index) {
        return null;
    }

    public int EmvGetProcOpt() {
        return -1;
    }

    public int EmvReadRecordData() {
        return -1;
    }

    public int EmvCheckException() {
        return 0;
    }

    public int EmvCardAuth() {
        return -1;
    }

    public int EmvProcRestric() {
        return -1;
    }

    public int EmvGetCvmList(byte[] out) {
        return -1;
    }

    public int EmvCheckPinCnt() {
        return -1;
    }

    public int EmvDoHolderVerify() {
        return -1;
    }

    public int EmvRiskManagement() {
        return -1;
    }

    public int EmvTransProc() {
        return -1;
    }

    public int EmvOnlineTrans(int result, byte[] rspCode, byte[] authCode, int authCodeLen, byte[] arpc,
                              int arpcLen, byte[] script, int scriptLen) {
        return -1;
    }

    public String EmvReadCardLog(int index) {
        return null;
    }

    public int PiccSelectAppNoGPO(int index) {
        return -1;
    }

    public long QPbocGetAvailableOffSpdAmt() {
        return 0;
    }

    public int QPbocTerminalProcess() {
        return -1;
    }

    public int QPbocTrans() {
        return -1;
    }

    public int QPbocDoCvm() {
        return -1;
    }

    public int QPbocReadRecordData() {
        return -1;
    }

    public int QPbocFdda() {
        return -1;
    }

    public int QPbocIfOffToOnline() {
        return -1;
    }

    public int QPbocReadPanByReadRecord() {
        return -1;
    }
}
