/*
 * Runs one chip card payment as a chain of numbered messages on a Handler bound to the main
 * looper. Each message case calls one or a few PosEmvCoreManager steps, records the return code
 * with setLastErrCode, and then either posts the next message or reports to ResultDispatcher and
 * waits for outside code to post one. The order is: 1 configures the terminal; 102 and 2 choose
 * the application; 100 routes by transaction type; 3 and 51 start processing and read card
 * records; 5, 6, 7 and 11 authenticate and verify the cardholder; 12 lets the kernel decide; 9000
 * applies the host reply; 9999 reports the outcome. The singleton's fields carry data between
 * messages, so they must arrive in that order. buildField55 and buildReverseField55 pack kernel
 * tags into TLV bytes for the host, and processOnlineResult with putIcResult repeats the host
 * reply handling outside the handler.
 */
package app.emv;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tormerix.services.ServiceManager;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import app.emv2.BcdCodec;
import app.emv2.ByteUtils2;
import app.emv2.CardDataUtil;
import app.emv2.FileStore;
import app.emv2.HexUtil2;
import app.emv2.HexUtils;
import app.emv2.PosSettings;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.AuthResultIntent;
import app.terminal.BalanceIntent;
import app.terminal.CardDataIntent;
import app.terminal.CommonConstants;
import app.terminal.OnlineDataIntent;
import app.terminal.RecordIntent;
import app.terminal.ScriptResultIntent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Every message case shares this object's fields. A new transaction therefore starts from what the
 * last one left, except where a step resets a field: configureTerminal resets logMode, message 5
 * resets cvmIndex, message 6 resets pinRetry and loadAppList clears appNames.
 */
public class PbocFlow {
   private static PbocFlow instance;
   /**
    * Assigned only in getInstance. Every handler case reads card state through app.cardReader, so
    * getInstance has to run before any message is handled.
    */
   private static PosSettings app;
   /**
    * A public progress marker. Message 7 sets it to 7, and message 12 sets it to 9000 when
    * EmvTransProc returns 6. Nothing in this class reads it.
    */
   public int state;
   /**
    * Holds up to 32 application names, filled by loadAppList. getAppNameList stops at the first
    * null slot, so the names have to be contiguous from index 0.
    */
   private String[] appNames = new String[32];
   /**
    * Index of the next entry of cvmList to try. Message 5 resets it to 0 right after EmvGetCvmList
    * fills cvmList, and each message 6 reads the entry at this index and then advances it by one.
    */
   private int cvmIndex = 0;
   private byte[] cvmList = new byte[32];
   /**
    * Reset to 0 by each message 6 and raised by the first message 7 after that. As a result the
    * first PIN prompt is empty and later prompts carry an error text.
    */
   private int pinRetry = 0;
   /**
    * Holds 0 when the host reply code is accepted and 3 otherwise. It is passed to EmvOnlineTrans,
    * and a value of 3 forces retry count -99 at the end of message 9000 and of
    * processOnlineResult.
    */
   private int onlineResult = 0;
   /**
    * The shared kernel handle. It is created and initialised once by getInstance, or by setEmvCore
    * when given a null argument.
    */
   public static PosEmvCoreManager emvCore;
   /**
    * The index passed to EmvSelectApp or EmvSelectAppForLog by message 2. setSelectedApp turns
    * negative values into 0.
    */
   private int selectedApp;
   /**
    * Reset to 0 by configureTerminal for type 281. Message 3000 only logs it.
    */
   private int logIndex = 0;
   /**
    * Read from the kernel once by configureTerminal and reused by later transactions. Message 3
    * rewrites bTermEcSpt on it before pushing it back to the kernel.
    */
   PosTermInfo termInfo = null;
   /**
    * Set to 1 only when getOfflineCount returns 281, which makes EmvCreateAppList and application
    * selection use their log variants. It returns to 0 at each configureTerminal.
    */
   private int logMode = 0;
   /**
    * The host reply stored through setIntent. Message 9000 and processOnlineResult read the
    * response code, ARPC and script from it, so it must be set before either of them runs.
    */
   private Intent intent = null;
   /**
    * Set to true after EmvCreateAppList succeeds and cleared when the selection in message 2
    * fails. While it is false, loadAppList shows the list instead of selecting the only
    * application again.
    */
   private boolean appListReady = false;
   /**
    * The handler runs on the main looper of the PosSettings context, so the message cases run one
    * at a time in the order they were posted. PosSettings needs that context when the instance is
    * constructed, because this field is built then.
    */
   private Handler handler = new Handler(PosSettings.getInstance().context.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         super.handleMessage(msg);
         int what = msg.what;
         Logger.logInfo(this.getClass(), "msg.what = " + what);

         // Any exception thrown inside a case lands in the catch at the end and is reported as
         // code 65297. Examples are a null tag array or a non-numeric amount.
         try {
            // Message 1 starts a transaction. In online mode the amount is blanked, and
            // configureTerminal then posts 102, 9998 or 9999.
            if (msg.what == 1) {
               Logger.logError(this.getClass(), "Begin Icc");
               Logger.logInfo(this.getClass(), " >>22mApp.mCurrTran.isCashCollection() : " + PbocFlow.app.cardReader.isOnline());
               if (PbocFlow.app.cardReader.isOnline()) {
                  Logger.logInfo(this.getClass(), "金额的为：" + CommonConstants.EMPTY_TEXT);
                  PbocFlow.app.cardReader.setBalance(CommonConstants.EMPTY_TEXT);
               }

               Logger.logInfo(this.getClass(), " >>22mApp.mCurrTran.setAmt: " + PbocFlow.app.cardReader.getBalance());
               PbocFlow.this.configureTerminal();
               // This runs after configureTerminal returns. The messages configureTerminal posted
               // are handled only after this case finishes.
               PbocFlow.app.cardReader.setDebugMode(true);
               return;
            }

            // Message 102 either selects the only application or reports the list of names; see
            // loadAppList.
            if (msg.what == 102) {
               PbocFlow.this.loadAppList();
               return;
            }

            // Message 2 selects the application the user chose through setSelectedApp. No code in
            // this class posts it; it reaches the handler through getHandler.
            if (msg.what == 2) {
               Logger.logInfo(this.getClass(), "选择的应用为 = " + PbocFlow.this.selectedApp);
               int ret;
               try {
                  // logMode decides between normal selection and the log variant that message 3000
                  // needs.
                  if (PbocFlow.this.logMode == 0) {
                     ret = PbocFlow.emvCore.EmvSelectApp(PbocFlow.this.selectedApp, 0);
                  } else {
                     ret = PbocFlow.emvCore.EmvSelectAppForLog(PbocFlow.this.selectedApp, 1, 0);
                  }
               } catch (Exception e) {
                  PbocFlow.app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("IC卡交互异常", "IC card interaction exception"));
                  PbocFlow.app.cardReader.setRetryCount(-5);
                  PbocFlow.this.handler.sendEmptyMessage(9999);
                  return;
               }

               // Every kernel return is also recorded through setLastErrCode. A failure of that
               // call is only printed, so it never stops the flow.
               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(ret);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // A failed selection goes back to 102. Clearing appListReady makes loadAppList
               // report the names instead of selecting index 0 again.
               if (ret != 0) {
                  PbocFlow.this.appListReady = false;
                  PbocFlow.this.handler.sendEmptyMessage(102);
                  return;
               }

               PbocFlow.this.handler.sendEmptyMessage(100);
               return;
            }

            // Routes by getOfflineCount: 281 reads the card logs (3000) and 280 reads the
            // electronic cash balance (2000). Otherwise a positive amount starts processing (3),
            // and a missing or zero amount is reported as notifyType 9. Example: the amount
            // "000000000100" parses to 100, so message 3 is posted. An amount of "abc" throws and
            // ends in error 65297.
            if (msg.what == 100) {
               Logger.logError(this.getClass(), "mApp.mCurrTran.isbNeedAmt(): " + PbocFlow.app.cardReader.isContactlessEnabled());
               if (PbocFlow.app.cardReader.getOfflineCount() == 281) {
                  PbocFlow.this.handler.sendEmptyMessage(3000);
               } else if (PbocFlow.app.cardReader.getOfflineCount() == 280) {
                  PbocFlow.this.handler.sendEmptyMessage(2000);
               } else if (PbocFlow.app.cardReader.getBalance() != null && Long.parseLong(PbocFlow.app.cardReader.getBalance()) > 0L) {
                  PbocFlow.this.handler.sendEmptyMessage(3);
               } else {
                  ResultDispatcher.getInstance().notifyType(9);
               }

               return;
            }

            if (msg.what == 3) {
               // Cleared first because termInfo is reused across transactions. It becomes 1 only
               // in offline mode or when the selected AID (tag 0x4F, decimal 79) starts with
               // A000000333010106.
               PbocFlow.this.termInfo.bTermEcSpt = 0;
               String aid;
               if (PbocFlow.app.cardReader.isOfflineMode()) {
                  Logger.logInfo(this.getClass(), "设置支持电子现金为1");
                  PbocFlow.this.termInfo.bTermEcSpt = 1;
                  aid = "";
               } else {
                  // A missing AID leaves aid empty, so none of the prefix checks below match.
                  byte[] tlv4F = PbocFlow.emvCore.EmvGetTlvData(79);
                  if (tlv4F != null) {
                     aid = HexUtils.toHexString(tlv4F, 0, tlv4F.length);
                     if (aid.startsWith("A000000333010106")) {
                        Logger.logError(this.getClass(), "Only Ec Business");
                        PbocFlow.this.termInfo.bTermEcSpt = 1;
                     }
                  } else {
                     aid = "";
                  }
               }

               Logger.logInfo(this.getClass(), "设置到EMV内核的termInfo2:" + PbocFlow.this.termInfo.toString());
               PbocFlow.emvCore.EmvSetTermInfo(PbocFlow.this.termInfo);
               Logger.logInfo(this.getClass(), "终端参数2:" + PbocFlow.emvCore.EmvGetTermInfo().toString());
               // An AID exactly equal to A000000333010106 is refused unless the type is 258, 279
               // or 278, or isPrintEnabled is true. A refused card ends at 9999 with retry count
               // -5.
               if ("A000000333010106".equals(aid)
                     && PbocFlow.app.cardReader.getOfflineCount() != 258
                     && PbocFlow.app.cardReader.getOfflineCount() != 279
                     && PbocFlow.app.cardReader.getOfflineCount() != 278
                     && !PbocFlow.app.cardReader.isPrintEnabled()) {
                  PbocFlow.app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("不支持该应用", "The application is not supported"));
                  PbocFlow.app.cardReader.setRetryCount(-5);
                  PbocFlow.this.handler.sendEmptyMessage(9999);
                  return;
               }

               // The AID prefix picks the batch number label. The five prefixes differ within
               // their first ten characters, so at most one label is set, and an unknown AID sets
               // none.
               if (aid.startsWith("A000000003")) {
                  PbocFlow.app.cardReader.setBatchNumber("VIS");
               }

               if (aid.startsWith("A000000004")) {
                  PbocFlow.app.cardReader.setBatchNumber("MCC");
               }

               if (aid.startsWith("A000000005")) {
                  PbocFlow.app.cardReader.setBatchNumber("MAE");
               }

               if (aid.startsWith("A000000065")) {
                  PbocFlow.app.cardReader.setBatchNumber("JCB");
               }

               if (aid.startsWith("A000000333")) {
                  PbocFlow.app.cardReader.setBatchNumber("CUP");
               }

               // The amount reaches the kernel after stripVersionZeros and is then set to null. A
               // second message 100 in the same transaction would therefore find no amount and
               // report notifyType 9.
               Logger.logInfo(this.getClass(), "设置到EMV内核的金额为:" + ByteUtils2.stripVersionZeros(PbocFlow.app.cardReader.getBalance()));
               PbocFlow.emvCore.EmvInputAmt(ByteUtils2.stripVersionZeros(PbocFlow.app.cardReader.getBalance()), "");
               PbocFlow.app.cardReader.setBalance(null);
               Logger.logInfo(this.getClass(), "终端参数3:" + PbocFlow.emvCore.EmvGetTermInfo().toString());
               // EmvGetProcOpt runs only after the terminal info and the amount are set, because
               // the kernel reads both here.
               int ret = PbocFlow.emvCore.EmvGetProcOpt();
               Logger.logInfo(this.getClass(), "EmvGetProcOpt() >>>>   ret : " + ret);

               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(ret);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Both branches do the same thing: take the text from getErrorMessage, store the
               // raw code as the retry count and go to 9999.
               if (ret != 0) {
                  if (ret == -5) {
                     PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                     PbocFlow.app.cardReader.setRetryCount(ret);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                  } else {
                     PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                     PbocFlow.app.cardReader.setRetryCount(ret);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                  }
               } else {
                  Logger.logInfo(this.getClass(), "终端参数4:" + PbocFlow.emvCore.EmvGetTermInfo().toString());
                  PbocFlow.this.handler.sendEmptyMessage(51);
               }

               return;
            }

