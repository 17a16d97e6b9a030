/*
 * Starts a card search on a payment terminal and turns the first card it finds into a result sent
 * through ResultDispatcher. startSearch releases any earlier device and builds the reader setup
 * from the card reader settings. It then hands the shared static eventListener to a CardSearcher
 * when ServiceManager reports a card reader found, or to PosEmvCoreManager.EmvDevDetect otherwise.
 * When flag eight is on and no such reader is found, it polls on a background thread through
 * searchCardWithTimeout instead. The listener and the polling thread both classify the card as IC,
 * contactless, magnetic stripe or M1, record the type in PosSettings, unregister the listener and
 * notify the result. Contactless cards continue into dealWithPiccEvent, IC cards into a PbocFlow
 * handler message, and getInstance must run first because it sets the static comConfig that every
 * path reads.
 */
package app.emv;

import android.content.Intent;

import com.tormerix.services.CardSearcher;
import com.tormerix.services.ServiceManager;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import app.emv2.CardDataUtil;
import app.emv2.HexUtils;
import app.emv2.PosSettings;
import app.emv2.VersionCheck;
import app.log.Logger;
import app.terminal.CardTypeIntent;
import app.terminal.CommonConstants;
import app.terminal.IntentWrapper;
import app.terminal.MagCardIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static and shared by the listener, the polling thread and every caller.
 * searchParams, detectResult and deviceMode belong to the one instance that getInstance returns.
 */
public class EmvCardDetector {
    /**
     * Only IC detections use it: they send empty message 1 to its handler after notifying the
     * result.
     */
    private static PbocFlow messageHub = PbocFlow.getInstance();

    /**
     * Assigned only in the first getInstance call. The listener, startSearch, the polling thread
     * and dealWithPiccEvent all dereference it, so they need that call to have happened.
     */
    private static PosSettings comConfig;
    /**
     * Fetched lazily in startSearch and in the polling thread, and set back to null by
     * releaseEmvDevice. Any code that runs after a release must fetch the default manager again
     * before using it.
     */
    private static PosEmvCoreManager emvCore;
    /**
     * Runs both contactless transaction flows in dealWithPiccEvent; getInstance passes it the
     * settings on first use.
     */
    private static QpbocController flowChecker = QpbocController.getInstance();


    /**
     * Guards onCardDetected: only a call that finds this false does any work, and it sets the flag
     * first. Later calls only log.
     */
    public static boolean cardDetected = false;
    /**
     * Volatile because startSearch clears it on the caller's thread while the polling thread reads
     * it once per loop pass to stop early.
     */
    public static volatile boolean searchCancelled = false;
    private static app.emv.EmvCardDetector instance;

    /**
     * Created by startSearch only when ServiceManager reports a card reader found. The listener's
     * magnetic branch and releaseEmvDevice use it only under that same check.
     */
    private static CardSearcher newCardReader = null;

    /**
     * Extra detection options for EmvDevDetectExt, filled in by searchCardWithTimeout and sent as
     * a JSON string.
     */
    JSONObject searchParams = new JSONObject();

    /**
     * Last return of EmvDevDetectExt, written and read only by the polling thread's loop.
     */
    int detectResult = 0;
    /**
     * Bit mask built by startSearch and reused unchanged by the polling thread for every detect
     * call.
     */
    int deviceMode = 0;


    /**
     * A single listener serves both search routes and is created once when the class loads. Each
     * card branch and each error branch unregisters it, and startSearch registers it again for the
     * next search.
     */
    private static PosEmvCoreManager.EventListener eventListener;


