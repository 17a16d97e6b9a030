/*
 * Exposes a POS card reader's card manager and RF accessory manager to a WebView as
 * @JavascriptInterface methods for detecting cards, switching slots and exchanging commands with
 * CPU, contactless, M1, ID, ISO 15693, PSAM and memory cards. The constructor reads the reader's
 * default RF register values into defaultRfRegA and defaultRfRegB and turns on a PICC detect
 * option. Each asynchronous open method other than openIDCardAndDetect registers the shared
 * cardListener, stores its ResultCallback in the callback field and calls detectCard with the
 * caller's timeout. The listener then restores the RF registers, unregisters itself and reports to
 * that stored callback. Each synchronous variant other than openIDCardAndDetect calls detectCard
 * with timeout 0, restores the registers at once and returns the status code. The 4442 memory-card
 * methods build small TLV commands with ByteUtils2.writeTlv and send them through
 * MemoryCardTransmitCmd.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosTlv;

import java.util.List;

import app.callback2.ArrayCallback;
import app.callback2.BytesCallback;
import app.callback2.ResultCallback;
import app.emv2.ByteUtils2;
import app.emv2.HexUtils;
import app.emv2.VersionCheck;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.ByteArrayHolder;

public class CardService extends ParamChecker {
    /**
     * SDK card manager taken from PosCardManager.getDefault() in the constructor; every detection,
     * slot switch and card exchange in this class goes through this one instance.
     */
    private PosCardManager cardManager;
    private PosAccessoryManager accessoryManager;
    /**
     * Stored by each asynchronous open method before detectCard is called, and read by
     * cardListener and searchNotStarted. Only the latest value is kept, so a second asynchronous
     * open started before the first one finishes sends both outcomes to the newer callback.
     */
    private ResultCallback callback = null;
    /**
     * Label of the card kind most recently opened or selected, such as "cpu", "M1" or
     * "psam238400". In this class it is only written to the transmit logs and never steers which
     * SDK call is made.
     */
    private String cardType = "";
    /**
     * Holds the last result of isCardInster and is returned by it; nothing else in this class
     * reads it.
     */
    private boolean cardPresent = false;
    /**
     * Value written back to register 0x27 of group 0x3D whenever a detection ends. It stays 0xf8
     * unless the constructor finds a value reported by the device; defaultRfRegB does the same for
     * group 0x3E.
     */
    private int defaultRfRegA = 0xf8;
    private int defaultRfRegB = 0xf8;

    /**
     * The device defaults must be read here, before any detection calls setRFRegister, so that
     * later detections restore the reader's own values and not some earlier override.
     */
    public CardService(Context context) {
        this.context = context;
        cardManager = PosCardManager.getDefault();
        accessoryManager = PosAccessoryManager.getDefault();
        PosByteArray rsp = new PosByteArray();
        try {
            // A return of 0 with a non-null buffer is the only case that gets parsed; any other
            // result leaves both defaults at 0xf8.
            int ret = accessoryManager.getRFRegister(null, rsp);
            Logger.logError(this.getClass(), "ret = " + ret);

            Logger.logError(this.getClass(), "genRsp = " + HexUtils.toHexSpaced(rsp.buffer, rsp.len));
            // Nested TLV: tag 0x3D holds type A registers, 0x3E type B; register 0x27 is the default value
            if (ret == 0 && rsp.buffer != null) {
                // The outer loop walks the top-level TLV objects. The data of each one is parsed
                // again as a second TLV list, and tags 0x3D and 0x3E are looked for only at that
                // inner level.
                PosTlv genRspTlv = new PosTlv(rsp.buffer);
                while (genRspTlv.isValidObject()) {
                    PosTlv gandRspTlv = new PosTlv(genRspTlv.getData());
                    while (gandRspTlv.isValidObject()) {
                        int tag = gandRspTlv.getTag();
                        if (tag == 0x3D || tag == 0x3E) {
                            byte[] bytes = gandRspTlv.getData();
                            if (tag == 0x3D) {
                                // The payload is read as register/value byte pairs. For example,
                                // data 26 80 27 F8 is checked at j=0 (register 0x26, skipped) and
                                // j=2 (register 0x27), which sets defaultRfRegA to 0xF8. If 0x27
                                // appears more than once, the last pair wins.
                                for (int j = 0; j < bytes.length; j += 2) {
                                    if ((bytes[j] & 0xff) == 0x27) {
                                        defaultRfRegA = (bytes[j + 1] & 0xff);
                                        Logger.logError(this.getClass(), "DefaultRfRegisterA " + defaultRfRegA);
                                    }
                                }
                            } else if (tag == 0x3E) {
                                // Same pair scan for group 0x3E, feeding defaultRfRegB. An
                                // odd-length payload whose last byte is 0x27 indexes past the
                                // array end, and the catch below then keeps whatever values were
                                // already set.
                                for (int j = 0; j < bytes.length; j += 2) {
                                    if ((bytes[j] & 0xff) == 0x27) {
                                        defaultRfRegB = (bytes[j + 1] & 0xff);
                                        Logger.logError(this.getClass(), "DefaultRfRegisterB " + defaultRfRegB);
                                    }
                                }
                            }
                        }


                        gandRspTlv.nextObject();
                    }


                    genRspTlv.nextObject();
                }
            }
        } catch (Exception ex) {
            Logger.logError(this.getClass(), "RF寄存器获取异常，使用默认值");
        }
        // The parameters are fetched, changed and written back, so every other reader setting
        // keeps its current value and only the detect-optimization flag changes.
        PosCardManager.Parameters Params = cardManager.getParameters();
        Params.PiccCardSetDetectOptimization(true);
        cardManager.setParameters(Params);
    }

    /**
     * Shared by all the asynchronous open methods. onCardDetected and onError each restore the
     * default RF registers first, then unregister the listener so a detection delivers at most one
     * result, and only then call the stored callback. onInfo only logs and leaves the listener
     * registered.
     */
    private PosCardManager.EventListener cardListener = new PosCardManager.EventListener() {

        @Override
        public void onCardDetected(PosCardManager manager, int protocol) {
            setRFRegister(defaultRfRegA, defaultRfRegB);
            Logger.logInfo(getClass(), "onCardDetected =  " + protocol);
            cardManager.unregisterListener(cardListener);
            Logger.logInfo(getClass(), "返回寻卡结果");
            callback.onSuccess(protocol);
        }

        @Override
        public void onError(PosCardManager manager, int clazz, int error) {
            setRFRegister(defaultRfRegA, defaultRfRegB);
            Logger.logInfo(getClass(), "onError =  " + clazz + " " + error);
            cardManager.unregisterListener(cardListener);
            // An error class of 1 is reported as a timeout, and any other class as a general
            // search error. In both cases the class itself is passed as the error code, so a
            // caller can tell timeout (1) from other failures by the number as well as by the
            // text.
            if (clazz == 1)
                callback.onError(clazz,
                        LanguageHelper.getInstance().chooseText("寻卡超时", "Find card timeout"));
            else {
                callback.onError(clazz,
                        LanguageHelper.getInstance().chooseText("寻卡出错", "Find card error"));
            }
        }

        @Override
        public void onInfo(PosCardManager manager, int clazz, int info) {
            Logger.logInfo(getClass(), "onInfo =  " + clazz + " " + info);
        }
    };


    @JavascriptInterface
    private PosByteArray setApduTime() {
        Logger.logInfo(this.getClass(), "setApduTime:");
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        byte[] cmd = new byte[5];
        cmd[0] = 0x67;
        cmd[1] = 0x03;
        cmd[2] = 0x1f;
        cmd[3] = (byte) 0xfe;
        Logger.logInfo(this.getClass(), ">>>>  cmd " + HexUtils.toHexSpaced(cmd, 5));
        iRet = cardManager.SidCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "SidCardTransmitCmd = " + iRet);
        return iRet == 0 ? apduRsp : null;
    }

    @JavascriptInterface
    public int DetectIdCard() {
        Logger.logInfo(this.getClass(), "DetectIdCard");
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        // The second argument to parseHex matches the character count of the hex string (10
        // characters for 5 bytes), a pattern every parseHex call in this class follows.
        byte[] cmd = HexUtils.parseHex("6403050000", 10);
        iRet = cardManager.PiccCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "第二条指令值" + iRet);
        Logger.logInfo(this.getClass(),
                "第二条指令返回 " + HexUtils.toHexString(apduRsp.buffer, 0, apduRsp.len));
        if (iRet == 0) {
            byte[] cmd2 = HexUtils.parseHex("64091D0000000000080108", 22);
            iRet = cardManager.PiccCardTransmitCmd(cmd2, apduRsp);
            Logger.logInfo(this.getClass(), "第三条指令值" + iRet);
            Logger.logInfo(this.getClass(),
                    "第三条指令返回 " + HexUtils.toHexString(apduRsp.buffer, 0, apduRsp.len));
            if (iRet == 0) {
                return 2;
            } else
                return -1;
        } else
            return -1;
    }

    @JavascriptInterface
    public void DetectISO15963CardAndTransmit(int mode, byte[] cmd, final ArrayCallback callback) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        iRet = cardManager.ViccCardTransmitCmd(mode, cmd, apduRsp);
        Logger.logInfo(this.getClass(), "DetectISO15963CardAndTransmit = " + iRet);
        if (iRet == 0) {
            callback.onData(apduRsp);
        } else
            callback.onError();

    }

    @JavascriptInterface
    public int M1CardKeyAuth(int authType, int block, byte[] key, byte[] uid) {
        // Thin pass-through that returns the card manager's status code unchanged; the same holds
        // for the write, read and value-operation block methods below.
        return cardManager.M1CardKeyAuth(authType, block, key, uid);
    }

    @JavascriptInterface
    public int M1CardWriteBlock(int block, byte[] data) {
        return cardManager.M1CardWriteBlock(block, data);
    }

    @JavascriptInterface
    public int M1CardReadBlock(int block, PosByteArray data) {
        // data is an output buffer that the card manager fills; the caller reads it after checking
        // the returned status.
        return cardManager.M1CardReadBlock(block, data);
    }

    @JavascriptInterface
    public int M1CardOperateBlock(int block, int optype, int value1, int value2) {
        return cardManager.M1CardOperateBlock(block, optype, value1, value2);
    }

    /**
     * Sends a GET DATA style command (CLA 0x80, INS 0xCA) with P1 and P2 taken from the high and
     * low bytes of objectID. For example, objectID 0x9F36 gives 80 CA 9F 36. The command goes
     * through the synchronous transmitApduToCard, and the method returns only the value bytes or
     * null.
     */
    public byte[] getEmvData(int objectID) {
        byte[] cmdbuf = new byte[4];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) (objectID >> 8);
        cmdbuf[3] = (byte) objectID;
        Logger.logError(this.getClass(), "[EmvGetData]:cmdbuf " + HexUtils.toHexSpaced(cmdbuf, 4));
        ByteArrayHolder rspApdu = transmitApduToCard(cmdbuf);
        if (rspApdu != null) {
            Logger.logError(this.getClass(),
                    "[EmvGetData]:apduResult " + HexUtils.toHexSpaced(rspApdu.getData().buffer, rspApdu.getData().len));
            byte[] rspBuf = rspApdu.getData().buffer;
            int rspLen = rspApdu.getData().len;
            // The reply is read as two tag bytes, one length byte and the value. A null buffer,
            // fewer than 3 bytes, or a len larger than the backing array all give null before any
            // indexing. The two tag bytes are skipped without comparing them to objectID.
            if (rspBuf == null || rspLen < 3 || rspLen > rspBuf.length) {
                return null;
            }
            int dataLen = rspBuf[2] & 0xff;
            // A declared length larger than the bytes after the header gives null rather than a
            // partial copy. For example, reply 9F 36 02 00 1A gives dataLen 2 and the result {00,
            // 1A}, while a 4-byte reply with length byte 2 fails because 2 > 1.
            if (dataLen > rspLen - 3) {
                return null;
            }
            byte[] dataout = new byte[dataLen];
            System.arraycopy(rspBuf, 3, dataout, 0, dataLen);
            return dataout;
        }
        return null;
    }

    /**
     * For an asynchronous open whose card search did not start: the listener is removed again and
     * the pending callback gets the detectCard error.
     */
    private void searchNotStarted(int iRet) {
        cardManager.unregisterListener(cardListener);
        callback.onError(iRet, LanguageHelper.getInstance().chooseText("寻卡出错", "Find card error"));
    }

    @JavascriptInterface
    public void openIccAndDetectNotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openIccAndDetectNotCloseOtherCard");
        int iRet = -1;
        // The listener is registered and the callback stored before detectCard runs, so a result
        // delivered straight away still finds both in place.
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        // If detection did not start, the listener is removed again and the callback gets the
        // error.
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openIccAndDetectNotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openIccAndDetectNotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openCPUAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openCPUAndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 0);
        // The open status is only logged and is then overwritten. Only the detectCard status
        // decides whether searchNotStarted runs, so an open failure shows up only if detection
        // then fails as well.
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putString("picccard-mode", "a,b,m");
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openCPUAndDetect() {
        Logger.logInfo(this.getClass(), "openCPUAndDetect2");
        int iRet = -1;
        removeCard();
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 0);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putString("picccard-mode", "a,b,m");
        iRet = cardManager.detectCard(opt, 0);
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openAllAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openCPUAndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        iRet = cardManager.open(7, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putString("picccard-mode", "a,b,m");
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openPiccAndDetectNotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPiccAndDetectNotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openPiccAndDetectNotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openPiccAndDetectNotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openIDCardAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openIDCardAndDetect");
        int iRet = -1;
        removeCard();
        Bundle opt = new Bundle();
        Bundle args = new Bundle();
        args.putInt("picccard-mode", 1);
        iRet = cardManager.open(2, opt);
        if (iRet != 0) {
            // Open failure is reported as -1 with the SDK status appended to the message text, so
            // the numeric code alone does not separate it from the later search failures, which
            // also use -1.
            callback.onError(-1, "读卡模块打开失败！" + iRet);
        } else {
            // These writes change register 0x27 of group 0x3E, the same register the defaults
            // restore. This path never calls setRFRegister, so the 0x00 value stays until a later
            // detection or an explicit setRFRegister call.
            accessoryManager.setRFRegister(0x3e, 0x26, 0x80);
            accessoryManager.setRFRegister(0x3e, 0x27, 0x00);

            accessoryManager.setRFRegister(0x3f, 0x00, 0x100);
            PosByteArray apduRsp = new PosByteArray();
            byte[] cmd = HexUtils.parseHex(
                    "610400019E10620400019E106301026601096704000002006801356901206A0101", 66);
            Logger.logInfo(this.getClass(), "第一条指令为  " + HexUtils.toHexSpaced(cmd, cmd.length));
            iRet = cardManager.PiccCardTransmitCmd(cmd, apduRsp);
            Logger.logInfo(this.getClass(), "第一条指令值" + iRet);
            Logger.logInfo(this.getClass(), "第一条指令返回长度 " + apduRsp.len);
            Logger.logInfo(this.getClass(),
                    "第一条指令返回 " + HexUtils.toHexString(apduRsp.buffer, 0, apduRsp.len));
            if (iRet == 0) {
                long now = System.currentTimeMillis();
                // Poll for the ID card until it answers or the timeout expires
                do {
                    byte[] cmd2 = HexUtils.parseHex("6403050000", 10);
                    iRet = cardManager.PiccCardTransmitCmd(cmd2, apduRsp);
                    Logger.logInfo(this.getClass(), "第二条指令值" + iRet);
                    Logger.logInfo(this.getClass(),
                            "第二条指令返回 " + HexUtils.toHexString(apduRsp.buffer, 0, apduRsp.len));
                    // Once the second command answers with 0, the method sends the third command
                    // and returns whatever its result, so a failing third command is reported once
                    // and not retried.
                    if (iRet == 0) {
                        byte[] cmd3 = HexUtils.parseHex("64091D0000000000080108", 22);
                        iRet = cardManager.PiccCardTransmitCmd(cmd3, apduRsp);
                        Logger.logInfo(this.getClass(), "第三条指令值" + iRet);
                        Logger.logInfo(this.getClass(),
                                "第三条指令返回 " + HexUtils.toHexString(apduRsp.buffer, 0, apduRsp.len));
                        if (iRet == 0) {
                            callback.onSuccess(2);
                        } else
                            callback.onError(-1, "身份证寻卡失败！" + iRet);
                        return;
                    }
                } while (!VersionCheck.isExpired(now, TimeOut));
                Logger.logInfo(this.getClass(), "searchCard brgin" + " timeout:");
                callback.onError(-4, "身份证寻卡超时！");
            } else
                callback.onError(-1, "身份证寻卡失败！" + iRet);
        }
    }

    @JavascriptInterface
    public int openIDCardAndDetect() {
        Logger.logInfo(this.getClass(), "openIDCardAndDetect");
        int iRet = -1;
        removeCard();
        Bundle opt = new Bundle();
        Bundle args = new Bundle();
        args.putInt("picccard-mode", 1);
        if (cardManager.open(2, opt) != 0) {
            return -1;
        }
        accessoryManager.setRFRegister(0x3e, 0x26, 0x80);
        accessoryManager.setRFRegister(0x3e, 0x27, 0x00);
        accessoryManager.setRFRegister(0x3f, 0x00, 0x100);
        PosByteArray apduRsp = new PosByteArray();
        byte[] cmd = HexUtils.parseHex(
                "610400019E10620400019E106301026601096704000002006801356901206A0101", 66);
        Logger.logInfo(this.getClass(), "第一条指令为  " + HexUtils.toHexSpaced(cmd, cmd.length));
        iRet = cardManager.PiccCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "第一条指令值" + iRet);
        Logger.logInfo(this.getClass(), "第一条指令返回长度 " + apduRsp.len);
        Logger.logInfo(this.getClass(),
                "第一条指令返回 " + HexUtils.toHexString(apduRsp.buffer, 0, apduRsp.len));
        return iRet;
    }


    @JavascriptInterface
    public void openM1AndDetectNotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openM1AndDetectNotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        cardManager.open(3, args);
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openM1AndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openM1AndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        iRet = cardManager.open(11, opt);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openM1_MagAndDetectNotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1mag";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openM1DesfireAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openM1AndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        iRet = cardManager.open(3, opt);
        accessoryManager.setRFRegister(0x3f, 0x00, 0x08);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        opt.putString("picccard-mode", "m");
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1";
        if (iRet != 0)
            searchNotStarted(iRet);

    }


    @JavascriptInterface
    public int openM1AndDetect() {
        Logger.logInfo(this.getClass(), "openM1AndDetect");
        int iRet = -1;
        removeCard();
        Bundle opt = new Bundle();
        iRet = cardManager.open(11, null);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openM1_MagAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openM1_MagAndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args_mag = new Bundle();
        args_mag.putInt("magcard-fetch-data-type", 1);
        iRet = cardManager.open(6, args_mag);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1mag";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openM1_MagAndDetect() {
        Logger.logInfo(this.getClass(), "openM1_MagAndDetect");
        int iRet = -1;
        removeCard();
        Bundle args_mag = new Bundle();
        args_mag.putInt("magcard-fetch-data-type", 1);
        iRet = cardManager.open(6, args_mag);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1mag";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public int openM1_MagAndDetectNotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openM1_MagAndDetectNotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 109);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1mag";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openMemoryAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openMemoryAndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        iRet = cardManager.open(8, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "Memory";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openPsam2AndDetectNotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsam2AndDetectNotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam2";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openPsam2AndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsam2AndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 2);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam2";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openPsam2AndDetect() {
        Logger.logInfo(this.getClass(), "openPsam2AndDetect");
        int iRet = -1;
        removeCard();
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 2);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam2";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openPsamAndDetectNotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsamAndDetectNotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam1";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public void openPsamAndDetect(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsamAndDetect");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 1);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam1";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public boolean selectPsam() {
        Logger.logInfo(this.getClass(), "selectPsam");
        Bundle args = new Bundle();
        int iRet = cardManager.switchCard(1, args);
        if (iRet == 0) {
            cardType = "psam1";
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean selectPsamBy38400() {
        Logger.logInfo(this.getClass(), "selectPsamBy38400");
        Bundle args = new Bundle();
        args.putInt("icccard-baudrate", 19);
        int iRet = cardManager.switchCard(1, args);
        if (iRet == 0) {
            cardType = "psam138400";
            return true;
        } else
            return false;
    }


    @JavascriptInterface
    public int openPsamAndDetectNotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openPsamAndDetectNotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam1";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public int openPsamAndDetect() {
        Logger.logInfo(this.getClass(), "openPsamAndDetect");
        int iRet = -1;
        removeCard();
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 1);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam1";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openPsamAndDetectBy38400NotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam138400";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openPsamAndDetectBy38400NotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openPsamAndDetectBy38400NotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam138400";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openPsamAndDetectBy38400(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsamAndDetectBy38400");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 1);
        args.putInt("icccard-baudrate", 19);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam138400";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openPsamAndDetectBy38400() {
        Logger.logInfo(this.getClass(), "openPsamAndDetectBy38400");
        int iRet = -1;
        removeCard();
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 1);
        args.putInt("icccard-baudrate", 19);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam138400";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public boolean selectPsam2() {
        Logger.logInfo(this.getClass(), "selectPsam2");
        Bundle args = new Bundle();
        int iRet = cardManager.switchCard(2, args);
        if (iRet == 0) {
            cardType = "psam2";
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean selectPsam2By38400() {
        Logger.logInfo(this.getClass(), "selectPsam2By38400");
        Bundle args = new Bundle();
        args.putInt("icccard-baudrate", 19);
        int iRet = cardManager.switchCard(2, args);
        if (iRet == 0) {
            cardType = "psam238400";
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public int openPsam2AndDetectNotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openPsam2AndDetectNotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam2";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openPsam2AndDetectBy38400NotCloseOtherCard(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        int iRet = -1;
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam238400";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openPsam2AndDetectBy38400NotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openPsam2AndDetectBy38400NotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam238400";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public void openPsam2AndDetectBy38400(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openPsam2AndDetectBy38400");
        int iRet = -1;
        removeCard();
        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 2);
        args.putInt("icccard-baudrate", 19);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, TimeOut);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam238400";
        if (iRet != 0)
            searchNotStarted(iRet);

    }

    @JavascriptInterface
    public int openPsam2AndDetectBy38400() {
        Logger.logInfo(this.getClass(), "openPsam2AndDetectBy38400");
        int iRet = -1;
        removeCard();
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 2);
        args.putInt("icccard-baudrate", 19);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "psam238400";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public boolean selectCpu() {
        Logger.logInfo(this.getClass(), "selectCpu");
        Bundle args = new Bundle();
        int iRet = cardManager.switchCard(0, args);
        if (iRet == 0) {
            cardType = "cpu";
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean selectPicc() {
        Logger.logInfo(this.getClass(), "selectPicc");
        Bundle args = new Bundle();
        int iRet = cardManager.switchCard(3, args);
        if (iRet == 0) {
            cardType = "cpupicc";
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean selectMag() {
        Logger.logInfo(this.getClass(), "selectMag");
        Bundle args = new Bundle();
        int iRet = cardManager.switchCard(4, args);
        if (iRet == 0) {
            cardType = "mag";
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean isCardInster() {
        Logger.logInfo(this.getClass(), "isCardInster");
        int iRet = -1;
        removeCard();
        Bundle args = new Bundle();
        args.putInt("icccard-slot", 0);
        iRet = cardManager.open(3, args);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        Bundle opt = new Bundle();
        opt.putInt("icccard-reset-after-detect", 0);
        opt.putInt("picccard-mode", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "cpu";
        if (iRet < 1)
            cardPresent = false;
        else
            cardPresent = true;

        return cardPresent;
    }

    @JavascriptInterface
    public PosCardManager.Parameters getParams() {
        return cardManager.getParameters();
    }

    @JavascriptInterface
    public void openVicc(int TimeOut, ResultCallback callback) {
        Logger.logInfo(this.getClass(), "openVicc");
        removeCard();
        int iRet = -1;

        cardManager.registerListener(cardListener);
        this.callback = callback;
        Bundle args = new Bundle();
        iRet = cardManager.open(2, args);
        Logger.logInfo(this.getClass(), "open VICC " + iRet);
        cardType = "Iso15693";
        iRet = cardManager.detectCard(args, TimeOut);
        if (iRet != 0)
            searchNotStarted(iRet);
    }

    @JavascriptInterface
    public int removeCard() {
        cardManager.unregisterListener(cardListener);
        return cardManager.close();
    }

    @JavascriptInterface
    public int resetCard() {
        return cardManager.resetCard();
    }

    @JavascriptInterface
    public void transmitApduToCard(byte[] cmd, final BytesCallback callback) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        PosByteArray swRsp = new PosByteArray();
        Logger.logInfo(this.getClass(), ">>>>  apdu with " + cardType);
        iRet = cardManager.transmitApduToCard(cmd, cmd.length, apduRsp, swRsp);
        Logger.logInfo(this.getClass(), "transmitApduToCard = " + iRet);
        if (iRet == 0) {
            callback.onData(apduRsp, swRsp.buffer);
        } else
            callback.onError();

    }

    @JavascriptInterface
    public ByteArrayHolder transmitApduToCard(byte[] cmd) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        PosByteArray swRsp = new PosByteArray();
        Logger.logInfo(this.getClass(), ">>>>  apdu with " + cardType);
        iRet = cardManager.transmitApduToCard(cmd, cmd.length, apduRsp, swRsp);
        Logger.logInfo(this.getClass(), "transmitApduToCard = " + iRet);
        if (iRet == 0) {
            return new ByteArrayHolder(apduRsp, swRsp);
        } else
            return null;
    }

    @JavascriptInterface
    public PosByteArray transmitApduToIdCard(byte[] cmd) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        Logger.logInfo(this.getClass(), ">>>>  apdu with " + cardType);
        iRet = cardManager.SidCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "transmitApduToIdCard = " + iRet);
        if (iRet == 0) {
            return apduRsp;
        } else
            return null;
    }

    @JavascriptInterface
    public void transmitApduToIdCard(byte[] cmd, final BytesCallback callback) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        Logger.logInfo(this.getClass(), ">>>>  apdu with " + cardType);
        iRet = cardManager.SidCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "transmitApduToIdCard = " + iRet);
        if (iRet == 0) {
            callback.onData(apduRsp, null);
        } else
            callback.onError();

    }

    @JavascriptInterface
    public PosByteArray transmitApduToMemoryCard(byte[] cmd) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        Logger.logInfo(this.getClass(), ">>>>  apdu with " + cardType);
        iRet = cardManager.MemoryCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "transmitApduToMemoryCard = " + iRet);
        if (iRet == 0) {
            return apduRsp;
        } else
            return null;
    }

    @JavascriptInterface
    public void transmitApduToMemoryCard(byte[] cmd, final BytesCallback callback) {
        int iRet = -1;
        PosByteArray apduRsp = new PosByteArray();
        Logger.logInfo(this.getClass(), ">>>>  apdu with " + cardType);
        iRet = cardManager.MemoryCardTransmitCmd(cmd, apduRsp);
        Logger.logInfo(this.getClass(), "transmitApduToMemoryCard = " + iRet);
        if (iRet == 0) {
            callback.onData(apduRsp, null);
        } else
            callback.onError();

    }

    @JavascriptInterface
    public int openM1AndDetectNotCloseOtherCard() {
        Logger.logInfo(this.getClass(), "openM1AndDetectNotCloseOtherCard");
        int iRet = -1;
        Bundle opt = new Bundle();
        opt.putInt("picccard-mode", 109);
        opt.putInt("icccard-reset-after-detect", 0);
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;

    }

    @JavascriptInterface
    public int openM1DesfireAndDetect() {
        Logger.logInfo(this.getClass(), "openM1AndDetect");
        int iRet = -1;
        removeCard();
        Bundle opt = new Bundle();
        iRet = cardManager.open(3, null);
        accessoryManager.setRFRegister(0x3f, 0x00, 0x08);
        Logger.logInfo(this.getClass(), "open卡片监听 " + iRet);
        opt.putString("picccard-mode", "m");
        iRet = cardManager.detectCard(opt, 0);
        Logger.logInfo(this.getClass(), "detectCard卡片监听 " + iRet);
        cardType = "M1";
        setRFRegister(defaultRfRegA, defaultRfRegB);
        return iRet;
    }

    @JavascriptInterface
    public int pacMemory4442() {
        Logger.logInfo(this.getClass(), "pacMemory4442:");
        int iRet = -1;
        PosByteArray rspApdu = new PosByteArray();
        byte[] cmdbuf = new byte[1024];
        int offset = 0;
        offset = ByteUtils2.writeTlv((short) 0x0010, new byte[] {(byte) (0x07)}, 0, cmdbuf, 0, 1);
        offset = ByteUtils2.writeTlv((short) 0x0011, new byte[] {(byte) (0x06)}, 0, cmdbuf, offset,
                1);
        Logger.logInfo(this.getClass(), ">>>>  cmd " + HexUtils.toHexSpaced(cmdbuf, offset));

        byte[] dataout = new byte[offset];
        System.arraycopy(cmdbuf, 0, dataout, 0, offset);
        iRet = cardManager.MemoryCardTransmitCmd(dataout, rspApdu);
        Logger.logInfo(this.getClass(), "MemoryCardTransmitCmd = " + iRet);
        if (iRet == 0) {

            // The first response byte is widened to int with its sign, so 0x05 returns 5 and 0x80
            // returns -128.
            return rspApdu.buffer[0];
        } else
            return -1;
    }

    @JavascriptInterface
    public byte[] readMemory4442(int readoffset, int readlen, int memtype) {
        Logger.logInfo(this.getClass(), "readMemory4442" + "  readoffset:" + readoffset + " len:"
                + readlen + " area:" + memtype);
        if (readlen >= 256) {
            Logger.logInfo(this.getClass(), "readMemory4442出错，读取数据长度不能超过256字节");
            return null;
        }
        int iRet = -1;
        PosByteArray rspApdu = new PosByteArray();
        byte[] cmdbuf = new byte[1024];
        int offset = 0;
        offset = ByteUtils2.writeTlv((short) 0x0010, new byte[] {(byte) (0x07)}, 0, cmdbuf, 0, 1);
        offset = ByteUtils2.writeTlv((short) 0x0011, new byte[] {(byte) (0x02)}, 0, cmdbuf, offset,
                1);
        offset = ByteUtils2.writeTlv((short) 0x0012, new byte[] {(byte) (memtype)}, 0, cmdbuf,
                offset, 1);
        // readoffset and memtype are cast to a byte without a range check, so an offset of 300 is
        // sent as 0x2C (300 - 256 = 44).
        offset = ByteUtils2.writeTlv((short) 0x0015, new byte[] {(byte) (readoffset)}, 0, cmdbuf,
                offset, 1);
        offset = ByteUtils2.writeTlv((short) 0x0016, new byte[] {(byte) (readlen)}, 0, cmdbuf,
                offset, 1);
        Logger.logInfo(this.getClass(), ">>>>  cmd " + HexUtils.toHexSpaced(cmdbuf, offset));

        byte[] dataout = new byte[offset];
        System.arraycopy(cmdbuf, 0, dataout, 0, offset);
        iRet = cardManager.MemoryCardTransmitCmd(dataout, rspApdu);
        Logger.logInfo(this.getClass(), "MemoryCardTransmitCmd = " + iRet);
        if (iRet == 0) {
            // Returns the whole response buffer, not trimmed to rspApdu.len, so callers needing
            // the exact data length must know it from readlen.
            return rspApdu.buffer;
        } else
            return null;
    }

    @JavascriptInterface
    public boolean VerifyMemory4442(byte[] pwdata) throws Exception {
        Logger.logInfo(this.getClass(), "VerifyMemory4442 : len " + pwdata.length);
        int iRet = -1;
        PosByteArray rspApdu = new PosByteArray();
        byte[] cmdbuf = new byte[1024];
        int offset = 0;
        offset = ByteUtils2.writeTlv((short) 0x0010, new byte[] {(byte) (0x07)}, 0, cmdbuf, 0, 1);
        offset = ByteUtils2.writeTlv((short) 0x0011, new byte[] {(byte) (0x04)}, 0, cmdbuf, offset,
                1);
        byte[] inner = new byte[pwdata.length];
        System.arraycopy(pwdata, 0, inner, 0, pwdata.length);
        offset = ByteUtils2.writeTlv((short) 0x0017, inner, 0, cmdbuf, offset, inner.length);
        Logger.logInfo(this.getClass(), ">>>>  cmd len " + offset);

        byte[] dataout = new byte[offset];
        System.arraycopy(cmdbuf, 0, dataout, 0, offset);
        iRet = cardManager.MemoryCardTransmitCmd(dataout, rspApdu);
        Logger.logInfo(this.getClass(), "MemoryCardTransmitCmd = " + iRet);
        if (iRet == 0) {
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean writeMemory4442(int writeoffset, byte[] writedata, int memtype) {

        Logger.logInfo(
                this.getClass(), "writeMemory4442" + "  writeoffset:" + writeoffset + " area:"
                        + memtype + " writedata:" + HexUtils.toHexSpaced(writedata, writedata.length));
        if (writedata.length >= 256) {
            Logger.logInfo(this.getClass(), "readMemory4442出错，写数据长度不能超过256字节");
            return false;
        }
        int iRet = -1;
        PosByteArray rspApdu = new PosByteArray();
        byte[] cmdbuf = new byte[1024];
        int offset = 0;
        offset = ByteUtils2.writeTlv((short) 0x0010, new byte[] {(byte) (0x07)}, 0, cmdbuf, 0, 1);
        offset = ByteUtils2.writeTlv((short) 0x0011, new byte[] {(byte) (0x03)}, 0, cmdbuf, offset,
                1);
        offset = ByteUtils2.writeTlv((short) 0x0012, new byte[] {(byte) (memtype)}, 0, cmdbuf,
                offset, 1);
        offset = ByteUtils2.writeTlv((short) 0x0015, new byte[] {(byte) (writeoffset)}, 0, cmdbuf,
                offset, 1);
        byte[] inner = new byte[writedata.length];
        System.arraycopy(writedata, 0, inner, 0, writedata.length);
        offset = ByteUtils2.writeTlv((short) 0x0017, inner, 0, cmdbuf, offset, inner.length);
        Logger.logInfo(this.getClass(), ">>>>  cmd " + HexUtils.toHexSpaced(cmdbuf, offset));

        byte[] dataout = new byte[offset];
        System.arraycopy(cmdbuf, 0, dataout, 0, offset);
        iRet = cardManager.MemoryCardTransmitCmd(dataout, rspApdu);
        Logger.logInfo(this.getClass(), "MemoryCardTransmitCmd = " + iRet);
        if (iRet == 0) {
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public boolean updateMemory4442(byte[] updata) {
        Logger.logInfo(this.getClass(),
                "updateMemory4442 :" + HexUtils.toHexSpaced(updata, updata.length));
        int iRet = -1;
        PosByteArray rspApdu = new PosByteArray();
        byte[] cmdbuf = new byte[1024];
        int offset = 0;
        offset = ByteUtils2.writeTlv((short) 0x0010, new byte[] {(byte) (0x07)}, 0, cmdbuf, 0, 1);
        offset = ByteUtils2.writeTlv((short) 0x0011, new byte[] {(byte) (0x05)}, 0, cmdbuf, offset,
                1);
        byte[] inner = new byte[updata.length];
        System.arraycopy(updata, 0, inner, 0, updata.length);
        offset = ByteUtils2.writeTlv((short) 0x0017, inner, 0, cmdbuf, offset, inner.length);
        Logger.logInfo(this.getClass(), ">>>>  cmd " + HexUtils.toHexSpaced(cmdbuf, offset));

        byte[] dataout = new byte[offset];
        System.arraycopy(cmdbuf, 0, dataout, 0, offset);
        iRet = cardManager.MemoryCardTransmitCmd(dataout, rspApdu);
        Logger.logInfo(this.getClass(), "MemoryCardTransmitCmd = " + iRet);
        if (iRet == 0) {
            return true;
        } else
            return false;
    }

    @JavascriptInterface
    public int getCardInfo(int cardType, PosCardInfo info) {
        return cardManager.getCardInfo(cardType, info);
    }

    @JavascriptInterface
    public int getIdCardInfo(PosByteArray buf) {
        return cardManager.SidCardGetSidInfo(buf);
    }

    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> infoList) {
        return cardManager.getCardInfoList(infoList);
    }

    @JavascriptInterface
    public void setParams(PosCardManager.Parameters params) {
        cardManager.setParameters(params);
    }

    @JavascriptInterface
    public void setRFRegister(int regA, int regB) {
        accessoryManager.setRFRegister(0x3d, 0x27, regA);
        accessoryManager.setRFRegister(0x3e, 0x27, regB);
    }
}