            // Reads the card records, then copies the PAN, expiry date, sequence number and track
            // 2 into a CardDataIntent and hands it to ResultDispatcher as type 5. The flow
            // continues only when message 5 is posted from outside.
            if (msg.what == 51) {
               Logger.logError(this.getClass(), "goto PbocIccReadAppData ");
               int ret = PbocFlow.emvCore.EmvReadRecordData();
               Logger.logInfo(this.getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + ret);

               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(ret);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Only negative returns fail; zero and positive values continue. A Toast shows the
               // error text before the final step runs.
               if (ret < 0) {
                  Logger.logError(this.getClass(), "readRecordAppData error:" + ret);
                  PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setRetryCount(ret);
                  Toast.makeText(PosSettings.getInstance().context, PbocFlow.app.cardReader.getAuthCode(), 0).show();
                  PbocFlow.this.handler.sendEmptyMessage(9999);
                  return;
               }

               CardDataIntent cardDataIntent = new CardDataIntent(new Intent());
               // Tag 0x5A (90) is turned into hex and passed through trimTrailingF. The result
               // goes to setAmount, the intent and the verifier's cardNo.
               byte[] tlv5A = PbocFlow.emvCore.EmvGetTlvData(90);
               String pan = ByteUtils2.trimTrailingF(HexUtils.toHexString(tlv5A, 0, tlv5A.length));
               PbocFlow.app.cardReader.setAmount(pan);
               cardDataIntent.setPan(pan);
               PosSettings.getInstance().verifier.cardNo = pan;
               cardDataIntent.setMaskedPan(CardDataUtil.maskPan(pan, true));
               // Whether tag 0x9F74 (40820) is present decides the electronic cash handling. If
               // present, isVoidAllowed is set and type 258 becomes 279. If absent, the flag is
               // cleared and type 279 goes back to 258.
               if (PbocFlow.emvCore.EmvGetTlvData(40820) != null) {
                  Logger.logInfo(this.getClass(), "有电子现金发卡行授权码");
                  PbocFlow.app.cardReader.setVoidAllowed(true);
                  if (PbocFlow.app.cardReader.getOfflineCount() == 258) {
                     PbocFlow.app.cardReader.setOfflineCount(279);
                  }
               } else {
                  Logger.logInfo(this.getClass(), "没有电子现金发卡行授权码");
                  PbocFlow.app.cardReader.setVoidAllowed(false);
                  if (PbocFlow.app.cardReader.getOfflineCount() == 279) {
                     PbocFlow.app.cardReader.setOfflineCount(258);
                  }
               }

               // Electronic cash cards also get the exception file check: bExceptionFile is
               // enabled on the kernel's term info and EmvCheckException runs. Any non-zero result
               // ends the transaction.
               if (PbocFlow.app.cardReader.isVoidAllowed()) {
                  Logger.logInfo(this.getClass(), "电子现金检查异常文件");
                  PosTermInfo info = PbocFlow.emvCore.EmvGetTermInfo();
                  info.bExceptionFile = 1;
                  Logger.logInfo(this.getClass(), "设置到EMV内核的termInfo3:" + info.toString());
                  PbocFlow.emvCore.EmvSetTermInfo(info);
                  int rc = PbocFlow.emvCore.EmvCheckException();
                  Logger.logInfo(this.getClass(), "电子现金检查异常文件ret = " + rc);

                  try {
                     ServiceManager.getInstence().getPboc().setLastErrCode(rc);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if (rc != 0) {
                     Logger.logError(this.getClass(), "readRecordAppData error:" + rc);
                     PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(rc));
                     PbocFlow.app.cardReader.setRetryCount(rc);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                     return;
                  }
               }

               // The expiry tag 0x5F24 (24356) is stored whole as hex. The intent gets its first
               // two bytes swapped: for example, 25 12 31 becomes "1225". Fewer than two bytes
               // gives a null date.
               byte[] tlv5F24 = PbocFlow.emvCore.EmvGetTlvData(24356);
               Logger.logError(this.getClass(), " " + HexUtils.toHexString(tlv5F24, 0, tlv5F24.length));
               PbocFlow.app.cardReader.setExpiryDate(HexUtils.toHexString(tlv5F24, 0, tlv5F24.length));
               if (tlv5F24 != null) {
                  if (tlv5F24.length >= 2) {
                     cardDataIntent.setExpiredDate(HexUtils.toHexString(new byte[]{tlv5F24[1], tlv5F24[0]}, 0, 2));
                  } else {
                     cardDataIntent.setExpiredDate(null);
                  }
               } else {
                  cardDataIntent.setExpiredDate(null);
               }

               // The card sequence number, tag 0x5F34 (24372), is stored through setTipAmount and
               // on the intent. If the tag is absent, both are set to null.
               byte[] tlv5F34 = PbocFlow.emvCore.EmvGetTlvData(24372);
               if (tlv5F34 != null) {
                  Logger.logError(this.getClass(), "  " + HexUtils.toHexString(tlv5F34, 0, tlv5F34.length));
                  PbocFlow.app.cardReader.setTipAmount(HexUtils.toHexString(tlv5F34, 0, tlv5F34.length));
                  cardDataIntent.setCardSequenceNumber(HexUtils.toHexString(tlv5F34, 0, tlv5F34.length));
               } else {
                  PbocFlow.app.cardReader.setTipAmount(null);
                  cardDataIntent.setCardSequenceNumber(null);
               }

               // Tag 0x57 (87) is turned into hex. setPayload gets the ASCII bytes of the
               // untrimmed hex text, while the intent gets the text with its trailing F characters
               // removed.
               byte[] tlv57 = PbocFlow.emvCore.EmvGetTlvData(87);
               String track2 = HexUtils.toHexString(tlv57, 0, tlv57.length);
               PbocFlow.app.cardReader.setPayload(track2.getBytes());
               int index = track2.length();

               // drop the trailing F padding of track 2
               while (index > 0 && track2.charAt(index - 1) == 'F') {
                  --index;
               }

               track2 = track2.substring(0, index);
               Logger.logError(this.getClass(), "获取的二磁道数据为:" + track2 + " 磁道数据长度为:" + track2.length());
               cardDataIntent.setTrack2(track2);
               // The same trimmed track 2 is stored in both intent fields.
               cardDataIntent.setTrack2Ex(track2);
               ResultDispatcher.getInstance().notifyWithData(5, cardDataIntent.getIntent());
               return;
            }