    static {
        eventListener = new PosEmvCoreManager.EventListener() {
            @Override
            public void onCardDetected(PosEmvCoreManager manager, int kind) {
                Logger.logError(super.getClass(), "onCardDetected = " + kind);
                if (!cardDetected) {
                    cardDetected = true;
                    // kind picks the branch: 1 stores cardType icc, 2 picc, 4 mag and 8 m1. Any
                    // other kind has already set cardDetected and sends nothing.
                    if (kind == 1) {
                        //verify
                        DataVerify.getInstance().verifyIcc();
                        // Across the branches, pinpadMode and cardType pair up as 259 with icc,
                        // 258 with mag, 260 with picc and 261 with m1. The same number goes to
                        // notifyResult as the second argument.
                        comConfig.pinpadMode = 259;
                        PosSettings.getInstance().verifier.cardType = "icc";
                        comConfig.cardReader.setReaderType(CommonConstants.FLAG_TWO);
                        Logger.logError(super.getClass(), "icc");
                        // The listener is unregistered before the result goes out, so no further
                        // core event reaches it while the result is handled.
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        // The IC result carries no intent. notifyType(2) and message 1 to the
                        // PbocFlow handler start the next stage, and the return skips the final
                        // log.
                        ResultDispatcher.getInstance().notifyResult(1, 259, null);
                        ResultDispatcher.getInstance().notifyType(2);

                        messageHub.getHandler().sendEmptyMessage(1);
                        return;
                    } else if (kind != 2) {
                        if (kind != 4) {
                            if (kind == 8) {
                                PosCardInfo info = new PosCardInfo();
                                try {
                                    // Fills info for the detected card. An exception is only
                                    // printed, so info keeps whatever the PosCardInfo constructor
                                    // set, and that is what gets logged and sent as the serial
                                    // number.
                                    ServiceManager.getInstence().getCard().getCardInfo(2, info);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int mCardType = info.mCardType;
                                Logger.logInfo(super.getClass(), "posCardInfo.mCardType = " + mCardType);

                                comConfig.pinpadMode = 261;
                                PosSettings.getInstance().verifier.cardType = "m1";
                                Logger.logInfo(super.getClass(), "已检测到 M1 ");
                                CardTypeIntent cardTypeIntent = new CardTypeIntent(new Intent());
                                cardTypeIntent.setCardType(261);
                                cardTypeIntent.setSerialNo(info.mSerialNum);


                                PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                                // Unlike the contactless branch, M1 does not go on to
                                // dealWithPiccEvent. The serial number travels to the receiver in
                                // the intent.
                                ResultDispatcher.getInstance().notifyResult(1, 261, cardTypeIntent.getIntent());
                            }
                        } else {
                            Logger.logError(super.getClass(), "检测到磁条卡");
                            // Only this branch calls verifyMag; the polling thread's magnetic
                            // branch does not.
                            DataVerify.getInstance().verifyMag();

                            comConfig.pinpadMode = 258;
                            PosSettings.getInstance().verifier.cardType = "mag";
                            // Flags start false and turn true only for tracks that returned bytes,
                            // so the intent reports exactly which of tracks 1 to 3 were read.
                            boolean[] trackflag = new boolean[3];
                            Intent intent = new Intent();
                            MagCardIntent magCardIntent = new MagCardIntent(intent);
                            String[] trackData = new String[3];
                            for (int i = 0; i < trackflag.length; i++) {
                                trackflag[i] = false;
                            }
                            //处理一磁道数据
                            Logger.logError(super.getClass(), "处理一磁道数据");
                            byte[] msg1 = null;
                            //读取一磁道数据
                            if (ServiceManager.getInstence().getCardReaderFound()) {
                                msg1 = newCardReader.getTraceData(1);
                            } else {
                                msg1 = emvCore.EmvReadMagData(1);
                            }
                            if (msg1 != null) {
                                // Track bytes become text through the platform default charset,
                                // both for trackData and for the hex setters below.
                                trackData[0] = new String(msg1);
                                trackflag[0] = true;
                                Logger.logError(super.getClass(), "一磁道数据长度为：" + msg1.length);
                            }

                            //处理二磁道数据
                            Logger.logError(super.getClass(), "处理二磁道数据");
                            byte[] msg2 = null;
                            //读取二磁道数据
                            if (ServiceManager.getInstence().getCardReaderFound()) {
                                msg2 = newCardReader.getTraceData(2);
                            } else {
                                msg2 = emvCore.EmvReadMagData(2);
                            }
                            // Track 2 is required. Without it, every flag is cleared, the device
                            // is released and the result goes out with flags only: no tracks, PAN
                            // or card number.
                            if (msg2 == null) {
                                emvCore.EmvDevRelease();
                                for (int i = 0; i < 3; i++) {
                                    trackflag[i] = false;
                                }
                                magCardIntent.withTrackFlags(trackflag);
                                PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                                ResultDispatcher.getInstance().notifyResult(1, 258, magCardIntent.getIntent());

                            } else {
                                trackData[1] = new String(msg2);

                                int readTrack2DataLen = msg2.length;
                                Logger.logError(super.getClass(), "获取的二磁道数据长度为:" + readTrack2DataLen);
                                magCardIntent.setTrack2Hex(new String(msg2));
                                // Service code and expiry are cut from the raw track 2 bytes by
                                // CardDataUtil. Track 1 feeds only trackData and its flag.
                                magCardIntent.setServiceCode(CardDataUtil.extractCardField(msg2));
                                magCardIntent.setExpiredDate(CardDataUtil.extractExpiry(msg2));

                                trackflag[1] = true;

                                // Track 3 is optional: its absence only leaves flag 3 false and
                                // trackData[2] null.
                                byte[] msg3 = null;
                                //读取三磁道数据
                                if (ServiceManager.getInstence().getCardReaderFound()) {
                                    msg3 = newCardReader.getTraceData(3);
                                } else {
                                    msg3 = emvCore.EmvReadMagData(3);
                                }
                                if (msg3 != null) {

                                    magCardIntent.setTrack3Hex(new String(msg3));
                                    trackflag[2] = true;
                                    trackData[2] = new String(msg3);
                                } else {
                                    trackflag[2] = false;
                                }
                                magCardIntent.withTrackFlags(trackflag);
                                // The PAN is readPrefix over the whole of track 2. The same value
                                // feeds the masked PAN, the card number in settings and, through
                                // getPan, verifier.cardNo.
                                magCardIntent.setPan(CardDataUtil.readPrefix(msg2, msg2.length));
                                String maskedcardno = CardDataUtil.maskPan(CardDataUtil.readPrefix(msg2, msg2.length), true);
                                Logger.logInfo(super.getClass(), "磁条卡maskcardno = " + maskedcardno);
                                magCardIntent.setMaskedPan(CardDataUtil.maskPan(CardDataUtil.readPrefix(msg2, msg2.length), true));
                                comConfig.cardReader.setCardNumber(CardDataUtil.readPrefix(msg2, msg2.length));
                                magCardIntent.withTrackFlags(trackflag);
                                magCardIntent.withTracks(trackData);

                                PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                                // The verifier fields are set after the listener is removed and
                                // before setTag reads them.
                                PosSettings.getInstance().verifier.cardNo = magCardIntent.getPan();

                                // Runs after cardNo and cardType are assigned, so any verifier
                                // fields the delimited string draws on already hold this card's
                                // values.
                                ServiceManager.getInstence().setTag(PosSettings.getInstance().verifier.toDelimitedString());

                                // Only this listener branch beeps. The polling thread's magnetic
                                // branch notifies without a beep.
                                PosAccessoryManager.getDefault().setBeep(true, 3000, 100);


                                ResultDispatcher.getInstance().notifyResult(1, 258, magCardIntent.getIntent());

                            }
                        }

                    } else {
                        // After reporting 260, the contactless branch runs the transaction flow
                        // right away inside the callback. An exception there becomes a failure
                        // with state PBOC and code 65297, sent through the three-argument
                        // notifyResult.
                        DataVerify.getInstance().verifyPicc();
                        comConfig.pinpadMode = 260;
                        PosSettings.getInstance().verifier.cardType = "picc";
                        comConfig.cardReader.setReaderType(CommonConstants.FLAG_FOUR);
                        Logger.logInfo(super.getClass(), "已检测到 PICC ");
                        CardTypeIntent cardTypeIntent = new CardTypeIntent(new Intent());
                        cardTypeIntent.setCardType(260);

                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                        ResultDispatcher.getInstance().notifyResult(1, 260, cardTypeIntent.getIntent());
                        try {
                            dealWithPiccEvent();

                        } catch (Exception e) {
                            Logger.logInfo(super.getClass(), "dealWithPiccEvent检测到异常 ");
                            Intent intent = new Intent();
                            intent.putExtra("state", "PBOC");
                            intent.putExtra("code", 65297);
                            ResultDispatcher.getInstance().notifyResult(0, intent, null);
                        }
                    }
                }

                // Reached for every kind except 1, which returns early, and also when cardDetected
                // was already set.
                Logger.logInfo(super.getClass(), "unregisterListener");
            }

            @Override
            public void onError(PosEmvCoreManager manager, int error, int sub) {
                Logger.logError(super.getClass(), "onError = " + error);
                Intent intent = new Intent();
                // Every error unregisters the listener, resets pinpadMode to 257 and sends a PBOC
                // failure through notifyWithData. Error 1 gives code -8, and any other value gives
                // code 170, so case 2 and default act the same.
                switch (error) {
                    case 1: {
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        comConfig.pinpadMode = 257;
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", -8);
                        Logger.logError(super.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        ResultDispatcher.getInstance().notifyWithData(0, intent);
                        break;
                    }
                    case 2: {
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        comConfig.pinpadMode = 257;
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", 170);
                        Logger.logError(super.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        ResultDispatcher.getInstance().notifyWithData(0, intent);
                        break;
                    }
                    default: {
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        comConfig.pinpadMode = 257;
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", 170);
                        Logger.logError(super.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        ResultDispatcher.getInstance().notifyWithData(0, intent);
                    }
                }

                Logger.logInfo(super.getClass(), "unregisterListener");
            }

            @Override
            public void onInfo(PosEmvCoreManager manager, int what, int extra) {
                // Info events are only logged and change no state.
                Logger.logInfo(super.getClass(), "onInfo");
            }
        };
    }


    /**
     * Lazy creation. On the first call it sets comConfig before building the instance and hands
     * the settings to flowChecker. Later calls only log and return the same object.
     */
    public static EmvCardDetector getInstance() {
        if (instance == null) {
            Logger.logInfo(EmvCardDetector.class, "实例化comService");
            comConfig = PosSettings.getInstance();
            instance = new app.emv.EmvCardDetector();
            flowChecker.setAppState(comConfig);
            Logger.logInfo(EmvCardDetector.class, "获取comService");
        }
        Logger.logInfo(EmvCardDetector.class, "初始化comService完成");
        return instance;
    }

    //开始寻卡
    public int startSearch() {
        // Returns 0 when detection started or the polling thread took over, otherwise the
        // detector's nonzero code. The card itself is reported later through ResultDispatcher.
        Logger.logInfo(EmvCardDetector.class, "SendMagCardInitCmd>>>");
        // Releasing first stops any earlier search and sets emvCore to null, which is why the next
        // lines fetch the default manager again.
        releaseEmvDevice();//退电
        if (emvCore == null) {
            emvCore = PosEmvCoreManager.getDefault();
        }
        emvCore.EmvEnvInit();
        int ret;
        Logger.logInfo(EmvCardDetector.class, "registerListener");
        // The listener is registered before either detector starts. If the start fails, it is
        // unregistered again below.
        PosEmvCoreManager.getDefault().registerListener(eventListener);
        Logger.logInfo(EmvCardDetector.class, "进入设备检测----寻卡");
        if (ServiceManager.getInstence().getCardReaderFound()) {
            Logger.logInfo(EmvCardDetector.class, "进入设备检测----走新的单卡流程");
            // A fresh CardSearcher is made for each search. The enable setters below configure it
            // instead of deviceMode, which then goes unused on that route.
            newCardReader = new CardSearcher();
        }
        // detection mode bits: 1 = IC card, 2 = RF card, 4 = magnetic card
        deviceMode = 0;
        //检测是否有磁卡设备，获取磁卡配置
        if (comConfig.cardReader.getSettings().isUseDeviceFlagFour()) {
            Logger.logInfo(EmvCardDetector.class, "isMagCardUsed");
            if (ServiceManager.getInstence().getCardReaderFound()) {
                newCardReader.setMagEnabled(true);
            } else {
                // Without the card reader, each enabled device ORs its bit into deviceMode. For
                // example, flags four and one on give 4 | 1 = 5.
                deviceMode |= 4;
            }
        }
        //检测是否有插卡设备，获取插卡配置
        if (comConfig.cardReader.getSettings().isUseDeviceFlagOne()) {
            Logger.logInfo(EmvCardDetector.class, "isICCardUsed");
            if (ServiceManager.getInstence().getCardReaderFound()) {
                newCardReader.setIcEnabled(true);
            } else {
                deviceMode |= 1;
            }
        }
        //检测是否有射频卡设备，获取射频卡配置
        if (comConfig.cardReader.getSettings().isUseDeviceFlagTwo()) {
            Logger.logInfo(EmvCardDetector.class, "isRFCardUsed");
            if (ServiceManager.getInstence().getCardReaderFound()) {
                newCardReader.setPiccEnabled(true);
            } else {
                deviceMode |= 2;
            }

        }
        // If no device is enabled, deviceMode falls back to all three bits. If the offline count
        // check below then clears bit 2, 7 becomes 5.
        if (deviceMode == 0) {
            deviceMode = 7;
        }
        // For any offline count other than 258, 259, 260, 278, 280, 281 and 282, contactless
        // detection is switched off on whichever route is active.
        if (PosSettings.getInstance().cardReader.getOfflineCount() != 258
                && PosSettings.getInstance().cardReader.getOfflineCount() != 259
                && PosSettings.getInstance().cardReader.getOfflineCount() != 260
                && PosSettings.getInstance().cardReader.getOfflineCount() != 278
                && PosSettings.getInstance().cardReader.getOfflineCount() != 280
                && PosSettings.getInstance().cardReader.getOfflineCount() != 281
                && PosSettings.getInstance().cardReader.getOfflineCount() != 282) {
            if (ServiceManager.getInstence().getCardReaderFound()) {
                newCardReader.setPiccEnabled(false);
            } else {
                deviceMode &= ~2;
            }

        }
        emvCore.EmvEnvInit();

        // Only when the terminal attribute is not marked initialised are its first two bytes
        // overwritten with fixed values and written back. The array read must hold at least two
        // bytes.
        if (!comConfig.cardReader.isTermAttrInit()) {
            byte[] mPiccStartupInfo = emvCore.QPbocGetTerminalTransAttr();
            mPiccStartupInfo[0] = 54;
            mPiccStartupInfo[1] = -128;
            emvCore.QPbocSetTerminalTransAttr(mPiccStartupInfo);
        }


        // Diagnostic logging only; neither string is used afterwards.
        String szVer = emvCore.EmvGetTermInfo().toString();
        Logger.logInfo(EmvCardDetector.class, "EmvGetTermInfo = " + szVer);
        szVer = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(), emvCore.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(EmvCardDetector.class, "QPbocGetTerminalTransAttr = " + szVer);


        // retryCount is scaled by 1000 for EmvDevDetect and the polling timeout, while
        // CardSearcher gets it unscaled through setTimeoutSec. For example, retryCount 30 gives
        // 30000 here and 30 to the reader.
        int detectTimes = PosSettings.getInstance().retryCount * 1000;

        if (ServiceManager.getInstence().getCardReaderFound()) {
            newCardReader.setTimeoutSec(PosSettings.getInstance().retryCount);
        }
        // Cleared before either route starts, so a cancel left over from an earlier search does
        // not stop this one at once.
        searchCancelled = false;
        DataVerify.getInstance().verifySearch();

        //check card动作
        if (comConfig.cardReader.getSettings().isUseDeviceFlagEight()) {
            if (!ServiceManager.getInstence().getCardReaderFound()) {
                searchCardWithTimeout(detectTimes);
                return 0;
            }
            newCardReader.setM1Enabled(true);
        }
        if (ServiceManager.getInstence().getCardReaderFound()) {
            Logger.logInfo(EmvCardDetector.class, "走新寻卡接口");
            // A nonzero start result means no detection is pending. The listener is removed and
            // the code goes back to the caller.
            ret = newCardReader.startSearch(eventListener);
            if (ret != 0) {
                PosEmvCoreManager.getDefault().unregisterListener(eventListener);
            }
        } else {
            Logger.logInfo(EmvCardDetector.class, "走老寻卡接口 DevMode = " + deviceMode);
            ret = emvCore.EmvDevDetect(deviceMode, detectTimes);
            if (ret != 0) {
                PosEmvCoreManager.getDefault().unregisterListener(eventListener);
            }
        }

        Logger.logInfo(EmvCardDetector.class, "EmvDevDetect>>>() >>>> ret :" + ret);

        return ret;
    }
    /**
     * Releases the EMV device and drops emvCore. It also stops CardSearcher when the card reader
     * is found and one exists. With nothing started, only the reader check runs.
     */
    public void releaseEmvDevice() {
        if (emvCore != null) {
            emvCore.EmvDevRelease();
            emvCore = null;
        }
        if (ServiceManager.getInstence().getCardReaderFound()) {
            if (newCardReader != null) {
                newCardReader.stopSearch();
            }
        }

    }

    /**
     * Returns to the caller at once and polls EmvDevDetectExt on a new thread. The loop ends when
     * a card is classified, the timeout passes or searchCancelled is set, and results arrive only
     * through ResultDispatcher.
     */
    public void searchCardWithTimeout(int detectTimes) {
        try {
            Logger.logInfo(super.getClass(), "寻M1卡");
            // Sets picccard-mode to a,b,m. put replaces the key, so repeated calls keep a single
            // entry.
            searchParams.put("picccard-mode", "a,b,m");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The start time is taken before the thread starts, so the time spent in each detect call
        // counts toward the limit.
        final long startTime = System.currentTimeMillis();
        final int timeout = detectTimes;
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    Logger.logInfo(super.getClass(), "searchCard brgin :");
                    // Each pass checks the timeout before the cancel flag. A timeout sends a PBOC
                    // failure with code -8 and pinpadMode 257, while a cancel exits with no result
                    // at all.
                    if (VersionCheck.isExpired(startTime, timeout)) {
                        Logger.logInfo(super.getClass(), "searchCard brgin timeout:");
                        PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                        comConfig.pinpadMode = 257;
                        Intent intent = new Intent();
                        intent.putExtra("state", "PBOC");
                        intent.putExtra("code", -8);
                        Logger.logError(super.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        ResultDispatcher.getInstance().notifyWithData(0, intent);
                        break;
                    }
                    if (searchCancelled) {
                        Logger.logInfo(super.getClass(), "退出寻卡");
                        break;
                    }
                    Logger.logInfo(super.getClass(), "EmvDevDetectExt() >>>> begin :");
                    // Uses the deviceMode mask from startSearch and the a,b,m options. Results 2,
                    // 1 and 4 are handled below, and any other value loops.
                    detectResult = emvCore.EmvDevDetectExt(deviceMode, 0, searchParams.toString());
                    Logger.logInfo(super.getClass(), "EmvDevDetectExt() >>>> ret :" + detectResult);
                    switch (detectResult) {
                        // Result 2 under these options is settled in two retries. The device is
                        // released and detected again with empty options, and 2 there means a
                        // contactless card. Otherwise it is released again and detected with the
                        // a,b,m options, and 2 then means an M1 card.
                        case 2: {
                            Logger.logInfo(super.getClass(), "寻到M卡，准备下电寻A卡 :");
                            // releaseEmvDevice nulls emvCore, so the manager is fetched and
                            // initialised again before each retry.
                            releaseEmvDevice();

                            if (emvCore == null) {
                                emvCore = PosEmvCoreManager.getDefault();
                            }
                            emvCore.EmvEnvInit();
                            detectResult = emvCore.EmvDevDetectExt(deviceMode, 0, "");
                            Logger.logInfo(super.getClass(), "EmvDevDetect() >>>> ret :" + detectResult);
                            if (detectResult == 2) {
                                Logger.logInfo(super.getClass(), "寻A卡成功 :");
                                comConfig.pinpadMode = 260;
                                PosSettings.getInstance().verifier.cardType = "picc";
                                comConfig.cardReader.setReaderType(CommonConstants.FLAG_FOUR);
                                Logger.logInfo(super.getClass(), "已检测到 PICC ");
                                CardTypeIntent cardTypeIntent = new CardTypeIntent(new Intent());
                                cardTypeIntent.setCardType(260);

                                PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                                ResultDispatcher.getInstance().notifyResult(1, 260, cardTypeIntent.getIntent());
                                try {
                                    // Same contactless handling as the listener's kind 2 branch,
                                    // minus verifyPicc. It runs on this polling thread.
                                    dealWithPiccEvent();

                                } catch (Exception e) {
                                    Logger.logInfo(super.getClass(), "dealWithPiccEvent检测到异常 ");
                                    Intent intent = new Intent();
                                    intent.putExtra("state", "PBOC");
                                    intent.putExtra("code", 65297);
                                    ResultDispatcher.getInstance().notifyResult(0, intent, null);
                                }

                                // Returning ends run, so the polling thread stops once a result
                                // has been sent.
                                return;
                            }
                            Logger.logInfo(super.getClass(), "寻A卡失败 ，再寻M卡:");
                            releaseEmvDevice();

                            if (emvCore == null) {
                                emvCore = PosEmvCoreManager.getDefault();
                            }
                            emvCore.EmvEnvInit();
                            Logger.logInfo(super.getClass(), "EmvDevDetectExt() >>>> begin :");
                            detectResult = emvCore.EmvDevDetectExt(deviceMode, 0, searchParams.toString());
                            Logger.logInfo(super.getClass(), "EmvDevDetectExt() >>>> ret :" + detectResult);

                            if (detectResult == 2) {
                                Logger.logInfo(super.getClass(), "寻M卡成功:");
                                PosCardInfo info = new PosCardInfo();
                                try {
                                    ServiceManager.getInstence().getCard().getCardInfo(2, info);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                int mCardType = info.mCardType;
                                Logger.logInfo(super.getClass(), "posCardInfo.mCardType = " + mCardType);

                                comConfig.pinpadMode = 261;
                                PosSettings.getInstance().verifier.cardType = "m1";
                                Logger.logInfo(super.getClass(), "已检测到 M1 ");
                                CardTypeIntent cardTypeIntent = new CardTypeIntent(new Intent());
                                cardTypeIntent.setCardType(261);
                                cardTypeIntent.setSerialNo(info.mSerialNum);

                                PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                                ResultDispatcher.getInstance().notifyResult(1, 261, cardTypeIntent.getIntent());
                                return;
                            }
                            Logger.logInfo(super.getClass(), "寻M卡失败，重新寻卡:");
                            try {
                                // Neither retry matched: the thread waits 100 ms, and the break
                                // leaves only the switch. The loop then rechecks timeout and
                                // cancellation.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // Same IC handling as the listener's kind 1 branch, but without verifyIcc.
                        case 1: {
                            comConfig.pinpadMode = 259;
                            PosSettings.getInstance().verifier.cardType = "icc";
                            comConfig.cardReader.setReaderType(CommonConstants.FLAG_TWO);
                            Logger.logError(super.getClass(), "icc");
                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);
                            ResultDispatcher.getInstance().notifyResult(1, 259, null);
                            ResultDispatcher.getInstance().notifyType(2);

                            messageHub.getHandler().sendEmptyMessage(1);
                            return;
                        }
                        // Reads every track from emvCore only and skips verifyMag and the beep.
                        // Otherwise it follows the listener's magnetic branch.
                        case 4: {
                            Logger.logError(super.getClass(), "检测到磁条卡");

                            comConfig.pinpadMode = 258;
                            PosSettings.getInstance().verifier.cardType = "mag";
                            boolean[] trackflag = new boolean[3];
                            Intent intent = new Intent();
                            MagCardIntent magCardIntent = new MagCardIntent(intent);
                            String[] trackData = new String[3];
                            for (int i = 0; i < trackflag.length; i++) {
                                trackflag[i] = false;
                            }
                            //处理一磁道数据
                            Logger.logError(super.getClass(), "处理一磁道数据");
                            byte[] msg1 = emvCore.EmvReadMagData(1);
                            if (msg1 != null) {
                                trackData[0] = new String(msg1);
                                trackflag[0] = true;
                                Logger.logError(super.getClass(), "一磁道数据长度为：" + msg1.length);
                            }

                            //处理二磁道数据
                            Logger.logError(super.getClass(), "处理二磁道数据");
                            byte[] msg2 = emvCore.EmvReadMagData(2);
                            // A missing track 2 ends the thread with a flags-only result, so msg2
                            // is always non-null from here on.
                            if (msg2 == null) {
                                emvCore.EmvDevRelease();
                                for (int i = 0; i < 3; i++) {
                                    trackflag[i] = false;
                                }
                                magCardIntent.withTrackFlags(trackflag);

                                PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                                ResultDispatcher.getInstance().notifyResult(1, 258, magCardIntent.getIntent());
                                return;
                            } else {
                                trackData[1] = new String(msg2);
                                int readTrack2DataLen = msg2.length;
                                Logger.logError(super.getClass(), "获取的二磁道数据长度为:" + readTrack2DataLen);
                                magCardIntent.setTrack2Hex(new String(msg2));
                                magCardIntent.setServiceCode(CardDataUtil.extractCardField(msg2));
                                magCardIntent.setExpiredDate(CardDataUtil.extractExpiry(msg2));

                                trackflag[1] = true;
                            }
                            byte[] msg3 = emvCore.EmvReadMagData(3);
                            if (msg3 != null) {

                                magCardIntent.setTrack3Hex(new String(msg3));
                                trackflag[2] = true;
                                trackData[2] = new String(msg3);
                            } else {
                                trackflag[2] = false;
                            }
                            magCardIntent.withTrackFlags(trackflag);
                            // The PAN comes from readPrefix over all of track 2 and also sets the
                            // masked PAN, the stored card number and verifier.cardNo.
                            magCardIntent.setPan(CardDataUtil.readPrefix(msg2, msg2.length));
                            String maskedcardno = CardDataUtil.maskPan(CardDataUtil.readPrefix(msg2, msg2.length), true);
                            Logger.logInfo(super.getClass(), "磁条卡maskcardno = " + maskedcardno);
                            magCardIntent.setMaskedPan(CardDataUtil.maskPan(CardDataUtil.readPrefix(msg2, msg2.length), true));
                            comConfig.cardReader.setCardNumber(CardDataUtil.readPrefix(msg2, msg2.length));
                            magCardIntent.withTrackFlags(trackflag);
                            magCardIntent.withTracks(trackData);

                            PosEmvCoreManager.getDefault().unregisterListener(eventListener);

                            PosSettings.getInstance().verifier.cardNo = magCardIntent.getPan();

                            ServiceManager.getInstence().setTag(PosSettings.getInstance().verifier.toDelimitedString());

                            ResultDispatcher.getInstance().notifyResult(1, 258, magCardIntent.getIntent());
                            return;
                        }
                        // Any other result loops again at once with no pause, until timeout or
                        // cancel.
                        default: {
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Chooses the contactless flow by the offline count. Values 259, 260, 282 and 272 run the
     * simple flow and report its outcome here; any other value runs the full QPBOC flow with the
     * stored balance.
     */
    public static void dealWithPiccEvent() {
        Logger.logInfo(EmvCardDetector.class, "dealWithPiccEvent");
        if (comConfig.cardReader.getOfflineCount() == 259
                || comConfig.cardReader.getOfflineCount() == 260
                || comConfig.cardReader.getOfflineCount() == 282
                || comConfig.cardReader.getOfflineCount() == 272

                ) {
            Logger.logInfo(EmvCardDetector.class, "走简易流程");
            // doSimpleFlow's return decides the notification sent below.
            int ret = flowChecker.doSimpleFlow();
            // A return of 0 sends result 5 with the card data the simple flow read. Anything else
            // is sent as state activate_rf_card, code 143, with the flow's return value in err_code.
            if (ret == 0) {
                //notifycation
                IntentWrapper cardDataIntent = QpbocController.billData;
                ResultDispatcher.getInstance().notifyWithData(5, cardDataIntent
                        .getIntent());
            } else {
                Intent intent = new Intent();
                intent.putExtra("state", "activate_rf_card");
                intent.putExtra("code", 143);
                intent.putExtra("err_code", ret);
                ResultDispatcher.getInstance().notifyWithData(0, intent);
            }
        } else {
            Logger.logInfo(EmvCardDetector.class, "不走简易流程");
            //拿出tag
            if (comConfig.cardReader.getBalance() == null) {
                comConfig.cardReader.setBalance("0");
            }
            flowChecker.preProcess(comConfig.cardReader.getBalance());
            // preProcess runs before doQpbocFlow, and no result is sent from this method on this
            // path.
            flowChecker.doQpbocFlow();
        }
    }


}