            // Runs offline data authentication and then the processing restrictions. On success
            // the CVM list is loaded into cvmList, and message 6 starts walking it from index 0.
            if (msg.what == 5) {
               Logger.logError(this.getClass(), "goto PbocIccCardAuth ");
               int ret = PbocFlow.emvCore.EmvCardAuth();
               Logger.logInfo(this.getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + ret);

               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(ret);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               if (ret != 0) {
                  // -11 only adds a log line; every non-zero result is handled the same way below.
                  if (ret == -11) {
                     Logger.logError(this.getClass(), "交易拒绝:" + PbocFlow.this.getErrorMessage(ret));
                  }

                  PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setRetryCount(ret);
                  PbocFlow.this.handler.sendEmptyMessage(9999);
               } else {
                  ret = PbocFlow.emvCore.EmvProcRestric();

                  try {
                     ServiceManager.getInstence().getPboc().setLastErrCode(ret);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if (ret < 0) {
                     // Case -11 falls through to default. It only adds a log line before the
                     // common failure handling.
                     switch(ret) {
                     case -11:
                        Logger.logError(this.getClass(), "交易拒绝:" + PbocFlow.this.getErrorMessage(ret));
                     default:
                        PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                        PbocFlow.app.cardReader.setRetryCount(ret);
                        PbocFlow.this.handler.sendEmptyMessage(9999);
                     }
                  } else {
                     PbocFlow.this.cvmIndex = 0;
                     PbocFlow.emvCore.EmvGetCvmList(PbocFlow.this.cvmList);
                     PbocFlow.this.handler.sendEmptyMessage(6);
                  }
               }

               return;
            }

            // Handles one CVM entry per message. Each message 6 reads cvmList[cvmIndex] and
            // advances the index, so posting 6 again moves to the next entry. Type 288 skips
            // cardholder verification by posting 8, which does nothing.
            if (msg.what == 6) {
               Logger.logError(this.getClass(), "bigin to PbocHolderVerifyInitial");
               Logger.logError(this.getClass(), "NowType:" + PbocFlow.this.cvmIndex);
               Logger.logError(this.getClass(), "pCvmType[NowType]:" + PbocFlow.this.cvmList[PbocFlow.this.cvmIndex]);
               if (PbocFlow.app.cardReader.getOfflineCount() == 288) {
                  PbocFlow.this.handler.sendEmptyMessage(8);
               } else {
                  PbocFlow.this.pinRetry = 0;
                  byte cvmType = PbocFlow.this.cvmList[PbocFlow.this.cvmIndex++];
                  switch(cvmType) {
                  // An entry of 0 posts nothing, so the flow stops here without reporting a
                  // result.
                  case 0:
                     break;
                  // For types 287 and 290, and for 289 on slot 1, the verify result is set to 0
                  // and the flow goes straight to 11. Every other case asks the UI for PIN entry
                  // through notifyResult(6, false, 3).
                  case 1:
                     if (PbocFlow.app.cardReader.getOfflineCount() == 287) {
                        PbocFlow.emvCore.EmvSetPlainVerifyResult(0);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else if (PbocFlow.app.cardReader.getOfflineCount() == 290) {
                        PbocFlow.emvCore.EmvSetPlainVerifyResult(0);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else if (PbocFlow.app.cardReader.getOfflineCount() == 289 && PbocFlow.app.cardReader.getSlotIndex() == 1) {
                        PbocFlow.emvCore.EmvSetPlainVerifyResult(0);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else {
                        Logger.logError(this.getClass(), "need plainverify!");
                        ResultDispatcher.getInstance().notifyResult(6, false, 3);
                     }
                     break;
                  // Entries 2 and 30 share the online PIN path. They use the same bypass rule;
                  // otherwise the terminal beeps and calls notifyResult(6, true, 3).
                  case 2:
                  case 30:
                     if (PbocFlow.app.cardReader.getOfflineCount() == 287) {
                        PbocFlow.emvCore.EmvSetOnlinePinResult(0);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else if (PbocFlow.app.cardReader.getOfflineCount() == 290) {
                        PbocFlow.emvCore.EmvSetOnlinePinResult(0);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else if (PbocFlow.app.cardReader.getOfflineCount() == 289 && PbocFlow.app.cardReader.getSlotIndex() == 1) {
                        PbocFlow.emvCore.EmvSetOnlinePinResult(0);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else {
                        Logger.logError(this.getClass(), "need online pin verify!");
                        PosAccessoryManager.getDefault().setBeep(true, 3000, 100);
                        ResultDispatcher.getInstance().notifyResult(6, true, 3);
                     }
                     break;
                  // Entry 4 only logs. Like entry 0, it leaves the flow waiting without posting
                  // anything.
                  case 4:
                     Logger.logError(this.getClass(), "需要脱机密文PIN!");
                     break;
                  // Entry 31 goes straight to holder verification.
                  case 31:
                     PbocFlow.this.handler.sendEmptyMessage(11);
                     break;
                  // Entry 32 asks the operator to check a document: tag 0x9F62 (40802) gives its
                  // type and tag 0x9F61 (40801) its number. If either tag is missing, the result
                  // is set to -1 and the flow continues at 11.
                  case 32:
                     byte[] tlv9F62 = PbocFlow.emvCore.EmvGetTlvData(40802);
                     if (tlv9F62 == null) {
                        PbocFlow.emvCore.EmvSetCertVerifyResult(-1);
                        PbocFlow.this.handler.sendEmptyMessage(11);
                     } else {
                        // The type bytes are turned into hex text and then parsed as a decimal
                        // number. Example: {0x02} gives "02", type 2, the passport prompt. A byte
                        // such as 0x0A gives "0A", which makes parseInt throw and ends in error
                        // 65297.
                        int certType = Integer.parseInt(HexUtils.toHexString(tlv9F62, 0, tlv9F62.length));
                        byte[] tlv9F61 = PbocFlow.emvCore.EmvGetTlvData(40801);
                        if (tlv9F61 == null) {
                           PbocFlow.emvCore.EmvSetCertVerifyResult(-1);
                           PbocFlow.this.handler.sendEmptyMessage(11);
                        } else {
                           // The document number is decoded with the platform default charset.
                           String certNumber = new String(tlv9F61, 0, tlv9F61.length);
                           String prompt = LanguageHelper.getInstance().chooseText("请核对证件,", "Please check the documents,");
                           // Types above 5 keep only the leading "please check" prompt.
                           switch(certType) {
                           case 0:
                              prompt = prompt + LanguageHelper.getInstance().chooseText("身份证:", "Id card:");
                              break;
                           case 1:
                              prompt = prompt + LanguageHelper.getInstance().chooseText("军官证:", "Certificate of officers:");
                              break;
                           case 2:
                              prompt = prompt + LanguageHelper.getInstance().chooseText("护照:", "Passport:");
                              break;
                           case 3:
                              prompt = prompt + LanguageHelper.getInstance().chooseText("入境证:", "The entry card:");
                              break;
                           case 4:
                              prompt = prompt + LanguageHelper.getInstance().chooseText("临时身份证:", "Temporary identity card:");
                              break;
                           case 5:
                              prompt = prompt + LanguageHelper.getInstance().chooseText("其它证件:", "Other documents:");
                           }

                           // The flow waits here until outside code posts the next message.
                           ResultDispatcher.getInstance().notifyResult(4, prompt, certNumber);
                        }
                     }
                     break;
                  // Unknown entries are skipped by posting 6 again, which reads the next entry.
                  default:
                     PbocFlow.this.handler.sendEmptyMessage(6);
                  }
               }

               return;
            }

            // Checks the PIN try counter. A return of 1 records -22 as the plain verify result and
            // continues at 11. Any other return stores a prompt through setOperatorId.
            if (msg.what == 7) {
               PbocFlow.this.state = 7;
               int ret = PbocFlow.emvCore.EmvCheckPinCnt();
               Logger.logError(this.getClass(), "pin cnt:" + ret);
               if (ret == 1) {
                  PbocFlow.emvCore.EmvSetPlainVerifyResult(-22);
                  PbocFlow.this.handler.sendEmptyMessage(11);
               } else {
                  String prompt = "";
                  // The first call only counts. Later calls choose the text from the counter: 2
                  // warns that this is the last try, 4 asks for an offline PIN, and anything else
                  // reports a wrong PIN.
                  if (PbocFlow.this.pinRetry == 0) {
                     ++PbocFlow.this.pinRetry;
                  } else if (ret == 2) {
                     prompt = LanguageHelper.getInstance().chooseText("密码错误,请重新输入,这是最后一次机会", "Password error, please re-enter, this is the last chance");
                  } else if (ret == 4) {
                     prompt = LanguageHelper.getInstance().chooseText("请输入脱机Pin", "Please enter the offline Pin");
                  } else {
                     prompt = LanguageHelper.getInstance().chooseText("密码错误,请重新输入", "Password error, please re-enter");
                  }

                  Logger.logError(this.getClass(), "go pboc.PbocVerifyPlainPin");
                  PbocFlow.app.cardReader.setOperatorId(prompt);
               }

               return;
            }

            // Messages 8 and 9 are accepted and do nothing.
            if (msg.what == 8 || msg.what == 9) {
               return;
            }

            // After EmvDoHolderVerify, -99 returns to message 6 to try the next CVM. Other
            // negative values end at 9999. Zero or positive values continue to message 12.
            if (msg.what == 11) {
               Logger.logError(this.getClass(), "begin to PbocHolderVerify");
               int rc = PbocFlow.emvCore.EmvDoHolderVerify();

               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(rc);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               if (rc == -99) {
                  PbocFlow.this.handler.sendEmptyMessage(6);
               } else if (rc < 0) {
                  switch(rc) {
                  // Case -11 falls through to default, so it only adds a log line.
                  case -11:
                     Logger.logError(this.getClass(), "交易拒绝:" + PbocFlow.this.getErrorMessage(rc));
                  default:
                     PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(rc));
                     PbocFlow.app.cardReader.setRetryCount(rc);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                  }
               } else {
                  Logger.logError(this.getClass(), " PbocHolderVerify ok");
                  PbocFlow.this.handler.sendEmptyMessage(12);
               }

               return;
            }

            // The result of risk management is not checked; EmvTransProc decides the outcome. 6
            // sets state 9000 and posts nothing. 0 approves offline. -31 asks to go online. -11
            // declines. Any other value is a failure.
            if (msg.what == 12) {
               PbocFlow.emvCore.EmvRiskManagement();
               Logger.logError(this.getClass(), "Emv Trans Proc");
               int ret = PbocFlow.emvCore.EmvTransProc();
               Logger.logError(this.getClass(), "Emv Trans Proc:ret = " + ret);

               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(ret);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               if (ret == 6) {
                  PbocFlow.this.state = 9000;
               } else if (ret == 0) {
                  Logger.logError(this.getClass(), "交易结束:" + PbocFlow.this.getErrorMessage(ret));
                  ServiceManager.getInstence().setTag(PosSettings.getInstance().verifier.toDelimitedString());
                  ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);
                  PbocFlow.app.cardReader.setResponseText("00");
                  PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setRetryCount(ret);
                  PbocFlow.this.handler.sendEmptyMessage(9999);
               } else if (ret == -31) {
                  OnlineDataIntent onlineIntent = new OnlineDataIntent(new Intent());
                  Logger.logError(this.getClass(), "准备联机!");
                  byte[] tlv4F = PbocFlow.emvCore.EmvGetTlvData(79);
                  // buildField55 must run before capkRecords[55] is read below. For types outside
                  // its list it returns -1 and leaves that record as it was.
                  PbocFlow.this.buildField55();
                  byte[] tlv9F26 = PbocFlow.emvCore.EmvGetTlvData(40742);
                  if (tlv9F26 != null) {
                     onlineIntent.setTcData(HexUtils.toHexString(tlv9F26, 0, tlv9F26.length));
                  }

                  byte[] tlvDF31 = PbocFlow.emvCore.EmvGetTlvData(57137);
                  if (tlvDF31 != null) {
                     Logger.logError(this.getClass(), "[0xDF31]: " + HexUtils.toHexString(tlvDF31, 0, tlvDF31.length));
                     // Only the first byte of DF31 is passed to setAaResult.
                     onlineIntent.setAaResult(tlvDF31[0]);
                  }

                  byte[] tlv5F34 = PbocFlow.emvCore.EmvGetTlvData(24372);
                  if (tlv5F34 != null) {
                     onlineIntent.setCardSeqNum(HexUtils.toHexString(tlv5F34, 0, tlv5F34.length));
                  }

                  // capkRecords[55] keeps the packed bytes in data and their length in code, so
                  // the hex covers exactly the field 55 TLV string.
                  onlineIntent.setIcDataCompat(HexUtils.toHexString(PbocFlow.app.capkRecords[55].data, 0, PbocFlow.app.capkRecords[55].code));
                  byte[] pan = PbocFlow.emvCore.EmvGetTlvData(90);
                  if (pan != null) {
                     onlineIntent.setPan(HexUtils.toHexString(pan, 0, pan.length));
                  }

                  byte[] scriptResult = PbocFlow.emvCore.EmvGetScriptResult();
                  if (scriptResult != null) {
                     // The reversal data is the field 55 hex followed by the script result hex.
                     onlineIntent.setReversalData(HexUtils.toHexString(PbocFlow.app.capkRecords[55].data, 0, PbocFlow.app.capkRecords[55].code) + HexUtils.toHexString(scriptResult, 0, scriptResult.length));
                  }

                  // The first 8 bytes of the AID as hex (16 characters) are compared with the AID
                  // that message 3 refuses. Such a card is declined here unless isPrintEnabled is
                  // true.
                  if (tlv4F != null && tlv4F.length > 8 && "A000000333010106".equals(HexUtils.toHexString(tlv4F, 0, 8)) && !PbocFlow.app.cardReader.isPrintEnabled()) {
                     PbocFlow.app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易拒绝", "Transaction declined to"));
                     PbocFlow.app.cardReader.setRetryCount(-1);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                     return;
                  }

                  // Before going online, the electronic cash flag is cleared and the type is set
                  // back to 258.
                  if (PbocFlow.app.cardReader.isVoidAllowed()) {
                     PbocFlow.app.cardReader.setOfflineCount(258);
                     PbocFlow.app.cardReader.setVoidAllowed(false);
                  }

                  ServiceManager.getInstence().setTag(PosSettings.getInstance().verifier.toDelimitedString());
                  // The online data is handed out as type 7. Message 9000 later reads the host
                  // reply from the intent stored by setIntent.
                  ResultDispatcher.getInstance().notifyWithData(7, onlineIntent.getIntent());
               } else if (ret == -11) {
                  Logger.logError(this.getClass(), "交易拒绝:" + PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setRetryCount(ret);
                  PbocFlow.this.handler.sendEmptyMessage(9999);
               } else {
                  Logger.logError(this.getClass(), "交易异常:" + PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
                  PbocFlow.app.cardReader.setRetryCount(ret);
                  PbocFlow.this.handler.sendEmptyMessage(9999);
               }

               return;
            }

            // Applies the host reply from the stored intent. It maps the response code, turns the
            // ARPC and script hex into bytes, and calls EmvOnlineTrans. It then patches the stored
            // field 55 copies with the new TVR and finishes through message 9999.
            if (msg.what == 9000) {
               AuthResultIntent authResultIntent = new AuthResultIntent(PbocFlow.this.intent);
               Logger.logInfo(this.getClass(), "mApp.mCurrTran.getF39RetCode(): " + PbocFlow.app.cardReader.getResponseText());
               String respCode = authResultIntent.getRespCode();
               String rspCodeText = "00";
               Logger.logError(this.getClass(), "RspCode = " + respCode);
               Logger.logError(this.getClass(), "联机后处理---1");
               // Response code 01 keeps "01" with result 0. Codes 00, 10, 11, A2, A4, A5 and A6
               // send "00" with result 0. Any other code, including null, is sent unchanged with
               // result 3. Example: "51" gives onlineResult 3 and rspCode "51"; null gives 3 and a
               // null rspCode array.
               if ("01".equals(respCode)) {
                  byte[] tlv5A = PbocFlow.emvCore.EmvGetTlvData(90);
                  new String(tlv5A, 0, tlv5A.length);
                  PbocFlow.this.onlineResult = 0;
                  rspCodeText = respCode;
               } else if ("00".equals(respCode) || "10".equals(respCode) || "11".equals(respCode)) {
                  PbocFlow.this.onlineResult = 0;
               } else if ("A2".equals(respCode) || "A4".equals(respCode) || "A5".equals(respCode) || "A6".equals(respCode)) {
                  PbocFlow.this.onlineResult = 0;
               } else {
                  PbocFlow.this.onlineResult = 3;
                  rspCodeText = respCode;
               }

               Logger.logError(this.getClass(), "联机后处理---2");
               byte[] arpc;
               // The ARPC and the script arrive as hex text and are turned into bytes with
               // parseHex, using the text length. A missing value becomes a null array with length
               // 0.
               if (authResultIntent.getAuthCode() != null) {
                  Logger.logError(this.getClass(), "压缩ARPC " + authResultIntent.getAuthCode());
                  arpc = HexUtils.parseHex(authResultIntent.getAuthCode(), authResultIntent.getAuthCode().length());
               } else {
                  arpc = null;
               }

               byte[] script;
               if (authResultIntent.getIcData() != null) {
                  Logger.logError(this.getClass(), "压缩脚本数据  " + authResultIntent.getIcData());
                  script = HexUtils.parseHex(authResultIntent.getIcData(), authResultIntent.getIcData().length());
               } else {
                  script = null;
               }

               Logger.logError(this.getClass(), "联机后处理---3");
               int arpcLen;
               if (arpc != null) {
                  Logger.logError(this.getClass(), "ARPC:" + HexUtils.toHexString(arpc, 0, arpc.length));
                  arpcLen = arpc.length;
               } else {
                  arpcLen = 0;
               }

               int scriptLen;
               if (script != null) {
                  Logger.logError(this.getClass(), "Script:" + HexUtils.toHexSpaced(script, script.length));
                  scriptLen = script.length;
                  // Every byte is checked for 0x71 or 0x72 (113 or 114). A match anywhere only
                  // changes the log message.
                  if (!HexUtils.containsByte(script, (byte) 113) && !HexUtils.containsByte(script, (byte) 114)) {
                     Logger.logError(this.getClass(), "Script数据不包含脚本数据，请核实！");
                  } else {
                     Logger.logError(this.getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
                  }
               } else {
                  scriptLen = 0;
               }

               byte[] rspCode;
               if (rspCodeText != null) {
                  rspCode = rspCodeText.getBytes();
               } else {
                  rspCode = null;
               }

               Logger.logError(this.getClass(), "联机后处理---4");
               Logger.logError(this.getClass(), "onlineResult = " + PbocFlow.this.onlineResult);
               Logger.logError(this.getClass(), "rspCode = " + (rspCode != null ? HexUtils.toHexSpaced(rspCode, rspCode.length) : "null"));
               if (arpc != null) {
                  Logger.logError(this.getClass(), "authCode = " + HexUtils.toHexString(arpc, 0, arpc.length));
               } else {
                  Logger.logError(this.getClass(), "authCode = null");
               }

               Logger.logError(this.getClass(), "authCodelen = " + arpcLen);
               if (script != null) {
                  Logger.logError(this.getClass(), "script = " + HexUtils.toHexString(script, 0, script.length));
               } else {
                  Logger.logError(this.getClass(), "script = null");
               }

               Logger.logError(this.getClass(), "scriptlen = " + scriptLen);
               Logger.logError(this.getClass(), "rspCode2 = " + (rspCode != null ? HexUtils.toHexSpaced(rspCode, rspCode.length) : "null"));
               // The call passes the online result, the response code bytes, an empty array with
               // length 0, then the ARPC and the script, each with its length.
               int ret = PbocFlow.emvCore.EmvOnlineTrans(PbocFlow.this.onlineResult, rspCode, "".getBytes(), 0, arpc, arpcLen, script, scriptLen);
               Logger.logInfo(this.getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret);

               try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(ret);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Tag 0x95 (149) is read after the online step, so the patches below store the
               // updated TVR.
               byte[] tvr = PbocFlow.emvCore.EmvGetTlvData(149);
               HashMap<String, String> dataOut = new HashMap<>();
               dataOut = FileStore.loadMap("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
               Logger.logInfo(this.getClass(), ">>>>>script data >>>>" + dataOut);
               if (dataOut != null) {
                  Logger.logInfo(this.getClass(), ">>>>>script data f55>>>>");
                  String grandtTotal = dataOut.get("field55");
                  if (grandtTotal != null) {
                     // The stored field 55 hex has its first "9505" element removed, which is 14
                     // characters: 4 of header and 10 of value. A new element with the first 10
                     // hex characters of the current TVR is appended at the end. Example:
                     // "9F2701809505008000000082027C00" becomes "9F270180" + "82027C00" + "9505" +
                     // the new TVR.
                     int index_f55 = grandtTotal.indexOf("9505");
                     if (index_f55 >= 0) {
                        grandtTotal = grandtTotal.substring(0, index_f55) + grandtTotal.substring(index_f55 + 14);
                        FileStore.updateEntry(0, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat", "field55", grandtTotal + "9505" + HexUtils.toHexString(tvr, 0, tvr.length).substring(0, 10));
                     }
                  }
               }

               if (dataOut != null) {
                  dataOut.clear();
               }

               // The stored reversal record in reverse.dat gets the same TVR patch.
               dataOut = FileStore.loadMap("/data/data/com.android.cuppos_aidl/reverse.dat");
               if (dataOut != null) {
                  String grandtTotal = dataOut.get("field55");
                  if (grandtTotal != null) {
                     int index_f55 = grandtTotal.indexOf("9505");
                     if (index_f55 >= 0) {
                        grandtTotal = grandtTotal.substring(0, index_f55) + grandtTotal.substring(index_f55 + 14);
                        FileStore.updateEntry(0, "/data/data/com.android.cuppos_aidl/reverse.dat", "field55", grandtTotal + "9505" + HexUtils.toHexString(tvr, 0, tvr.length).substring(0, 10));
                     }
                  }
               }

               // When isPrintEnabled is true, the electronic cash balance from EmvReadEcBalance is
               // stored as decimal text through setMerchantName.
               if (PbocFlow.app.cardReader.isPrintEnabled()) {
                  int balance = PbocFlow.emvCore.EmvReadEcBalance();
                  PbocFlow.app.cardReader.setMerchantName("" + balance);
               }

               byte[] scriptResult = PbocFlow.emvCore.EmvGetScriptResult();
               if (scriptResult != null) {
                  Logger.logError(this.getClass(), "scriptresult: " + HexUtils.toHexString(scriptResult, 0, scriptResult.length));
               } else {
                  Logger.logError(this.getClass(), "criptresult  is null... ");
               }

               // The script result is wrapped as a DF31 TLV (-8399 is 0xDF31 as a signed short) in
               // a fixed 256-byte buffer. The whole buffer becomes the card data that message 9999
               // reports as script data.
               byte[] scriptResultTlv = new byte[256];
               if (scriptResult != null) {
                  ByteUtils2.writeTlv((short) -8399, scriptResult, 0, scriptResultTlv, 0, scriptResult.length);
               }

               if (scriptResult != null) {
                  PbocFlow.app.cardReader.setCardData(scriptResultTlv);
               }

               // When isPrintEnabled is true, bit 0x20 or 0x10 in the fifth TVR byte ends the
               // transaction as failed. Type 290 also sets terminal code 106, and a reversal
               // appends the ATC (9F36) with its "9F3602" header.
               if (PbocFlow.app.cardReader.isPrintEnabled()) {
                  byte[] tvrAfter = PbocFlow.emvCore.EmvGetTlvData(149);
                  if (tvrAfter != null && ((tvrAfter[4] & 32) == 32 || (tvrAfter[4] & 16) == 16)) {
                     String txnAuthECString = new String(PbocFlow.app.aidRecords[11].data);
                     Logger.logInfo(this.getClass(), "Voucher: " + txnAuthECString);
                     if (PbocFlow.app.cardReader.getOfflineCount() == 290) {
                        PbocFlow.app.terminalInfo.setCode("106");
                     }

                     byte[] atcData = PbocFlow.emvCore.EmvGetTlvData(40758);
                     if (PbocFlow.app.cardReader.isReversal()) {
                        FileStore.appendValue("atc", "9F3602" + HexUtils.toHexString(atcData, 0, atcData.length));
                     }

                     PbocFlow.app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易失败", "Transaction failure"));
                     PbocFlow.app.cardReader.setRetryCount(-1);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                     return;
                  }
               }

               Logger.logInfo(this.getClass(), "  ret :" + ret);
               if (ret == 0) {
                  byte[] tlv9F26 = PbocFlow.emvCore.EmvGetTlvData(40742);
                  String tag9F26 = tlv9F26 != null ? "9F2608" + HexUtils.toHexString(tlv9F26, 0, tlv9F26.length) : "";
                  byte[] tlv9F27 = PbocFlow.emvCore.EmvGetTlvData(40743);
                  new StringBuilder(String.valueOf(tag9F26)).append("9F2701").append(HexUtils.toHexString(tlv9F27, 0, tlv9F27.length)).toString();
                  byte[] tvrFinal = PbocFlow.emvCore.EmvGetTlvData(149);
                  if (tvrFinal != null) {
                     byte tvrByte5 = tvrFinal[4];
                  }
               } else if (ret == -11 && PbocFlow.this.onlineResult == 0) {
                  if (PbocFlow.app.cardReader.isReversal()) {
                     PbocFlow.emvCore.EmvGetTlvData(40758);
                  }

                  if (arpc == null) {
                     PbocFlow.app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                     PbocFlow.app.cardReader.setRetryCount(-1);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                     return;
                  }

                  byte[] tvrFinal = PbocFlow.emvCore.EmvGetTlvData(149);
                  if (tvrFinal != null && (tvrFinal[4] & 64) == 64) {
                     PbocFlow.app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
                     PbocFlow.app.cardReader.setRetryCount(-1);
                     PbocFlow.this.handler.sendEmptyMessage(9999);
                     return;
                  }
               }

               // Every other outcome takes its text from getErrorMessage(ret). A rejected host
               // code forces retry count -99 even if the kernel approved.
               PbocFlow.app.cardReader.setAuthCode(PbocFlow.this.getErrorMessage(ret));
               if (PbocFlow.this.onlineResult == 3) {
                  PbocFlow.app.cardReader.setRetryCount(-99);
               } else {
                  PbocFlow.app.cardReader.setRetryCount(ret);
               }

               PbocFlow.this.handler.sendEmptyMessage(9999);
               return;
            }

            // Fallback result: reports code 65281 and marks fallback on the card reader.
            // configureTerminal posts this message for list errors -6, -4, -2 and -1.
            if (msg.what == 9998) {
               Intent fallbackIntent = new Intent();
               fallbackIntent.putExtra("state", "PBOC");
               fallbackIntent.putExtra("code", 65281);
               ResultDispatcher.getInstance().notifyWithData(0, fallbackIntent);
               PbocFlow.app.cardReader.setFallback(true);
               return;
            }

            // Balance inquiry: a negative kernel return reports code 65292. Otherwise the balance
            // goes to setMerchantName and is reported as type 10 in a BalanceIntent. The currency
            // comes from tag 0x9F51 (40785), read through ServiceManager, or is "0156" when that
            // tag is missing.
            if (msg.what == 2000) {
               int ret = PbocFlow.emvCore.EmvReadEcBalance();
               Logger.logInfo(this.getClass(), "balance:" + ret);
               if (ret < 0) {
                  Intent errorIntent = new Intent();
                  errorIntent.putExtra("state", "PBOC");
                  errorIntent.putExtra("code", 65292);
                  ResultDispatcher.getInstance().notifyWithData(0, errorIntent);
                  return;
               }

               Logger.logInfo(this.getClass(), "获取电子现金货币代码及第二货币信息");
               BalanceIntent balanceIntent = new BalanceIntent(new Intent());
               PbocFlow.app.cardReader.setMerchantName(ret + "");
               byte[] tlv9F51 = ServiceManager.getInstence().getCard().getEmvData(40785);
               if (tlv9F51 != null) {
                  Logger.logInfo(this.getClass(), "9F51tagbytes:" + HexUtils.toHexSpaced(tlv9F51, tlv9F51.length));
                  balanceIntent.withCurrencyAndBalance(HexUtils.toHexString(tlv9F51, 0, tlv9F51.length), ret);
               } else {
                  Logger.logInfo(this.getClass(), "9F51获取为null");
                  balanceIntent.withCurrencyAndBalance("0156", ret);
               }

               ResultDispatcher.getInstance().notifyWithData(10, balanceIntent.getIntent());
               return;
            }

            if (msg.what == 3000) {
               RecordIntent recordIntent = new RecordIntent(new Intent());
               Logger.logInfo(this.getClass(), "开始读取交易明细数据");
               Logger.logInfo(this.getClass(), "iLogIndex :" + PbocFlow.this.logIndex);
               // The records are numbered from 0 in the order they were read, and the count is the
               // size of the list.
               List<String> detailList = PbocFlow.this.getLastTenLogs();

               for (int i = 0; i < detailList.size(); ++i) {
                  recordIntent.setRecord(i, detailList.get(i));
               }

               recordIntent.setRecordCount(detailList.size());
               ResultDispatcher.getInstance().notifyWithData(11, recordIntent.getIntent());
               return;
            }

            // Final step. It reads the listed tags as hex (the label and preferred name as GBK
            // text), stores the TVR and TSI, and reports type 8. Approval is recognised only when
            // the auth code text equals the approval text that getErrorMessage gives for 0 and 5.
            // Approved results get 513 with the tag extras; everything else gets 516 with an empty
            // intent.
            if (msg.what == 9999) {
               byte[] tlv95 = PbocFlow.emvCore.EmvGetTlvData(149);
               String tvr = tlv95 != null ? HexUtils.toHexString(tlv95, 0, tlv95.length) : null;
               byte[] tlv9B = PbocFlow.emvCore.EmvGetTlvData(155);
               String tsi = tlv9B != null ? HexUtils.toHexString(tlv9B, 0, tlv9B.length) : null;
               byte[] tlv9F26 = PbocFlow.emvCore.EmvGetTlvData(40742);
               String tc = tlv9F26 != null ? HexUtils.toHexString(tlv9F26, 0, tlv9F26.length) : null;
               byte[] tlv84 = PbocFlow.emvCore.EmvGetTlvData(132);
               String aid = tlv84 != null ? HexUtils.toHexString(tlv84, 0, tlv84.length) : null;
               byte[] tlv9F36 = PbocFlow.emvCore.EmvGetTlvData(40758);
               String atcData = tlv9F36 != null ? HexUtils.toHexString(tlv9F36, 0, tlv9F36.length) : null;

               String appLabel;
               byte[] tlv50 = PbocFlow.emvCore.EmvGetTlvData(80);
               if (tlv50 != null) {
                  try {
                     // Tags 0x50 and 0xFF21 are decoded as GBK text. If that charset is
                     // unavailable, the value becomes null rather than failing the step.
                     appLabel = new String(tlv50, "GBK");
                  } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                     appLabel = null;
                  }
               } else {
                  appLabel = null;
               }

               String preferredName;
               byte[] tlvFF21 = PbocFlow.emvCore.EmvGetTlvData(65313);
               if (tlvFF21 != null) {
                  try {
                     preferredName = new String(tlvFF21, "GBK");
                  } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                     preferredName = null;
                  }
               } else {
                  preferredName = null;
               }

               byte[] tlv9F10 = PbocFlow.emvCore.EmvGetTlvData(40720);
               String iad = tlv9F10 != null ? HexUtils.toHexString(tlv9F10, 0, tlv9F10.length) : null;
               byte[] tlv82 = PbocFlow.emvCore.EmvGetTlvData(130);
               String appInterchange = tlv82 != null ? HexUtils.toHexString(tlv82, 0, tlv82.length) : null;
               byte[] tlv5F34 = PbocFlow.emvCore.EmvGetTlvData(24372);
               String csn = tlv5F34 != null ? HexUtils.toHexString(tlv5F34, 0, tlv5F34.length) : null;
               byte[] tlv9F37 = PbocFlow.emvCore.EmvGetTlvData(40759);
               String unpredNum = tlv9F37 != null ? HexUtils.toHexString(tlv9F37, 0, tlv9F37.length) : null;
               byte[] tlv9F34 = PbocFlow.emvCore.EmvGetTlvData(40756);
               String cvmResult = tlv9F34 != null ? HexUtils.toHexString(tlv9F34, 0, tlv9F34.length) : null;
               byte[] tlv9F33 = PbocFlow.emvCore.EmvGetTlvData(40755);
               String termCap = tlv9F33 != null ? HexUtils.toHexString(tlv9F33, 0, tlv9F33.length) : null;

               PbocFlow.app.cardReader.setTvr(tvr);
               PbocFlow.app.cardReader.setPrintTitle(tsi);
               Logger.logInfo(this.getClass(), "  ### ROWAN ###   mApp.mCurrTran.getIcResult() :" + PbocFlow.app.cardReader.getAuthCode());
               if (PbocFlow.app.cardReader.getAuthCode().equals(LanguageHelper.getInstance().chooseText("批准", "approval"))) {
                  Intent icTlvIntent = new Intent();
                  icTlvIntent.putExtra("TC", tc);
                  icTlvIntent.putExtra("TVR", tvr);
                  icTlvIntent.putExtra("AID", aid);
                  icTlvIntent.putExtra("ATC", atcData);
                  icTlvIntent.putExtra("TSI", tsi);
                  Logger.logInfo(this.getClass(), "APP_LABEL = " + appLabel);
                  icTlvIntent.putExtra("APP_LABEL", appLabel);
                  icTlvIntent.putExtra("APN", preferredName);
                  icTlvIntent.putExtra("IAD", iad);
                  icTlvIntent.putExtra("AIP", appInterchange);
                  icTlvIntent.putExtra("CSN", csn);
                  icTlvIntent.putExtra("Unpr Num", unpredNum);
                  icTlvIntent.putExtra("CVMR", cvmResult);
                  icTlvIntent.putExtra("Term Cap", termCap);
                  ScriptResultIntent scriptResultIntent = new ScriptResultIntent(icTlvIntent);
                  scriptResultIntent.setResult(0);
                  byte[] outData = PbocFlow.emvCore.EmvGetTlvData(40742);
                  if (outData != null) {
                     Logger.logInfo(this.getClass(), "0x9F26[outdata]:" + outData);
                     // Only the first 8 bytes of 9F26 go into the TC data.
                     scriptResultIntent.setTcData(HexUtils.toHexString(outData, 0, 8));
                  }

                  Logger.logInfo(this.getClass(), "[getIssuerScript]:" + PbocFlow.app.cardReader.getCardData());
                  if (PbocFlow.app.cardReader.getCardData() != null) {
                     scriptResultIntent.setScriptData(HexUtils.toHexString(PbocFlow.app.cardReader.getCardData(), 0, PbocFlow.app.cardReader.getCardData().length));
                  }

                  Logger.logInfo(this.getClass(), "onTransactionResult----11");
                  // The reversal data is the TVR, 9F1E and 9F10 TLV string from
                  // buildReverseField55, as hex.
                  byte[] reverseField55 = PbocFlow.this.buildReverseField55();
                  scriptResultIntent.setReversalData(HexUtils.toHexString(reverseField55, 0, reverseField55.length));
                  ResultDispatcher.getInstance().notifyResult(8, 513, scriptResultIntent.getIntent());
               } else {
                  ResultDispatcher.getInstance().notifyResult(8, 516, new Intent());
               }
            }
         } catch (Exception e) {
            // Reports error 65297 for the exception. The chain stops here because nothing is
            // posted afterwards.
            String message = e.getMessage();
            Logger.logError(this.getClass(), "PBOC流程出错" + message);
            Intent errorIntent = new Intent();
            errorIntent.putExtra("state", "PBOC");
            errorIntent.putExtra("code", 65297);
            ResultDispatcher.getInstance().notifyWithData(0, errorIntent);
         }

      }
   };

   /**
    * Fills each of the three statics only when it is null, so later calls return the same objects.
    * The kernel gets EmvEnvInit only when this method first creates it.
    */
   public static PbocFlow getInstance() {
      if (app == null) {
         Logger.logInfo(PbocFlow.class, "获取posapplication");
         app = PosSettings.getInstance();
      }

      if (instance == null) {
         Logger.logInfo(PbocFlow.class, "实例化PbocAppActivity");
         instance = new PbocFlow();
      }

      if (emvCore == null) {
         Logger.logInfo(PbocFlow.class, "初始化emv内核");
         emvCore = PosEmvCoreManager.getDefault();
         emvCore.EmvEnvInit();
      }

      return instance;
   }

   /**
    * Reads card log entries 1 to 10 and stops at the first null result or failed read. The list
    * therefore holds only the entries before the first gap. The card reader's tracks are cleared
    * first and then set to the list that is returned. Example: if entries 1 to 3 exist and entry 4
    * returns null, three records come back.
    */
   private List<String> getLastTenLogs() {
      Logger.logInfo(PbocFlow.class, "getLastTenDetailInquiryInfo() >>>>>");
      String str = null;
      app.cardReader.setTracks(null);
      List<String> pDatas = new ArrayList<>();

      for (int i = 1; i < 11; ++i) {
         try {
            str = emvCore.EmvReadCardLog(i);
         } catch (Exception e) {
            String msgt1 = e.getMessage();
            Logger.logInfo(PbocFlow.class, "读取日志出现异常 = " + msgt1);
            str = null;
         }

         Logger.logInfo(PbocFlow.class, "%%%5pboc读取数据:" + str);
         if (str == null) {
            Logger.logInfo(PbocFlow.class, "log is null ....");
            break;
         }

         pDatas.add(str);
      }

      app.cardReader.setTracks(pDatas);
      Logger.logInfo(PbocFlow.class, "end getLastTenDetailInquiryInfo()");
      return pDatas;
   }

   /**
    * Final reporting for processOnlineResult. It stores the first 5 TVR bytes and the first 2 TSI
    * bytes as hex. When the auth code is the approval text, it fills a ScriptResultIntent built on
    * the caller's intent with result 0, 8 bytes of 9F26, the script data and the reversal field
    * 55. Nothing is dispatched or returned here.
    */
   public void putIcResult(Intent icTlvIntent) {
      byte[] tlvTvr = emvCore.EmvGetTlvData(149);
      String tvr = HexUtils.toHexString(tlvTvr, 0, 5);
      byte[] tlv9B = emvCore.EmvGetTlvData(155);
      String tsi = HexUtils.toHexString(tlv9B, 0, 2);
      app.cardReader.setTvr(tvr);
      app.cardReader.setPrintTitle(tsi);
      String icResult = app.cardReader.getAuthCode();
      Logger.logInfo(PbocFlow.class, "  ### ROWAN ###   mApp.mCurrTran.getIcResult() :" + icResult);
      if (app.cardReader.getAuthCode().equals(LanguageHelper.getInstance().chooseText("批准", "approval"))) {
         ScriptResultIntent scriptResultIntent = new ScriptResultIntent(icTlvIntent);
         scriptResultIntent.setResult(0);
         scriptResultIntent.setTcData(HexUtils.toHexString(emvCore.EmvGetTlvData(40742), 0, 8));
         if (app.cardReader.getCardData() != null) {
            scriptResultIntent.setScriptData(HexUtils.toHexString(app.cardReader.getCardData(), 0, app.cardReader.getCardData().length));
         }
         FileStore.loadMap("/data/data/com.android.cuppos_aidl/reverse.dat");
         byte[] field55 = buildReverseField55();
         byte[] temp = new byte[field55.length * 2];
         // The reversal bytes are turned into hex text in temp, two characters per byte, before
         // becoming the reversal string.
         BcdCodec.bytesToHexInto(field55, 0, temp, 0, field55.length * 2, true);
         String reversalData = new String(temp, 0, field55.length * 2);
         scriptResultIntent.setReversalData(reversalData);
      }
   }

   /**
    * Installs the argument only when no kernel is set, and keeps an existing one otherwise. A null
    * argument installs and initialises the default kernel, replacing any kernel already set.
    */
   public void setEmvCore(PosEmvCoreManager emvCore) {
      if (PbocFlow.emvCore == null) {
         PbocFlow.emvCore = emvCore;
      }

      if (emvCore == null) {
         PbocFlow.emvCore = PosEmvCoreManager.getDefault();
         PbocFlow.emvCore.EmvEnvInit();
      }

   }

   /**
    * Packs kernel tags into the field 55 TLV bytes for online messages and stores them in
    * capkRecords[55], with code holding the length and success set to true. Returns 0, or -1
    * without touching that record for types outside the listed cases. writeTlv returns the offset
    * just past the element it wrote, and that offset starts the next element, so elements appear
    * in the order of the calls.
    */
   public int buildField55() {
      Logger.logInfo(PbocFlow.class, "setF55_BILL...");
      byte[] dataOut = new byte[256];
      int funType = app.cardReader.getOfflineCount();
      Logger.logInfo(PbocFlow.class, "funType = " + funType);
      // Only these transaction types build field 55. Any other type returns -1 before any tag is
      // read.
      switch(app.cardReader.getOfflineCount()) {
      case 258:
      case 259:
      case 260:
      case 261:
      case 270:
      case 274:
      case 275:
      case 276:
      case 278:
      case 279:
      case 283:
      case 287:
      case 288:
      case 289:
      case 290:
         break;
      default:
         return -1;
      }

      Logger.logInfo(PbocFlow.class, " %%%%     mPosEmv : " + emvCore);
      int len = 0;
      // Most tags here are written with a fixed length whatever the kernel returned: 8 for 9F26, 1
      // for 9F27, 4 for 9F37, 2 for 9F36 and 5 for the TVR. 9F10 and most tags in the branches
      // below use their actual length.
      byte[] tlv9F26 = emvCore.EmvGetTlvData(40742);
      if (tlv9F26 != null) {
         Logger.logInfo(PbocFlow.class, "0x9F26[appCryp]:" + HexUtils.toHexSpaced(tlv9F26, tlv9F26.length));
         // The short tag -24794 is 0x9F26 read as a signed 16-bit value (40742 - 65536). The other
         // negative tags follow the same rule.
         len = ByteUtils2.writeTlv((short) -24794, tlv9F26, 0, dataOut, 0, 8);
      }

      byte[] tlv9F10 = emvCore.EmvGetTlvData(40720);
      if (tlv9F10 != null) {
         Logger.logInfo(PbocFlow.class, "0x9F10[IAD]:" + HexUtils.toHexString(tlv9F10, 0, tlv9F10.length));
         len = ByteUtils2.writeTlv((short) -24816, tlv9F10, 0, dataOut, len, tlv9F10.length);
      }

      byte[] tlv9F27 = emvCore.EmvGetTlvData(40743);
      if (tlv9F27 != null) {
         Logger.logInfo(PbocFlow.class, "1>>>>0x9F27[CID]:" + HexUtils.toHexString(tlv9F27, 0, tlv9F27.length));
         // If 9F27 is missing, bits 0x30 of byte 4 of 9F10 give the CID through getCryptogramType;
         // for example, 0x10 gives 0x40. If 9F10 is also missing, no CID element is written.
         len = ByteUtils2.writeTlv((short) -24793, tlv9F27, 0, dataOut, len, 1);
      } else if (tlv9F10 != null) {
         // derive the cryptogram information data from the issuer application data
         byte[] cid = {this.getCryptogramType(tlv9F10[4])};
         Logger.logInfo(PbocFlow.class, "2>>>>0x9F27[CID]:" + HexUtils.toHexString(cid, 0, 1));
         len = ByteUtils2.writeTlv((short) -24793, cid, 0, dataOut, len, 1);
      }

      byte[] tlv9F37 = emvCore.EmvGetTlvData(40759);
      if (tlv9F37 != null) {
         Logger.logInfo(PbocFlow.class, "0x9F37[unpredNum]:" + HexUtils.toHexString(tlv9F37, 0, tlv9F37.length));
         len = ByteUtils2.writeTlv((short) -24777, tlv9F37, 0, dataOut, len, 4);
      }

      byte[] tlv9F36 = emvCore.EmvGetTlvData(40758);
      if (tlv9F36 != null) {
         Logger.logInfo(PbocFlow.class, "0x9F36[ATC]:" + HexUtils.toHexString(tlv9F36, 0, tlv9F36.length));
         len = ByteUtils2.writeTlv((short) -24778, tlv9F36, 0, dataOut, len, 2);
      }

      byte[] tlv95 = emvCore.EmvGetTlvData(149);
      if (tlv95 != null) {
         Logger.logInfo(PbocFlow.class, "0x95[TVR]:" + HexUtils.toHexString(tlv95, 0, tlv95.length));
         len = ByteUtils2.writeTlv((short) 149, tlv95, 0, dataOut, len, 5);
      }

      byte[] tlv9A = emvCore.EmvGetTlvData(154);
      if (tlv9A != null) {
         Logger.logInfo(PbocFlow.class, "0x9A[transDate]: " + HexUtils.toHexSpaced(tlv9A, tlv9A.length));
         len = ByteUtils2.writeTlv((short) 154, tlv9A, 0, dataOut, len, 3);
      }

      byte[] tlv9C = emvCore.EmvGetTlvData(156);
      if (tlv9C != null) {
         Logger.logInfo(PbocFlow.class, "0x9C[transType]:" + HexUtils.toHexString(tlv9C, 0, tlv9C.length));
         len = ByteUtils2.writeTlv((short) 156, tlv9C, 0, dataOut, len, 1);
      }

      byte[] tlv9F02 = emvCore.EmvGetTlvData(40706);
      // A missing amount (9F02) writes no element.
      if (tlv9F02 == null) {
         Logger.logInfo(PbocFlow.class, "0x9F02 is null");
         "000000".getBytes();
      } else {
         Logger.logInfo(PbocFlow.class, "0x9F02[transAmount]:" + HexUtils.toHexString(tlv9F02, 0, tlv9F02.length));
         len = ByteUtils2.writeTlv((short) -24830, tlv9F02, 0, dataOut, len, 6);
      }

      byte[] tlv5F2A = emvCore.EmvGetTlvData(24362);
      if (tlv5F2A != null) {
         Logger.logInfo(PbocFlow.class, "0x5F2A[currencyCode]:" + HexUtils.toHexString(tlv5F2A, 0, tlv5F2A.length));
         len = ByteUtils2.writeTlv((short) 24362, tlv5F2A, 0, dataOut, len, 2);
      }

      byte[] tlv82 = emvCore.EmvGetTlvData(130);
      if (tlv82 != null) {
         Logger.logInfo(PbocFlow.class, "0x82[appInter]:" + HexUtils.toHexString(tlv82, 0, tlv82.length));
         len = ByteUtils2.writeTlv((short) 130, tlv82, 0, dataOut, len, 2);
      }

      byte[] tlv9F1A = emvCore.EmvGetTlvData(40730);
      if (tlv9F1A != null) {
         Logger.logInfo(PbocFlow.class, "0x9F1A[terCounCode]:" + HexUtils.toHexString(tlv9F1A, 0, tlv9F1A.length));
         len = ByteUtils2.writeTlv((short) -24806, tlv9F1A, 0, dataOut, len, 2);
      }

      // Amount other (9F03) is always written, as six zero bytes when the kernel has none.
      byte[] tlv9F03 = emvCore.EmvGetTlvData(40707);
      if (tlv9F03 == null) {
         tlv9F03 = new byte[6];
      }

      Logger.logInfo(PbocFlow.class, "0x9F03[amountOther]:" + HexUtils.toHexString(tlv9F03, 0, tlv9F03.length));
      len = ByteUtils2.writeTlv((short) -24829, tlv9F03, 0, dataOut, len, 6);
      byte[] tlv9F33 = emvCore.EmvGetTlvData(40755);
      Logger.logInfo(PbocFlow.class, "0x9F33[terCapab]:" + HexUtils.toHexString(tlv9F33, 0, tlv9F33.length));
      len = ByteUtils2.writeTlv((short) -24781, tlv9F33, 0, dataOut, len, 3);
      // The electronic cash branch (isVoidAllowed) writes 9F74 and 9F63 as well, and ends with 8A,
      // using "Y1" when the kernel has no 8A. The other branch writes 9F34 as three zero bytes
      // when it is missing, and adds 91, 71, 72 and DF31 from the kernel.
      if (app.cardReader.isVoidAllowed()) {
         byte[] tlv9F1E = emvCore.EmvGetTlvData(40734);
         if (tlv9F1E != null) {
            Logger.logInfo(PbocFlow.class, "0x9F1E[DataOut]:" + HexUtils.toHexString(tlv9F1E, 0, tlv9F1E.length));
            len = ByteUtils2.writeTlv((short) -24802, tlv9F1E, 0, dataOut, len, tlv9F1E.length);
         }

         byte[] tlv84 = emvCore.EmvGetTlvData(132);
         if (tlv84 != null) {
            Logger.logInfo(PbocFlow.class, "0x84[DataOut]:" + HexUtils.toHexString(tlv84, 0, tlv84.length));
            len = ByteUtils2.writeTlv((short) 132, tlv84, 0, dataOut, len, tlv84.length);
         }

         byte[] tlv9F09 = emvCore.EmvGetTlvData(40713);
         if (tlv9F09 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F09[DataOut]:" + HexUtils.toHexString(tlv9F09, 0, tlv9F09.length));
            len = ByteUtils2.writeTlv((short) -24823, tlv9F09, 0, dataOut, len, tlv9F09.length);
         }

         byte[] tlv9F41 = emvCore.EmvGetTlvData(40769);
         if (tlv9F41 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F41[DataOut]:" + HexUtils.toHexString(tlv9F41, 0, tlv9F41.length));
            len = ByteUtils2.writeTlv((short) -24767, tlv9F41, 0, dataOut, len, tlv9F41.length);
         }

         byte[] tlv9F34 = emvCore.EmvGetTlvData(40756);
         if (tlv9F34 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F34[DataOut]:" + HexUtils.toHexString(tlv9F34, 0, tlv9F34.length));
            len = ByteUtils2.writeTlv((short) -24780, tlv9F34, 0, dataOut, len, tlv9F34.length);
         }

         byte[] tlv9F35 = emvCore.EmvGetTlvData(40757);
         if (tlv9F35 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F35[DataOut]:" + HexUtils.toHexString(tlv9F35, 0, tlv9F35.length));
            len = ByteUtils2.writeTlv((short) -24779, tlv9F35, 0, dataOut, len, tlv9F35.length);
         }

         byte[] tlv9F74 = emvCore.EmvGetTlvData(40820);
         if (tlv9F74 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F74[DataOut]:" + HexUtils.toHexString(tlv9F74, 0, tlv9F74.length));
            len = ByteUtils2.writeTlv((short) -24716, tlv9F74, 0, dataOut, len, tlv9F74.length);
         }

         byte[] tlv9F63 = emvCore.EmvGetTlvData(40803);
         if (tlv9F63 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F63[DataOut]:" + HexUtils.toHexString(tlv9F63, 0, tlv9F63.length));
            len = ByteUtils2.writeTlv((short) -24733, tlv9F63, 0, dataOut, len, tlv9F63.length);
         }

         byte[] tlv8A = emvCore.EmvGetTlvData(138);
         if (tlv8A != null) {
            Logger.logInfo(PbocFlow.class, "0x8A[authResCode]:" + HexUtils.toHexString(tlv8A, 0, tlv8A.length));
            len = ByteUtils2.writeTlv((short) 138, tlv8A, 0, dataOut, len, 2);
         } else {
            len = ByteUtils2.writeTlv((short) 138, "Y1".getBytes(), 0, dataOut, len, 2);
         }
      } else {
         byte[] tlv9F34 = emvCore.EmvGetTlvData(40756);
         if (tlv9F34 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F34[DataOut]:" + HexUtils.toHexString(tlv9F34, 0, tlv9F34.length));
            len = ByteUtils2.writeTlv((short) -24780, tlv9F34, 0, dataOut, len, tlv9F34.length);
         } else {
            len = ByteUtils2.writeTlv((short) -24780, new byte[3], 0, dataOut, len, 3);
         }

         byte[] tlv9F35 = emvCore.EmvGetTlvData(40757);
         if (tlv9F35 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F35[DataOut]:" + HexUtils.toHexString(tlv9F35, 0, tlv9F35.length));
            len = ByteUtils2.writeTlv((short) -24779, tlv9F35, 0, dataOut, len, tlv9F35.length);
         }

         byte[] tlv9F1E = emvCore.EmvGetTlvData(40734);
         if (tlv9F1E != null) {
            Logger.logInfo(PbocFlow.class, "0x9F1E[DataOut]:" + HexUtils.toHexString(tlv9F1E, 0, tlv9F1E.length));
            len = ByteUtils2.writeTlv((short) -24802, tlv9F1E, 0, dataOut, len, tlv9F1E.length);
         }

         byte[] tlv84 = emvCore.EmvGetTlvData(132);
         if (tlv84 != null) {
            Logger.logInfo(PbocFlow.class, "0x84[DataOut]:" + HexUtils.toHexString(tlv84, 0, tlv84.length));
            len = ByteUtils2.writeTlv((short) 132, tlv84, 0, dataOut, len, tlv84.length);
         }

         byte[] tlv9F09 = emvCore.EmvGetTlvData(40713);
         if (tlv9F09 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F09[DataOut]:" + HexUtils.toHexString(tlv9F09, 0, tlv9F09.length));
            len = ByteUtils2.writeTlv((short) -24823, tlv9F09, 0, dataOut, len, tlv9F09.length);
         }

         byte[] tlv9F41 = emvCore.EmvGetTlvData(40769);
         if (tlv9F41 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F41[DataOut]:" + HexUtils.toHexString(tlv9F41, 0, tlv9F41.length));
            len = ByteUtils2.writeTlv((short) -24767, tlv9F41, 0, dataOut, len, tlv9F41.length);
         }

         byte[] tlv91 = emvCore.EmvGetTlvData(145);
         if (tlv91 != null) {
            Logger.logInfo(PbocFlow.class, "0x91[DataOut]:" + HexUtils.toHexString(tlv91, 0, tlv91.length));
            len = ByteUtils2.writeTlv((short) 145, tlv91, 0, dataOut, len, tlv91.length);
         }

         byte[] tlv71 = emvCore.EmvGetTlvData(113);
         if (tlv71 != null) {
            Logger.logInfo(PbocFlow.class, "0x71[DataOut]:" + HexUtils.toHexString(tlv71, 0, tlv71.length));
            len = ByteUtils2.writeTlv((short) 113, tlv71, 0, dataOut, len, tlv71.length);
         }

         byte[] tlv72 = emvCore.EmvGetTlvData(114);
         if (tlv72 != null) {
            Logger.logInfo(PbocFlow.class, "0x72[DataOut]:" + HexUtils.toHexString(tlv72, 0, tlv72.length));
            len = ByteUtils2.writeTlv((short) 114, tlv72, 0, dataOut, len, tlv72.length);
         }

         byte[] tlvDF31 = emvCore.EmvGetTlvData(57137);
         if (tlvDF31 != null) {
            Logger.logInfo(PbocFlow.class, "0xDF31[DataOut]:" + HexUtils.toHexString(tlvDF31, 0, tlvDF31.length));
            len = ByteUtils2.writeTlv((short) -8399, tlvDF31, 0, dataOut, len, tlvDF31.length);
         }

         byte[] tlv9F63 = emvCore.EmvGetTlvData(40803);
         if (tlv9F63 != null) {
            Logger.logInfo(PbocFlow.class, "0x9F63[DataOut]:" + HexUtils.toHexString(tlv9F63, 0, tlv9F63.length));
            len = ByteUtils2.writeTlv((short) -24733, tlv9F63, 0, dataOut, len, tlv9F63.length);
         }
      }

      // The 256-byte work buffer is cut to the written length. parseField55 only logs the
      // elements.
      byte[] field55 = new byte[len];
      System.arraycopy(dataOut, 0, field55, 0, len);
      Logger.logInfo(PbocFlow.class, "Field55: " + HexUtils.toHexSpaced(field55, len));
      this.parseField55(field55);
      app.capkRecords[55].success = true;
      app.capkRecords[55].data = field55;
      app.capkRecords[55].code = len;
      return 0;
   }

   public void setSelectedApp(int selectedApp) {
      if (selectedApp >= 0) {
         this.selectedApp = selectedApp;
      } else {
         this.selectedApp = 0;
      }

   }

   public void setIntent(Intent intent) {
      this.intent = intent;
   }

   /**
    * Builds the shorter reversal field 55: the TVR with length 5, then 9F1E and 9F10 when present,
    * cut to the written length.
    */
   public byte[] buildReverseField55() {
      Logger.logInfo(PbocFlow.class, "setReverseF55 ....");
      byte[] dataOut = new byte[256];
      int dataOutLen = ByteUtils2.writeTlv((short) 149, emvCore.EmvGetTlvData(149), 0, dataOut, 0, 5);
      byte[] tlv9F1E = emvCore.EmvGetTlvData(40734);
      if (tlv9F1E != null) {
         dataOutLen = ByteUtils2.writeTlv((short) -24802, tlv9F1E, 0, dataOut, dataOutLen, tlv9F1E.length);
      }

      byte[] tlv9F10 = emvCore.EmvGetTlvData(40720);
      if (tlv9F10 != null) {
         dataOutLen = ByteUtils2.writeTlv((short) -24816, tlv9F10, 0, dataOut, dataOutLen, tlv9F10.length);
      }

      byte[] dataOut2 = new byte[dataOutLen];
      System.arraycopy(dataOut, 0, dataOut2, 0, dataOutLen);
      String msg = HexUtils.toHexSpaced(dataOut2, dataOutLen);
      Logger.logInfo(PbocFlow.class, "revers55 = " + msg);
      return dataOut2;
   }

   /**
    * Maps kernel return codes to localized text. 0 and 5 both give the approval text that message
    * 9999 and putIcResult test for. -29, -9 and -4 share one message. Any code not listed gives
    * the generic "transaction terminated" text.
    */
   public String getErrorMessage(int ret) {
      Logger.logError(PbocFlow.class, "in ProcErr,ret=" + ret);
      String msg;
      switch(ret) {
      case -70022:
         msg = LanguageHelper.getInstance().chooseText("余额不足，交易失败", "The balance was insufficient and the transaction failed");
         break;
      case -70004:
         msg = LanguageHelper.getInstance().chooseText("该卡被列入黑名单", "The card was blacklisted");
         break;
      case -29:
      case -9:
      case -4:
         Logger.logInfo(PbocFlow.class, " %%%% 发生错误，交易终止");
         msg = LanguageHelper.getInstance().chooseText("发生错误,交易终止", "An error occurred and the transaction terminated");
         break;
      case -20:
         msg = LanguageHelper.getInstance().chooseText("记录文件不存在", "The record file does not exist");
         break;
      case -19:
         msg = LanguageHelper.getInstance().chooseText("无交易日志", "No transaction log");
         break;
      case -11:
         msg = LanguageHelper.getInstance().chooseText("交易拒绝", "Trading is not acceptable");
         break;
      case -10:
         msg = LanguageHelper.getInstance().chooseText("交易不被接受", "Trading is not acceptable");
         break;
      case -8:
         msg = LanguageHelper.getInstance().chooseText("超时,交易终止", "Timeout, trade terminates");
         break;
      case -7:
         msg = LanguageHelper.getInstance().chooseText("交易被取消,交易终止", "The transaction was cancelled and the transaction terminated");
         break;
      case -6:
         msg = LanguageHelper.getInstance().chooseText("没有找到应用,请使用磁条卡进行操作", "No application is found, please use the magnetic stripe card for operation");
         break;
      case -5:
         msg = LanguageHelper.getInstance().chooseText("应用被锁定", "Application locked");
         break;
      case -3:
         msg = LanguageHelper.getInstance().chooseText("IC 卡已被锁,交易终止", "The IC card has been locked and the transaction terminated");
         break;
      case -2:
         msg = LanguageHelper.getInstance().chooseText("IC 卡命令错误,交易终止", "IC card command error, transaction terminated");
         break;
      case -1:
         msg = LanguageHelper.getInstance().chooseText("读卡错误,请使用磁条卡进行操作", "Read card error, please use the magnetic stripe card to operate");
         break;
      case 0:
      case 5:
         msg = LanguageHelper.getInstance().chooseText("批准", "approval");
         break;
      default:
         msg = LanguageHelper.getInstance().chooseText("交易终止", "Trading terminates");
      }

      return msg;
   }

   /**
    * The first step of every transaction. It sets transaction channel 1, pushes terminal info and
    * parameters, preprocesses the amount and builds the application list. It then posts 102 on
    * success, 9998 for fallback errors or 9999 for any other error.
    */
   public void configureTerminal() {
      emvCore.EmvSetTransChannel(1);
      // Terminal info is read from the kernel only once. Later transactions start from the object
      // the previous one left.
      if (this.termInfo == null) {
         this.termInfo = emvCore.EmvGetTermInfo();
      }

      // Offline mode turns forced online off through the signature flag, and that flag then sets
      // bForcedOnline.
      if (app.cardReader.isOfflineMode()) {
         Logger.logInfo(PbocFlow.class, "设置不强制联机");
         app.cardReader.setSignatureRequired(false);
      } else {
         Logger.logInfo(PbocFlow.class, "设置强制联机");
         app.cardReader.setSignatureRequired(true);
      }

      if (app.cardReader.isSignatureRequired()) {
         this.termInfo.bForcedOnline = 1;
      } else {
         this.termInfo.bForcedOnline = 0;
      }

      this.termInfo.bTermEcSpt = 1;
      this.termInfo.bSurportPSESel = 1;
      this.termInfo.bBypassPIN = 1;
      // bTransType starts at 2. It becomes -109 (0x93) if AIDs are initialised, or else -108
      // (0x94) if only CAPKs are. The type switch below overrides both: for example, type 283
      // gives 16 whatever the flags are.
      this.termInfo.bTransType = 2;
      if (PosSettings.getInstance().aidInitialized) {
         this.termInfo.bTransType = -109;
      } else if (PosSettings.getInstance().capkInitialized) {
         this.termInfo.bTransType = -108;
      }

      this.termInfo.bHolderConfirm = 1;
      switch(app.cardReader.getOfflineCount()) {
      case 261:
         this.termInfo.bTransType = -110;
         break;
      case 283:
         this.termInfo.bTransType = 16;
         break;
      case 287:
      case 290:
         this.termInfo.bTransType = -111;
         break;
      case 288:
         this.termInfo.bTransType = -109;
         break;
      case 289:
         this.termInfo.bTransType = -108;
      }

      String msg = this.termInfo.toString();
      Logger.logInfo(PbocFlow.class, "设置到EMV内核的termInfo1:" + msg);
      emvCore.EmvSetTermInfo(this.termInfo);
      msg = emvCore.EmvGetTermInfo().toString();
      Logger.logInfo(PbocFlow.class, "终端参数1:" + msg);
      // Adds bit 0x40 to ExCapability[3]. Capability[1] becomes 0xE9 (-23), which already has bit
      // 0x20 set, so the OR leaves it at 0xE9.
      PosEmvParam posEmvParam = emvCore.EmvGetTermPara();
      posEmvParam.ExCapability[3] |= 0x40;
      posEmvParam.Capability[1] = -23;
      posEmvParam.Capability[1] |= 0x20;
      // The merchant name is written as GB2312 bytes over a field prefilled with GB2312 spaces, so
      // a shorter name ends up space-padded. A name longer than MerchName makes arraycopy throw
      // out of this method. On UnsupportedEncodingException, EmvSetTermPara is not called.
      String msgt = app.secureStorage.getMerchantName();

      try {
         byte[] msgt1 = msgt.getBytes("gb2312");
         byte[] blank = " ".getBytes("gb2312");
         Arrays.fill(posEmvParam.MerchName, blank[0]);
         System.arraycopy(msgt1, 0, posEmvParam.MerchName, 0, msgt1.length);
         emvCore.EmvSetTermPara(posEmvParam);
         Logger.logInfo(this.getClass(), "emv内核参数:" + emvCore.EmvGetTermPara().toString());
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      boolean cashCollection = app.cardReader.isOnline();
      Logger.logInfo(PbocFlow.class, " >>11mApp.mCurrTran.isCashCollection() : " + cashCollection);
      // Online mode blanks the amount before preprocessing, as message 1 already did.
      if (app.cardReader.isOnline()) {
         Logger.logInfo(PbocFlow.class, "金额的为 ：" + CommonConstants.EMPTY_TEXT);
         app.cardReader.setBalance(CommonConstants.EMPTY_TEXT);
      }

      String amtbt = app.cardReader.getBalance();
      Logger.logInfo(PbocFlow.class, " 111 交易金额  mApp.mCurrTran.getAmt()  : " + amtbt);
      String amtAfterProc = ByteUtils2.stripVersionZeros(app.cardReader.getBalance());
      Logger.logInfo(PbocFlow.class, "amtAfterProc : " + amtAfterProc);
      // The return of EmvPreProc is only recorded; the flow continues whatever it is.
      int iiret = emvCore.EmvPreProc(amtAfterProc);
      Logger.logInfo(PbocFlow.class, "iiret  :" + iiret);

      try {
         ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.logMode = 0;
      // Type 281 switches list creation and selection to the log variants and resets logIndex.
      if (app.cardReader.getOfflineCount() == 281) {
         this.logMode = 1;
         this.logIndex = 0;
      }

      Logger.logInfo(PbocFlow.class, "readlog = " + this.logMode);
      int num = emvCore.EmvGetAppListNum();
      Logger.logInfo(PbocFlow.class, "EmvGetAppListNum() = " + num);
      int ret2 = emvCore.EmvCreateAppList(this.logMode);
      Logger.logInfo(PbocFlow.class, "mPosEmv.EmvCreateAppList() >>>> ret :" + ret2);

      try {
         ServiceManager.getInstence().getPboc().setLastErrCode(ret2);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // List errors -6, -4, -2 and -1 mark fallback and go to 9998. Any other negative value goes
      // to 9999 with that value as the retry count.
      if (ret2 < 0) {
         switch(ret2) {
         case -6:
         case -4:
         case -2:
         case -1:
            Logger.logError(PbocFlow.class, "pls use the magcard");
            app.cardReader.setFallback(true);
            app.cardReader.setAuthCode(this.getErrorMessage(ret2));
            this.handler.sendEmptyMessage(9998);
            return;
         default:
            app.cardReader.setAuthCode(this.getErrorMessage(ret2));
            app.cardReader.setRetryCount(ret2);
            this.handler.sendEmptyMessage(9999);
         }
      } else {
         this.appListReady = true;
         this.handler.sendEmptyMessage(102);
      }
   }

   /**
    * Builds hex text from 71, the last transaction id, 05, the 12-digit amount (zeros if 9F02 is
    * missing) and a 3-digit currency, followed by two "2" digits.
    */
   public void buildTag71(String appLable) {
      String script71 = "";
      script71 = script71 + "71";
      script71 = script71 + app.cardReader.getLastTransactionId();
      script71 = script71 + "05";
      byte[] tlvTag9F02 = emvCore.EmvGetTlvData(40706);
      String amt = tlvTag9F02 != null ? HexUtils.toHexString(tlvTag9F02, 0, 6) : "000000000000";

      script71 = script71 + amt;
      tlvTag9F02 = emvCore.EmvGetTlvData(24362);
      if (tlvTag9F02 != null) {
         // Currency bytes 01 56 give "0156", and substring(1) keeps "156". A missing 5F2A gives
         // "000".
         script71 = script71 + HexUtils.toHexString(tlvTag9F02, 0, 2).substring(1);
      } else {
         script71 = script71 + "000";
      }

      script71 = script71 + "2";
      script71 = script71 + "2";
   }

   /**
    * Same layout as buildTag71, with 61 and 00 in place of 71 and 05, and ending after the
    * currency.
    */
   public void buildTag61(String tag91) {
      String str61 = "";
      str61 = str61 + "61";
      str61 = str61 + app.cardReader.getLastTransactionId();
      str61 = str61 + "00";
      byte[] tlvTag9F02 = emvCore.EmvGetTlvData(40706);
      String amt = tlvTag9F02 != null ? HexUtils.toHexString(tlvTag9F02, 0, 6) : "000000000000";

      str61 = str61 + amt;
      tlvTag9F02 = emvCore.EmvGetTlvData(24362);
      if (tlvTag9F02 != null) {
         str61 = str61 + HexUtils.toHexString(tlvTag9F02, 0, 2).substring(1);
      } else {
         str61 = str61 + "000";
      }

   }

   /**
    * Same host reply handling as message 9000. The reply comes from the stored intent; the argument
    * only reaches putIcResult.
    */
   public void processOnlineResult(Intent intent) {
      AuthResultIntent authResultIntent = new AuthResultIntent(this.intent);
      String msg = app.cardReader.getResponseText();
      Logger.logInfo(PbocFlow.class, "mApp.mCurrTran.getF39RetCode(): " + msg);
      String rspCode = authResultIntent.getRespCode();
      Logger.logError(PbocFlow.class, "RspCode = " + rspCode);
      // 00, 10, 11 and A2, A4, A5, A6 are sent as "00" with result 0. 01 is sent as itself with
      // result 0. Any other code is sent unchanged with result 3.
      if ("01".equals(rspCode)) {
         byte[] tlv90 = emvCore.EmvGetTlvData(90);
         new String(tlv90, 0, tlv90.length);
         this.onlineResult = 0;
      } else if (!"00".equals(rspCode) && !"10".equals(rspCode) && !"11".equals(rspCode)) {
         if (!"A2".equals(rspCode) && !"A4".equals(rspCode) && !"A5".equals(rspCode) && !"A6".equals(rspCode)) {
            this.onlineResult = 3;
         } else {
            this.onlineResult = 0;
            rspCode = "00";
         }
      } else {
         this.onlineResult = 0;
         rspCode = "00";
      }

      byte[] arpc = authResultIntent.getAuthCode() != null ? HexUtils.parseHex(authResultIntent.getAuthCode(), authResultIntent.getAuthCode().length()) : null;
      byte[] script = authResultIntent.getIcData() != null ? HexUtils.parseHex(authResultIntent.getIcData(), authResultIntent.getIcData().length()) : null;
      // Unlike message 9000, this method declines a reply that has no script data when
      // isPrintEnabled is true, before EmvOnlineTrans is called.
      if (script == null && app.cardReader.isPrintEnabled()) {
         app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易拒绝", "Transaction declined to"));
         app.cardReader.setRetryCount(-1);
         this.putIcResult(intent);
         return;
      }

      int arpcLen;
      if (arpc != null) {
         Logger.logError(PbocFlow.class, "ARPC:" + HexUtils.toHexString(arpc, 0, arpc.length));
         arpcLen = arpc.length;
      } else {
         arpcLen = 0;
      }

      int scriptLen;
      if (script != null) {
         Logger.logError(PbocFlow.class, "Script:" + HexUtils.toHexString(script, 0, script.length));
         scriptLen = script.length;
      } else {
         scriptLen = 0;
      }

      byte[] rspBytes = rspCode != null ? rspCode.getBytes() : null;
      String emptyText = "";
      int ret2 = emvCore.EmvOnlineTrans(this.onlineResult, rspBytes, "".getBytes(), 0, arpc, arpcLen, script, scriptLen);
      Logger.logInfo(PbocFlow.class, " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret2);

      try {
         ServiceManager.getInstence().getPboc().setLastErrCode(ret2);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The receipt text is read before the online step and written back after it. When
      // isPrintEnabled is true, a line with the card balance after recharge is added.
      String receiptText = app.cardReader.getReceiptText();
      byte[] tlv95 = emvCore.EmvGetTlvData(149);
      HashMap<String, String> dataOut = new HashMap<>();
      // Stored field 55 copies get the same TVR patch as in message 9000: the first "9505" element
      // is cut out and a new one is appended.
      dataOut = FileStore.loadMap("/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat");
      Logger.logInfo(PbocFlow.class, ">>>>>script data >>>>" + dataOut);
      if (dataOut != null) {
         Logger.logInfo(PbocFlow.class, ">>>>>script data f55>>>>");
         String grandtTotal = dataOut.get("field55");
         if (grandtTotal != null) {
            int index_f55 = grandtTotal.indexOf("9505");
            if (index_f55 >= 0) {
               grandtTotal = grandtTotal.substring(0, index_f55) + grandtTotal.substring(index_f55 + 14);
               FileStore.updateEntry(0, "/data/data/com.android.cuppos_aidl/ScriptResultoffline.dat", "field55", grandtTotal + "9505" + HexUtils.toHexString(tlv95, 0, tlv95.length).substring(0, 10));
            }
         }
      }

      if (dataOut != null) {
         dataOut.clear();
      }

      dataOut = FileStore.loadMap("/data/data/com.android.cuppos_aidl/reverse.dat");
      if (dataOut != null) {
         String grandtTotal = dataOut.get("field55");
         if (grandtTotal != null) {
            int index_f55 = grandtTotal.indexOf("9505");
            if (index_f55 >= 0) {
               grandtTotal = grandtTotal.substring(0, index_f55) + grandtTotal.substring(index_f55 + 14);
               FileStore.updateEntry(0, "/data/data/com.android.cuppos_aidl/reverse.dat", "field55", grandtTotal + "9505" + HexUtils.toHexString(tlv95, 0, tlv95.length).substring(0, 10));
            }
         }
      }

      if (app.cardReader.isPrintEnabled()) {
         int balance = emvCore.EmvReadEcBalance();
         app.cardReader.setMerchantName("" + balance);
         receiptText = receiptText + LanguageHelper.getInstance().chooseText("充值后卡片余额:" + ByteUtils2.formatCents(app.cardReader.getMerchantName()) + "\r\n", "Recharge the card balance:" + ByteUtils2.formatCents(app.cardReader.getMerchantName()) + "\r\n");
      }

      app.cardReader.setReceiptText(receiptText);
      byte[] scriptResult = emvCore.EmvGetScriptResult();
      if (scriptResult != null) {
         Logger.logError(PbocFlow.class, "scriptresult: " + HexUtils.toHexString(scriptResult, 0, scriptResult.length));
      } else {
         Logger.logError(PbocFlow.class, "criptresult  is null... ");
      }

      byte[] scriptResultTlv = new byte[256];
      int dataOutLen;
      if (scriptResult != null) {
         dataOutLen = ByteUtils2.writeTlv((short) -8399, scriptResult, 0, scriptResultTlv, 0, scriptResult.length);
      } else {
         dataOutLen = 0;
      }

      if (scriptResult != null) {
         // The script result TLV is saved under "scriptresult" with its exact written length, and
         // appended again when isReversal is true. The card data still gets the whole 256-byte
         // buffer.
         FileStore.saveValue("scriptresult", HexUtils.toHexString(scriptResultTlv, 0, dataOutLen));
         if (app.cardReader.isReversal()) {
            FileStore.appendValue("scriptresult", HexUtils.toHexString(scriptResultTlv, 0, dataOutLen));
         }
         app.cardReader.setCardData(scriptResultTlv);
      }

      if (app.cardReader.isPrintEnabled()) {
         byte[] tvr = emvCore.EmvGetTlvData(149);
         if (tvr != null && ((tvr[4] & 32) == 32 || (tvr[4] & 16) == 16)) {
            String txnAuthECString = new String(app.aidRecords[11].data);
            Logger.logInfo(PbocFlow.class, "Voucher: " + txnAuthECString);
            if (app.cardReader.getOfflineCount() == 290) {
               app.terminalInfo.setCode("106");
            }

            byte[] atcData1 = emvCore.EmvGetTlvData(40758);
            if (app.cardReader.isReversal()) {
               FileStore.appendValue("atc", "9F3602" + HexUtils.toHexString(atcData1, 0, atcData1.length));
            }

            app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易失败", "Transaction failure"));
            app.cardReader.setRetryCount(-1);
            this.putIcResult(intent);
            return;
         }
      }

      Logger.logInfo(PbocFlow.class, "  ret :" + ret2);
      // In the approval branch, bit 0x40 of the fifth TVR byte chooses buildTag71; otherwise
      // buildTag61 runs.
      if (ret2 == 0) {
         String aidInfo;
         if (app.aidRecords[11].data != null) {
            aidInfo = new String(app.aidRecords[11].data);
         } else {
            aidInfo = null;
         }

         byte[] tlv9F26 = emvCore.EmvGetTlvData(40742);
         String tag9F26 = tlv9F26 != null ? "9F2608" + HexUtils.toHexString(tlv9F26, 0, tlv9F26.length) : "";
         byte[] tlv9F27 = emvCore.EmvGetTlvData(40743);
         new StringBuilder(String.valueOf(tag9F26)).append("9F2701").append(HexUtils.toHexString(tlv9F27, 0, tlv9F27.length)).toString();
         byte[] tvr = emvCore.EmvGetTlvData(149);
         if (tvr != null) {
            if ((tvr[4] & 64) == 64) {
               this.buildTag71(aidInfo);
               String arpcTag = arpc != null ? "9F2608" + HexUtils.toHexString(arpc, 0, 8) : emptyText;
               new StringBuilder(String.valueOf(arpcTag)).append("9F270140").toString();
            } else {
               this.buildTag61(aidInfo);
            }
         }
      } else if (ret2 == -11) {
         new String(app.capkRecords[11].data);
         if (this.onlineResult == 0) {
            if (app.cardReader.isReversal()) {
               byte[] atcData1 = emvCore.EmvGetTlvData(40758);
               if (atcData1 != null) {
                  FileStore.appendValue("atc", "9F3602" + HexUtils.toHexString(atcData1, 0, atcData1.length));
               }
            }

            int type = app.cardReader.getOfflineCount();
            Logger.logError(PbocFlow.class, "mApp.mCurrTran.getType():" + type);
            boolean revoke = app.cardReader.isReversal();
            Logger.logError(PbocFlow.class, "mApp.mCurrTran.isRevoke():" + revoke);
            boolean ecBusiness = app.cardReader.isVoidAllowed();
            Logger.logError(PbocFlow.class, "mApp.mCurrTran.isbEcBusiness():" + ecBusiness);
            boolean transfer = app.cardReader.isPrintEnabled();
            Logger.logError(PbocFlow.class, "mApp.mCurrTran.isbTransfer():" + transfer);
            if (app.cardReader.isReversal() && !app.cardReader.isVoidAllowed()) {
               app.terminalInfo.setCode("106");
            }

            if (arpc == null) {
               app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
               app.cardReader.setRetryCount(-1);
               this.putIcResult(intent);
               return;
            }

            byte[] tvr = emvCore.EmvGetTlvData(149);
            if (tvr != null && (tvr[4] & 64) == 64) {
               app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("交易失败,请联系发卡行", "If the transaction fails, please contact the issuing bank"));
               app.cardReader.setRetryCount(-1);
               this.putIcResult(intent);
               return;
            }
         }
      }

      // Every remaining path ends here: the text comes from the kernel return, and a rejected host
      // code gives retry count -99.
      app.cardReader.setAuthCode(this.getErrorMessage(ret2));
      if (this.onlineResult == 3) {
         app.cardReader.setRetryCount(-99);
      } else {
         app.cardReader.setRetryCount(ret2);
      }

      this.putIcResult(intent);
   }

   /**
    * Turns the kernel's candidate applications into a result. No application reports code 771. A
    * single application after a successful list build is selected directly and the flow moves to
    * 100. Otherwise the names are reported as type 3 for the user, after which message 2 does the
    * selection. Exceptions report error 65297.
    */
   public void loadAppList() {
      try {
         int appnum = emvCore.EmvGetAppListNum();
         Logger.logInfo(this.getClass(), "appnum = " + appnum);
         byte[] name = new byte[100];

         if (appnum == 0) {
            Logger.logError(this.getClass(), "no app in Applist");
            app.cardReader.setAuthCode(LanguageHelper.getInstance().chooseText("应用列表不存在", "The application list does not exist"));
            Intent emvIntent = new Intent();
            emvIntent.putExtra("state", "PBOC");
            emvIntent.putExtra("code", 771);
            ResultDispatcher.getInstance().notifyResult(0, emvIntent, null);
            return;
         }

         if (appnum == 1 && this.appListReady) {
            int ret1;
            if (this.logMode == 0) {
               ret1 = emvCore.EmvSelectApp(0, 0);
            } else {
               ret1 = emvCore.EmvSelectAppForLog(0, 1, 0);
            }

            try {
               ServiceManager.getInstence().getPboc().setLastErrCode(ret1);
            } catch (Exception e) {
               e.printStackTrace();
            }

            // -4 and every other non-zero selection result report code 771 in the same way.
            if (ret1 == -4) {
               Intent emvIntent = new Intent();
               emvIntent.putExtra("state", "PBOC");
               emvIntent.putExtra("code", 771);
               ResultDispatcher.getInstance().notifyResult(0, emvIntent, null);
               return;
            }

            if (ret1 != 0) {
               Intent emvIntent = new Intent();
               emvIntent.putExtra("state", "PBOC");
               emvIntent.putExtra("code", 771);
               ResultDispatcher.getInstance().notifyResult(0, emvIntent, null);
               return;
            }

            this.handler.sendEmptyMessage(100);
            return;
         }

         // The ready list is only scanned to log the positions of A000000333 entries.
         PosEmvAppList[] list = emvCore.EmvGetReadyAppList();
         if (list != null) {
            Logger.logInfo(this.getClass(), "EMV_APPLIST-------1");

            for (int i = 0; i < list.length; ++i) {
               if ("A000000333".equals(HexUtils.toHexString(list[i].AID, 0, 5))) {
                  Logger.logInfo(this.getClass(), "EMV_APPLIST(i = " + i + ")");
               }
            }
         }

         // All 32 slots are cleared, so getAppNameList cannot pick up names left from an earlier,
         // longer list.
         for (int i = 0; i < 32; ++i) {
            this.appNames[i] = null;
         }

         // Missing names become a default label followed by the index; index 1 gives "Default
         // Settings: application1" in English. Every slot below appnum is therefore non-null.
         for (int i = 0; i < appnum; ++i) {
            Arrays.fill(name, (byte) 0);
            String appName = emvCore.EmvGetAppName(i);
            Logger.logInfo(this.getClass(), "EmvGetAppName(i = " + i + ") name:" + appName);
            if (appName == null) {
               this.appNames[i] = LanguageHelper.getInstance().chooseText("默认设置:应用", "Default Settings: application") + Integer.toString(i);
            } else {
               this.appNames[i] = appName;
            }
         }

         ResultDispatcher.getInstance().notifyWithData(3, getAppNameList());
      } catch (Exception e) {
         String errMsg = e.getMessage();
         Logger.logError(PbocFlow.class, "PBOC流程出错" + errMsg);
         Intent errorIntent = new Intent();
         errorIntent.putExtra("state", "PBOC");
         errorIntent.putExtra("code", 65297);
         ResultDispatcher.getInstance().notifyWithData(0, errorIntent);
      }
   }

   /**
    * Copies the names from index 0 up to the first null slot, 32 at most.
    */
   public List<String> getAppNameList() {
      Logger.logInfo(PbocFlow.class, "准备传递Applist---21");
      List<String> list = new ArrayList<>();
      int i = 0;

      while (i < this.appNames.length && this.appNames[i] != null) {
         ++i;
      }

      Logger.logInfo(PbocFlow.class, "准备传递Applist---22  i = " + i);

      for (int j = 0; j < i; ++j) {
         Logger.logInfo(PbocFlow.class, "provinces[i] = " + this.appNames[j]);
         list.add(this.appNames[j]);
      }

      Logger.logInfo(PbocFlow.class, "准备传递Applist---23");
      return list;
   }

   /**
    * Outside code posts messages 1, 2, 5, 7 and 9000 through this handler, since no code in this
    * class posts them.
    */
   public Handler getHandler() {
      return this.handler;
   }

   /**
    * Only logs each element and always returns 0. The next element starts at value offset plus
    * value length; the walk stops at a header parseTlvHeader rejects or a value past the end.
    */
   public int parseField55(byte[] tlvData) {
      Logger.logInfo(PbocFlow.class, "parseF55 ..");
      int lenAll = tlvData.length;
      Logger.logInfo(PbocFlow.class, "F55 len = " + lenAll);

      int len = 0;
      while (len < tlvData.length) {
         // header holds tag, value offset and value length
         short[] shorts = ByteUtils2.parseTlvHeader(tlvData, len);
         // A header is accepted only when it has three parts and its value fits in the array.
         // Example: bytes 9F 26 08 followed by 8 value bytes at offset 0 give value offset 3 and
         // length 8, so the next element starts at 11.
         if (shorts != null && shorts.length == 3 && tlvData.length >= shorts[1] + shorts[2]) {
            byte[] tdata1 = new byte[shorts[2]];
            System.arraycopy(tlvData, shorts[1], tdata1, 0, shorts[2]);
            // The tag is printed as the two bytes of the short in hex.
            String tag1 = HexUtil2.toHex(ByteUtils2.shortToBytes(shorts[0]), false);
            short tLen1 = shorts[2];
            String tdata2 = HexUtil2.toSpacedHex(tdata1);
            Logger.logInfo(PbocFlow.class, "TLVParse [" + tag1 + "][" + tLen1 + "][" + tdata2 + "]");
            len = shorts[1] + shorts[2];
         } else {
            break;
         }
      }

      return 0;
   }

   /**
    * Reads bits 0x30 of the given byte: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80 (-128) and 3
    * gives 0x20. Example: 0x90 masks to 0x10, shifts to 1 and returns 0x40.
    */
   public byte getCryptogramType(byte cryCode) {
      byte b = 0;
      switch((byte)((cryCode & 48) >> 4)) {
      case 0:
         b = 0;
         break;
      case 1:
         b = 64;
         break;
      case 2:
         b = -128;
         break;
      case 3:
         b = 32;
      }

      return b;
   }
}
