/*
 * Runs a contactless qPBOC card transaction on a PosEmvCoreManager kernel and reports each outcome
 * through ResultDispatcher, either as a code or as an Intent of card data. preProcess loads the
 * terminal settings and the amount, doQpbocTrans builds the application list and selects an
 * application, and doQpbocFlow or doSimpleFlow then run the kernel steps in order. doQpbocFlow
 * hands many outcomes to msgHandler by storing the kernel return code in cardReader's key index
 * and the next message number in its pin length, so each handler case takes its input from that
 * shared PosSettings state. setField55Bill assembles field 55 TLV data into capkRecords[55], where
 * the handler and the flows read it back, and some paths pass control on to PbocFlow's handler.
 */
package app.emv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.services.ServiceManager;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import app.terminal.AuthResultIntent;
import app.terminal.BalanceIntent;
import app.terminal.CardDataIntent;
import app.terminal.CardInfoIntent;
import app.terminal.CommonConstants;
import app.terminal.OnlineDataIntent;
import app.terminal.RecordIntent;
import app.terminal.ScriptResultIntent;
import app.emv2.ByteUtils2;
import app.emv2.BcdCodec;
import app.emv2.CardDataUtil;
import app.emv2.HexUtil2;
import app.emv2.HexUtils;
import app.emv2.PedKeyWriter;
import app.emv2.PosSettings;
import app.i18n.LanguageHelper;
import app.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static fields hold the kernel, the PosSettings state and the last card data, so every caller of
 * getInstance works on the same objects. The cardReader fields carry meanings set by this code:
 * retryCount is 0 after success and negative after failure, traceNumber holds the text to show,
 * merchantName the offline spendable amount, amount the PAN, tipAmount the card sequence number,
 * secondaryAmount the expiry, and offlineCount the transaction type, where 280 and 281 select the
 * balance and log queries.
 */
public class QpbocController {
  /**
   * Created and initialised with EmvEnvInit by getInstance, or by the two flows when they find it
   * null; the methods that use it do so without a null check.
   */
  public static PosEmvCoreManager emvCore;

  private static QpbocController instance;
  /**
   * Filled lazily by getInstance or replaced by setAppState; the flows and the handler keep their
   * transaction state in its cardReader and capkRecords.
   */
  private static PosSettings appState;
  /**
   * Set by handler case 9's ARQC branch (key index 2) from tag values, the track-2 PAN and the
   * field 55 record, then sent with result 64257.
   */
  public static CardInfoIntent cardData;
  /**
   * Replaced with an empty CardDataIntent at the start of every doSimpleFlow call and filled with
   * the PAN, track 2, sequence number and expiry as they are read.
   */
  public static CardDataIntent billData;
  // 选择应用时是否读取交易日志：0 不读取，1 读取
  private static int logReadMode = 0;
  // 为 false 时是查询余额或明细，选择应用不做 GPO
  private static boolean normalFlow = true;
  /**
   * Set true when the ARQC data is ready (case 9, key index 2), when case 0 passes a -5 result on,
   * and when case 12 switches to online; case 7 uses it to decide whether to build online data in
   * message 21. Nothing here sets it back to false.
   */
  public boolean transDone = false;//交易是否结束
  /**
   * Reset to 0 when a log query starts and written to the log in case 22; getLastTenLogs counts
   * with its own index instead.
   */
  private int logIndex = 0x00;
  /**
   * Runs ledOffTask 750 ms after a successful FDDA or a balance reply, on the main looper.
   */
  Handler delayHandler = new Handler(PosSettings.getInstance().context.getMainLooper());
  /**
   * Obtained from PbocFlow.getInstance the first time a case hands over (messages 10, 14 and 15)
   * and given the current kernel before each hand-over.
   */
  private PbocFlow helper = null;
  //主要的操作子处理函数
  private Handler msgHandler = new Handler(PosSettings.getInstance().context.getMainLooper()) {
    // One case per step of the flow. The step that posted the message leaves its return code in
    // cardReader.getKeyIndex(). 0 handles selection results. 1 finishes: it releases the core,
    // turns the LED off and beeps twice on failure. 4 handles terminal processing, 5 FDDA, 7 CVM,
    // 8 the online response, 9 the QPbocTrans result, 11 a result the flow cannot go on from and
    // 12 the offline-to-online check. 14 and 15
    // hand over to PbocFlow, 20 answers a balance query, 21 builds online data and 22 reads the
    // card log. Any exception in a case reports state "PBOC" with code 65297.
    @Override
    @SuppressLint("HandlerLeak")
    public void handleMessage(Message msg) {
      // Fetched once per message; cases 1, 9 and 21 use it for the LED and the beeper.
      PosAccessoryManager acc = PosAccessoryManager.getDefault();
      try {
        switch (msg.what) {
          case 0: {
            // The return code was stored as the key index before message 0 was posted; doQpbocFlow
            // maps read-record results 80 and 81 to -2 and -3 for this case, and any other nonzero
            // value ends with the other-interface text and message 1.
            int ret = appState.cardReader.getKeyIndex();
            if (ret == -2) {
              msgHandler.sendEmptyMessage(14);
              return;
            }
            if (ret == -3) {
              msgHandler.sendEmptyMessage(15);
              return;
            }
            if (ret == -5) {
              // Compares the first 8 bytes of tag 79 as hex; only for that one AID does -5 end
              // with the lack-of-balance text, and every other AID goes on to the ARQC path.
              if ("A000000333010106".equals(HexUtils.toHexString(emvCore.EmvGetTlvData(79), 0, 8))) {
                appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("余额不足", "Lack of balance"));
                appState.cardReader.setRetryCount(-1);
                msgHandler.sendEmptyMessage(1);
                return;
              }
              // The message is queued on the same main looper, so it runs after this case returns;
              // the key index set to 2 on the next line is therefore what case 9 reads, which
              // sends the card down its ARQC branch.
              msgHandler.sendEmptyMessage(9);
              appState.cardReader.setKeyIndex(2);
              transDone = true;
              return;
            }
            if (ret == -6) {
              appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("该卡被列入黑名单", "The card was blacklisted"));
              appState.cardReader.setRetryCount(-1);
              msgHandler.sendEmptyMessage(1);
              return;
            }
            if (ret != 0) {
              appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("请选择其他界面", "Please select other interfaces"));
              appState.cardReader.setRetryCount(-1);
              msgHandler.sendEmptyMessage(1);
              return;
            }
            return;
          }
          case 1: {
            // Ends the flow by releasing the kernel device and turning the LED off. Several cases
            // post this with a 10 ms delay after releasing the device themselves, so the release
            // can run twice.
            emvCore.EmvDevRelease();
            acc.setLed(240, false);
            // A negative retry count marks a failed transaction and gives two beeps 200 ms apart;
            // the sleep runs on the main looper and holds up every other message for that time.
            if (appState.cardReader.getRetryCount() < 0) {
              acc.setBeep(true, 1500, 500);
              try {
                Thread.currentThread().sleep(200);
              } catch (Exception e) {
                e.printStackTrace();
              }
              acc.setBeep(true, 1500, 500);
            }
            return;
          }
          case 4: {
            Logger.logError(getClass(), "TODOTERMPROCES");
            int ret = appState.cardReader.getKeyIndex();
            // Keeps the terminal-processing result as the retry count, so the default failure
            // leaves that kernel code rather than -1 for case 1 to test: a negative code beeps
            // twice, a positive one does not.
            appState.cardReader.setRetryCount(ret);
            switch (ret) {
              // -70009 is passed to PbocFlow through message 10; -70008 goes on to message 9 with
              // the same key index as its input.
              case -70009:
                msgHandler.sendEmptyMessage(10);
                return;
              case -70008:
                msgHandler.sendEmptyMessage(9);
                return;
              default:
                appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易失败", "Transaction failure"));
                emvCore.EmvDevRelease();
                msgHandler.sendEmptyMessageDelayed(1, 10);
                return;
            }
          }
          case 5: {//脱机数据校验
            Logger.logError(getClass(), "TODOFDDA");
            int ret = appState.cardReader.getKeyIndex();
            Logger.logError(getClass(), "QPbocFdda return: " + ret);
            // Only 0 counts as a passed offline check; any other code, including a key index of 1
            // left by case 9, goes to the offline-to-online test in message 12.
            if (ret == 0) {
              long refreshAmt = emvCore.QPbocGetAvailableOffSpdAmt();
              // Unlike case 6, the amount is stored even when the kernel returns -1.
              appState.cardReader.setMerchantName("" + refreshAmt);
              // 0x9F74
              byte[] data = emvCore.EmvGetTlvData(-24716);
              // Void is allowed only when the card returned the tag; setField55Bill later picks
              // its tag set from this flag.
              if (data != null) {
                appState.cardReader.setVoidAllowed(true);//设置是否允许有撤销
              } else {
                appState.cardReader.setVoidAllowed(false);//设置是否允许有撤销
              }
              appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易成功", "A successful deal"));
              appState.cardReader.setRetryCount(0);
              msgHandler.sendEmptyMessageDelayed(1, 0);
              return;
            }
            msgHandler.sendEmptyMessageDelayed(12, 0);
            return;
          }
          case 6: {
            emvCore.EmvDevRelease();
            appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易成功", "A successful deal"));
            appState.cardReader.setRetryCount(0);
            // Stores the offline spendable amount only when the kernel returns something other
            // than -1, leaving the previous value otherwise.
            long refreshAmt = emvCore.QPbocGetAvailableOffSpdAmt();
            if (refreshAmt != -1) {
              appState.cardReader.setMerchantName("" + refreshAmt);
            }
            msgHandler.sendEmptyMessageDelayed(1, 10);
            return;
          }
          case 7: {
            // Runs cardholder verification and publishes its code through setLastErrCode; an
            // exception from that publication is only printed.
            int ret = emvCore.QPbocDoCvm();
            Logger.logError(getClass(), "TODOCVM");
            Logger.logError(getClass(), "ret = " + ret);

            //设置错误信息到界面
            try {
              ServiceManager.getInstence().getPboc().setLastErrCode(ret);
            } catch (Exception e) {
              e.printStackTrace();
            }
            // Any code but -70005 while the transaction is still open goes to message 21 to build
            // online data; once transDone is set, or for -70005, the sign of the code decides
            // between the notification below and the PIN failure code 770.
            if (ret != -70005 && !transDone) {
              msgHandler.sendEmptyMessage(21);
              return;
            }
            if (ret >= 0) {
              //是否需要进行联机
              if (appState.terminalInfo.isEnabled()) {
                // preProcess sets terminalInfo to disabled, so notification 6 is sent only if it
                // has been enabled again since.
                ResultDispatcher.getInstance().notifyResult(6, true, 3); // 3金额tips
              }
              return;
            }
            Logger.logError(getClass(), "输入联机pin失败");
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", 770);
            ResultDispatcher.getInstance().notifyWithData(0, intent);
            return;
          }
          case 8: {
            Logger.logError(getClass(), "TOSENDFINALREQ");
            // Reads the host response code from requestIntent; the approved codes are folded into
            // "00" below.
            AuthResultIntent authIntent = new AuthResultIntent(requestIntent);
            String transRsp = authIntent.getRespCode();
            Logger.logError(getClass(), "PosRspCode = " + transRsp);
            Logger.logError(getClass(), "联机后处理---1");
            if ("01".equals(transRsp)) {
              byte[] b = emvCore.EmvGetTlvData(90);
              String name = new String(b, 0, b.length);
            } else if ("00".equals(transRsp)
                || "10".equals(transRsp)
                || "11".equals(transRsp)
                || "A2".equals(transRsp)
                || "A4".equals(transRsp)
                || "A5".equals(transRsp)
                || "A6".equals(transRsp)
                ) {
              // Reassigning the literal is what makes the reference comparison further down
              // succeed: transRsp == "00" compares identity, and only this literal, not an equal
              // string taken from the response, is sure to match.
              transRsp = "00";
            }

            long refreshAmt = emvCore.QPbocGetAvailableOffSpdAmt();
            if (refreshAmt != -1) {
              // The amount is in minor units and divided by 100.0 for display, so 12345 shows as
              // 123.45; -1 marks a failed read and sets the retry count to -1, which makes case 1
              // beep twice.
              appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("可用脱机消余额:" + refreshAmt / 100.0 + "元", "The unbalance can be used offline:" + refreshAmt / 100.0 + "yuan"));
              appState.cardReader.setRetryCount(0);
            } else {
              appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("获取可用脱机消余额失败", "Obtain the available offline cancellation balance failed"));
              appState.cardReader.setRetryCount(-1);
            }

            // Approved responses send the receipt tags, TC, issuer script and reversal field with
            // result 513; any other code sends result 516 with no data. Both paths end with
            // message 1 after 10 ms.
            if (transRsp == "00") {
              byte[] data = emvCore.EmvGetTlvData(149);
              String tvr = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(155);
              String tsi = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(-24794);
              String tc = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(132);
              String aid = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(-24778);
              String atc = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              byte[] apn = emvCore.EmvGetTlvData(80);
              String appLabel;
              if (apn != null) {
                try {
                  appLabel = new String(apn, "GBK");
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                  appLabel = null;
                }
              } else {
                appLabel = null;
              }
              apn = emvCore.EmvGetTlvData(-223);
              String apnName;
              if (apn != null) {
                try {
                  apnName = new String(apn, "GBK");
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                  apnName = null;
                }
              } else {
                apnName = null;
              }
              data = emvCore.EmvGetTlvData(-24816);
              String iad = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(130);
              String aip = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(24372);
              String sSerNo = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(-24777);
              String strUnpredict = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(-24780);
              String strcvmr = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
              data = emvCore.EmvGetTlvData(-24781);
              String strterm_Cap = data != null ? HexUtils.toHexString(data, 0, data.length) : null;

              Intent scriptRecord = new Intent();
              scriptRecord.putExtra("TC", tc);
              scriptRecord.putExtra("TVR", tvr);
              scriptRecord.putExtra("AID", aid);
              scriptRecord.putExtra("ATC", atc);
              scriptRecord.putExtra("TSI", tsi);
              scriptRecord.putExtra("APP_LABEL", appLabel);
              scriptRecord.putExtra("APN", apnName);
              scriptRecord.putExtra("IAD", iad);
              scriptRecord.putExtra("AIP", aip);
              scriptRecord.putExtra("CSN", sSerNo);
              scriptRecord.putExtra("Unpr Num", strUnpredict);
              scriptRecord.putExtra("CVMR", strcvmr);
              scriptRecord.putExtra("Term Cap", strterm_Cap);
              ScriptResultIntent scriptIntent = new ScriptResultIntent(scriptRecord);
              scriptIntent.setResult(0);

              data = emvCore.EmvGetTlvData(-24794);
              if (data != null) {
                Logger.logInfo(getClass(), "0x9F26[outdata]:" + data);
                // Takes only the first 8 bytes of tag 9F26 as the TC data.
                scriptIntent.setTcData(HexUtils.toHexString(data, 0, 8));
              }

              Logger.logInfo(getClass(), "[getIssuerScript]:" + appState.cardReader.getCardData());
              // The issuer script bytes come from cardReader's card data; when that is null no
              // script data is set.
              if (appState.cardReader.getCardData() != null) {
                scriptIntent.setScriptData(HexUtils.toHexString(appState.cardReader.getCardData(), 0, appState.cardReader.getCardData().length));
              }
              Logger.logInfo(getClass(), "onTransactionResult----11");
              Logger.logInfo(getClass(), "onTransactionResult----22");

              // buildReverseField55 reads TVR, 9F1E and IAD fresh from the kernel, so the reversal
              // field reflects the state after the online response.
              byte[] revData = buildReverseField55();
              Logger.logInfo(getClass(), "onTransactionResult----33");

              scriptIntent.setReversalData(HexUtils.toHexString(revData, 0, revData.length));
              Logger.logInfo(getClass(), "onTransactionResult----44");

              ResultDispatcher.getInstance().notifyResult(8, 513, scriptIntent.getIntent());
            } else {
              ResultDispatcher.getInstance().notifyResult(8, 516, null);
            }
            msgHandler.sendEmptyMessageDelayed(1, 10);
            return;
          }
          case 9: {
            Logger.logError(getClass(), "TODOQPBOCTRANS");
            int ret = appState.cardReader.getKeyIndex();
            // Query transactions are routed by type before the code is looked at: 280 goes to the
            // balance reply (20) and 281 to log reading (22), since doQpbocFlow posts message 9
            // for both right after application selection.
            if (appState.cardReader.getOfflineCount() == 280) {//查询余额
              msgHandler.sendEmptyMessage(20);
              return;
            }
            if (appState.cardReader.getOfflineCount() == 281) {//查询明细
              msgHandler.sendEmptyMessage(22);
              return;
            }
            switch (ret) {
              // 0 is a decline: the device is released, the offline amount is only logged, and the
              // failure text with retry count -1 leads to two beeps in case 1.
              case 0: {
                emvCore.EmvDevRelease();
                Logger.logError(getClass(), "trans denil");
                long refreshAmt = emvCore.QPbocGetAvailableOffSpdAmt();
                if (refreshAmt != -1) {
                  Logger.logInfo(QpbocController.class, "可用脱机消余额: " + refreshAmt);
                }
                appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易拒绝", "Transaction declined to"));
                appState.cardReader.setRetryCount(-1);
                msgHandler.sendEmptyMessageDelayed(1, 10);
                return;
              }
              case 1: {
                Logger.logError(getClass(), "AC_TC");
                emvCore.QPbocDoCvm();
                // Runs CVM and record reading as doQpbocFlow does inline, but releases the device
                // before checking the read code: 80 and 81 hand over to PbocFlow, 0 beeps and
                // continues with message 5, and anything else fails.
                int readRet = emvCore.QPbocReadRecordData();
                emvCore.EmvDevRelease();

                Logger.logError(getClass(), "QPbocReadRecordData return :" + readRet);
                try {
                  ServiceManager.getInstence().getPboc().setLastErrCode(readRet);
                } catch (Exception e) {
                  e.printStackTrace();
                }

                if (readRet == 80) {
                  msgHandler.sendEmptyMessageDelayed(14, 10);
                  return;
                }
                if (readRet == 81) {
                  msgHandler.sendEmptyMessageDelayed(15, 10);
                  return;
                }
                if (readRet == 0) {
                  acc.setBeep(true, 1500, 500);
                  String strError = "请移卡 TC";
                  Logger.logError(getClass(), strError);
                  // Case 5 reads the key index, which still holds this case's 1, so unless the
                  // index changes meanwhile it goes on to the offline-to-online check in message
                  // 12.
                  msgHandler.sendEmptyMessageDelayed(5, 10);
                  return;
                }
                appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易失败", "Transaction failure"));
                appState.cardReader.setRetryCount(-1);
                msgHandler.sendEmptyMessageDelayed(1, 10);
                return;
              }
              case 2: {
                Logger.logError(getClass(), "请移卡 ARQC");
                // Builds field 55 into capkRecords[55] first, since cardData.setIcData below reads
                // that record; for transaction types setField55Bill does not accept, the record
                // keeps whatever an earlier call left.
                setField55Bill();
                byte[] data = emvCore.EmvGetTlvData(149);
                String tvr = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(155);
                String tsi = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(40742);
                String tc = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(132);
                String aid = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(40758);
                String atc = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                byte[] apn = emvCore.EmvGetTlvData(80);
                String APP_LABEL;
                if (apn != null) {
                  try {
                    APP_LABEL = new String(apn, "GBK");
                  } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    APP_LABEL = null;
                  }
                } else {
                  APP_LABEL = null;
                }
                byte[] temp = emvCore.EmvGetTlvData(65313);
                String APN;
                if (temp != null) {
                  try {
                    APN = new String(temp, "GBK");
                  } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    APN = null;
                  }
                } else {
                  APN = null;
                }
                data = emvCore.EmvGetTlvData(40720);
                String iad = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(130);
                String aip = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(24372);
                String sSerNo = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(40759);
                String strUnpredict = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(40756);
                String strcvmr = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                data = emvCore.EmvGetTlvData(40755);
                String strterm_Cap = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
                // TVR and TSI are kept in cardReader as tvr and printTitle; doQpbocTrans resets
                // them to zeros at the start of each transaction.
                appState.cardReader.setTvr(tvr);
                appState.cardReader.setPrintTitle(tsi);

                Intent intent = new Intent();
                intent.putExtra("TC", tc);
                intent.putExtra("TVR", tvr);
                intent.putExtra("AID", aid);
                intent.putExtra("ATC", atc);
                intent.putExtra("TSI", tsi);
                Logger.logInfo(getClass(), "APP_LABEL = " + APP_LABEL);
                intent.putExtra("APP_LABEL", APP_LABEL);
                intent.putExtra("APN", APN);
                intent.putExtra("IAD", iad);
                intent.putExtra("AIP", aip);
                intent.putExtra("CSN", sSerNo);
                intent.putExtra("Unpr Num", strUnpredict);
                intent.putExtra("CVMR", strcvmr);
                intent.putExtra("Term Cap", strterm_Cap);
                cardData = new CardInfoIntent(intent);
                cardData.setIcData(HexUtils.toHexString(appState.capkRecords[55].data, 0
                    , appState.capkRecords[55].code));
                appState.cardReader.setVoidAllowed(false);

                //清空最小限额
                appState.cardReader.setMinAmountLimit(0);
                transDone = true;

                byte[] track2 = emvCore.EmvGetTlvData(87);
                // Converts track 2 into hex characters, two per byte, so a 19-byte value becomes
                // 38 characters; the PAN, masked PAN, trimmed track and expiry are all parsed from
                // that char array.
                byte[] track2array = track2 != null ? BcdCodec.bytesToHexChars(track2, 0, track2.length * 2, false) : null;
                if (track2array != null) {
                  Logger.logInfo(getClass(), "0x57[strac2] length = " + track2array.length);
                  cardData.setPan(CardDataUtil.readPrefix(track2array, track2array.length));
                  // The PAN is also copied to the verifier, whose delimited string is passed to
                  // ServiceManager.setTag a few lines below.
                  PosSettings.getInstance().verifier.cardNo = cardData.getPan();
                  appState.cardReader.setAmount(CardDataUtil.readPrefix(track2array, track2array.length));

                  cardData.setMaskedPan(CardDataUtil.maskPan(CardDataUtil.readPrefix(track2array, track2array.length), true));
                  String track2Str = HexUtil2.trimTrailingF(new String(track2array));
                  cardData.setTrack2(track2Str);
                  cardData.setExpiredDate(CardDataUtil.extractExpiry(track2array));

                  String maskedpan = cardData.getMaskedPan();
                  Logger.logInfo(QpbocController.class, "maskedpan = " + maskedpan);

                  String expireddate = cardData.getExpiredDate();
                  Logger.logInfo(QpbocController.class, "expireddate = " + expireddate);
                } else {
                  // Without track 2 the PAN slot in cardReader is cleared and cardData gets no
                  // PAN.
                  appState.cardReader.setAmount(null);
                }

                byte[] cardSeqNo = emvCore.EmvGetTlvData(24372);
                if (cardSeqNo != null) {
                  Logger.logInfo(getClass(), "0x5F34[cardseqno]:" + HexUtils.toHexString(cardSeqNo, 0, cardSeqNo.length));
                  cardData.setCardSeqNum(HexUtils.toHexString(cardSeqNo, 0, cardSeqNo.length));
                }
                // 设置tag
                ServiceManager.getInstence().setTag(PosSettings.getInstance().verifier.toDelimitedString());

                PosAccessoryManager.getDefault().setBeep(true, 3000, 100);
                // Beeps once and sends the card data with result 64257; no message follows, so the
                // device is not released in this branch.
                ResultDispatcher.getInstance().notifyResult(8, 64257, cardData.getIntent());
                return;
              }
              case 80:
                emvCore.EmvDevRelease();
                msgHandler.sendEmptyMessageDelayed(14, 10);
                return;
              case 81:
                emvCore.EmvDevRelease();
                msgHandler.sendEmptyMessageDelayed(15, 10);
                return;
              default:
                // Codes other than 0, 1, 2, 80 and 81 end in message 11, which reports code 65282.
                msgHandler.sendEmptyMessage(11);
                return;
            }
          }
          case 10: {
            if (helper == null)
              helper = PbocFlow.getInstance();
            helper.setEmvCore(emvCore);
            // Message 51 to PbocFlow's handler continues the transaction there with this kernel
            // instance.
            helper.getHandler().sendEmptyMessage(51);
            return;
          }
          case 11: {
            appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易失败", "Transaction failure"));
            appState.cardReader.setRetryCount(-1);
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", 65282);
            ResultDispatcher.getInstance().notifyWithData(0, intent);
            msgHandler.sendEmptyMessageDelayed(1, 10);
            return;
          }
          case 12: {
            // -70010 switches to an online transaction, -70001 fails through message 11, and every
            // other code is a decline that saves the offline amount when known.
            int ret = emvCore.QPbocIfOffToOnline();
            if (ret == -70010) {
              Logger.logError(getClass(), "脱机交易失败,转联机");
              // Type 258 is the value preProcess checks for the forced-online setup, and
              // setField55Bill accepts it.
              appState.cardReader.setOfflineCount(258);
              appState.cardReader.setVoidAllowed(false);
              byte[] pan = emvCore.EmvGetTlvData(90);
              if (pan != null) {
                // Both the trimmed tag 90 value and the track-2 prefix are written as the PAN; the
                // track-2 value wins when present, and without track 2 the slot ends null.
                String pannum = ByteUtils2.trimTrailingF(HexUtils.toHexString(pan, 0, pan.length));
                appState.cardReader.setAmount(pannum);
              }
              byte[] track2 = emvCore.EmvGetTlvData(87);
              if (track2 != null) {
                String track21 = HexUtils.toHexString(track2, 0, track2.length);
                // The payload holds the ASCII bytes of the hex string, not the raw track-2 bytes.
                appState.cardReader.setPayload(HexUtils.toHexString(track2, 0, track2.length).getBytes());
                // Everything before the first D of the hex track-2 string is taken as the PAN, so
                // 6212345678901234D... gives 6212345678901234; a track without a D throws here and
                // ends in the 65297 report.
                String track22 = track21.substring(0, track21.indexOf("D"));
                appState.cardReader.setAmount(track22);
              } else {
                appState.cardReader.setAmount(null);
              }
              byte[] seqNo = emvCore.EmvGetTlvData(24372);
              if (seqNo != null) {
                Logger.logError(getClass(), " " + HexUtils.toHexString(seqNo, 0, seqNo.length));
                appState.cardReader.setTipAmount(HexUtils.toHexString(seqNo, 0, seqNo.length));
              } else {
                appState.cardReader.setTipAmount(null);
              }
              // CUP is the default label only when nothing set one earlier; case 21 sets it from
              // the AID prefix.
              if (appState.cardReader.getBatchNumber() == null) {
                appState.cardReader.setBatchNumber("CUP");
              }
              byte[] expireDate = emvCore.EmvGetTlvData(24356);
              if (expireDate != null) {
                Logger.logError(getClass(), " " + HexUtils.toHexString(expireDate, 0, expireDate.length));
                appState.cardReader.setSecondaryAmount(HexUtils.toHexString(expireDate, 0, expireDate.length));
              }
              appState.cardReader.setMinAmountLimit(0);
              // No further message is posted from this branch.
              transDone = true;
              return;
            }
            if (ret == -70001) {
              msgHandler.sendEmptyMessage(11);
              return;
            }
            Logger.logError(getClass(), "交易拒绝");
            Logger.logError(getClass(), "trans denil");
            emvCore.EmvDevRelease();
            long refreshAmt = emvCore.QPbocGetAvailableOffSpdAmt();
            if (refreshAmt != -1) {
              appState.cardReader.setMerchantName("" + refreshAmt);
            }
            appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易拒绝", "Transaction declined to"));
            appState.cardReader.setRetryCount(-1);
            msgHandler.sendEmptyMessageDelayed(1, 10);
            return;
          }
          case 14: {
            if (helper == null)
              helper = PbocFlow.getInstance();
            // Switches the kernel to transaction channel 1 before PbocFlow's message 1 takes over;
            // preProcess uses channel 4 for this flow.
            emvCore.EmvSetTransChannel(1);
            helper.setEmvCore(emvCore);
            appState.cardReader.setMaxAmountLimit(CommonConstants.FLAG_TWO);
            helper.getHandler().sendEmptyMessage(1);
            return;
          }
          case 15: {
            if (helper == null)
              helper = PbocFlow.getInstance();
            appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("被磁条打断，请使用磁条进行交易", "To be interrupted by a magnetic stripe, use a magnetic stripe for the transaction"));
            helper.setEmvCore(emvCore);
            // Message 9998 to PbocFlow follows the text telling the user to use the magnetic
            // stripe.
            helper.getHandler().sendEmptyMessage(9998);
            return;
          }
          case 20: {//查询余额
            // The balance is read through ServiceManager's card service, not emvCore, from the tag
            // the log labels 9F79.
            byte[] bf = ServiceManager.getInstence().getCard().getEmvData(40825);
            Logger.logInfo(getClass(), "9F79为:" + (bf == null ? "null" : HexUtils.toHexSpaced(bf, bf.length)));
            long balance = -1;
            // The hex digits are parsed as a decimal number, so bytes 00 00 00 01 23 45 give
            // "000000012345" and a balance of 12345; a hex digit A to F or a value above
            // Integer.MAX_VALUE throws and ends in the 65297 report. Only a missing tag leaves -1
            // and the 65292 reply.
            if (bf != null) balance = Integer.parseInt(HexUtils.toHexString(bf, 0, bf.length));
            Logger.logInfo(getClass(), "查询余额为:" + balance);
            if (balance < 0) {
              Intent intent = new Intent();
              intent.putExtra("state", "PBOC");
              intent.putExtra("code", 65292);
              ResultDispatcher.getInstance().notifyWithData(0, intent);
              return;
            }

            delayHandler.postDelayed(ledOffTask, 750);

            BalanceIntent balanceIntent = new BalanceIntent(new Intent());
            appState.cardReader.setMerchantName(balance + "");
            bf = ServiceManager.getInstence().getCard().getEmvData(40785);
            if (bf != null) {
              Logger.logInfo(getClass(), "9F51tagbytes:" + HexUtils.toHexSpaced(bf, bf.length));
              // The currency comes from tag 9F51 when present and "0156" otherwise, and the
              // balance is narrowed to int.
              balanceIntent.withCurrencyAndBalance(HexUtils.toHexString(bf, 0, bf.length), (int) balance);
            } else {
              Logger.logInfo(getClass(), "9F51获取为null");
              balanceIntent.withCurrencyAndBalance("0156", (int) balance);
            }
            ResultDispatcher.getInstance().notifyWithData(10, balanceIntent.getIntent());
            return;
          }
          case 21: {//准备联机数据
            String aidHex = "";
            OnlineDataIntent onlineIntent = new OnlineDataIntent(new Intent());
            byte[] data = emvCore.EmvGetTlvData(79);
            if (data != null) {
              aidHex = HexUtils.toHexString(data, 0, data.length);
            }
            // The AID prefixes are distinct, so at most one label is set; an AID with none of them
            // keeps the previous batch number.
            if (aidHex.startsWith("A000000003")) {
              appState.cardReader.setBatchNumber("VIS");
            }
            if (aidHex.startsWith("A000000004")) {
              appState.cardReader.setBatchNumber("MCC");
            }
            if (aidHex.startsWith("A000000005")) {
              appState.cardReader.setBatchNumber("MAE");
            }
            if (aidHex.startsWith("A000000065")) {
              appState.cardReader.setBatchNumber("JCB");
            }
            if (aidHex.startsWith("A000000333")) {
              appState.cardReader.setBatchNumber("CUP");
            }
            Logger.logError(getClass(), "准备联机!");
            acc.setLedFlash(32, 500, 500);
            setField55Bill();
            Logger.logError(getClass(), "准备数据1");
            data = emvCore.EmvGetTlvData(-24794);
            if (data != null) {
              onlineIntent.setTcData(HexUtils.toHexString(data, 0, data.length));
            }
            Logger.logError(getClass(), "准备数据2");
            data = emvCore.EmvGetTlvData(-8399);
            if (data != null) {
              // Only the first byte of tag DF31 is passed on.
              onlineIntent.setAaResult(data[0]);
            }
            Logger.logError(getClass(), "准备数据3");
            data = emvCore.EmvGetTlvData(24372);
            if (data != null) {
              onlineIntent.setCardSeqNum(HexUtils.toHexString(data, 0, data.length));
            }
            Logger.logError(getClass(), "准备数据4");
            data = emvCore.EmvGetTlvData(90);
            if (data != null) {
              onlineIntent.setPan(HexUtils.toHexString(data, 0, data.length));
            }
            Logger.logError(getClass(), "准备数据5");
            // Uses the field 55 record that setField55Bill just filled, read only up to its code
            // length.
            onlineIntent.setIcData(HexUtils.toHexString(appState.capkRecords[55].data, 0, appState.capkRecords[55].code));
            Logger.logError(getClass(), "准备数据6");
            byte[] scriptResult = emvCore.EmvGetScriptResult();
            if (scriptResult != null) {
              // When the kernel has a script result, the reversal data is field 55 followed by the
              // script result, both as hex; otherwise none is set.
              onlineIntent.setReversalData(HexUtils.toHexString(appState.capkRecords[55].data, 0, appState.capkRecords[55].code)
                  + HexUtils.toHexString(scriptResult, 0, scriptResult.length));
            }
            ResultDispatcher.getInstance().notifyWithData(7, onlineIntent.getIntent());
            return;
          }
          case 22: {//查询明细
            RecordIntent recordIntent = new RecordIntent(new Intent());
            Logger.logInfo(getClass(), "开始读取交易明细数据");
            Logger.logInfo(getClass(), "iLogIndex :" + logIndex);

            // 读取交易明细
            List<String> recordList = getLastTenLogs();
            // Records are stored by position starting at 0, and the count equals the list size,
            // which is 0 when the first read already fails.
            for (int i = 0; i < recordList.size(); i++) {
              recordIntent.setRecord(i, recordList.get(i));
            }
            recordIntent.setRecordCount(recordList.size());
            ResultDispatcher.getInstance().notifyWithData(11, recordIntent.getIntent());
            return;
          }
          default:
            return;
        }
      } catch (Exception e) {
        // Any exception in a case ends with this report, and the catch posts no further message,
        // so case 1's release and LED reset do not follow from here.
        Intent intent = new Intent();
        intent.putExtra("state", "PBOC");
        intent.putExtra("code", 65297);
        ResultDispatcher.getInstance().notifyWithData(0, intent);
      }
    }
  };
  /**
   * Read by case 8 to build the AuthResultIntent that holds the host response code.
   */
  private Intent requestIntent = null;//发送的请求

  /**
   * Posted through delayHandler 750 ms after a successful FDDA or a balance reply to turn that LED
   * off.
   */
  Runnable ledOffTask = new Runnable() {
    @Override
    public void run() {
      // 熄灭灯
      PosAccessoryManager.getDefault().setLed(112,
          false);
    }

  };


  /**
   * Lazily creates the shared state, the single instance and the kernel, in that order; the field
   * initialisers read PosSettings.getInstance().context, so the context must exist before the
   * first call. EmvEnvInit runs only while emvCore is still null.
   */
  public static QpbocController getInstance() {
    if (appState == null) {
      appState = PosSettings.getInstance();
    }
    if (instance == null) {
      Logger.logInfo(QpbocController.class, "实例化QPbocActivity");
      instance = new QpbocController();
    }
    if (emvCore == null) {
      Logger.logInfo(QpbocController.class, "初始化emv内核");
      emvCore = PosEmvCoreManager.getDefault();
      emvCore.EmvEnvInit();
    }
    return instance;
  }

  /**
   * Reads card log records 1 through 99 in order and stops at the first null result or exception,
   * so it returns up to 99 entries, and an empty list when record 1 is missing. Exceptions are
   * logged, not thrown.
   */
  private List<String> getLastTenLogs() {
    Logger.logInfo(QpbocController.class, "getLastTenDetailInquiryInfo() >>>>>");
    List<String> mList = new ArrayList<String>();
    String strDetailLog = null;
    String tmp;
    for (int i = 1; i < 100; i++) {
      Logger.logInfo(QpbocController.class, "读取第" + i + "条记录");
      try {
        strDetailLog = emvCore.EmvReadCardLog(i);
      } catch (Exception e) {
        tmp = e.getMessage();
        Logger.logInfo(QpbocController.class, "读取日志出现异常 = " + tmp);
        strDetailLog = null;
      }
      Logger.logInfo(QpbocController.class, "detailLog = " + strDetailLog);
      if (strDetailLog == null) {
        Logger.logInfo(QpbocController.class, "log is null ....");
        break;
      } else {
        mList.add(strDetailLog);
      }
    }
    Logger.logInfo(QpbocController.class, "end getLastTenDetailInquiryInfo()");
    return mList;
  }

  /**
   * Sets the kernel up before a transaction: channel 4, supported functions, forced-online
   * attributes for type 258, transaction type, capabilities, merchant name and then the amount.
   * Returns -1 when EmvPreProc fails and 0 otherwise; the earlier steps report no failure.
   */
  public int preProcess(String preAmount) {
    Logger.logInfo(QpbocController.class, "DoPreProc>>>>>>  strAmt :" + preAmount);
    emvCore.EmvSetTransChannel(4);
    // With PosSettings.enabled true only qPBOC is supported; doQpbocFlow clears the flag after a
    // -70001 result and calls this again, which adds SUPPORT_PICC.
    if (PosSettings.getInstance().enabled)
      emvCore.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC);
    else {
      emvCore.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC | PosEmvCoreManager.SUPPORT_PICC);
    }
    // Disables terminalInfo at the start of each transaction; handler case 7 reads it.
    appState.terminalInfo.setEnabled(false);
    int transType = appState.cardReader.getOfflineCount();
    Logger.logInfo(QpbocController.class, "mApp.mCurrTran.getType() = " + transType);
    // Only type 258 changes the transaction attributes. In offline mode bit 0x80 of the second
    // byte is cleared and ICC support is added; otherwise bits 0x36 of the first byte and 0x80 of
    // the second are set, so bytes 0x40 and 0x00 become 0x76 and 0x80.
    if (appState.cardReader.getOfflineCount() == 258) {
      if (appState.cardReader.isOfflineMode()) {
        Logger.logInfo(QpbocController.class, "不强制联机");
        byte[] TransAttrs = emvCore.QPbocGetTerminalTransAttr();
        TransAttrs[1] &= ~0x80;
        emvCore.QPbocSetTerminalTransAttr(TransAttrs);
        emvCore.EmvSetTermFunc(PosEmvCoreManager.SUPPORT_QPBOC | PosEmvCoreManager.SUPPORT_ICC);
      } else {
        Logger.logInfo(QpbocController.class, "强制联机");
        String attr = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
            emvCore.QPbocGetTerminalTransAttr().length);
        Logger.logInfo(QpbocController.class, "mPosEmv.QPbocGetTerminalTransAttr() " + attr);
        appState.cardReader.setOfflineCount(258);
        byte[] TransAttrs = emvCore.QPbocGetTerminalTransAttr();
        TransAttrs[0] |= 0x36;
        TransAttrs[1] |= 0x80;
        emvCore.QPbocSetTerminalTransAttr(TransAttrs);
      }
    }
    PosTermInfo termInfo = emvCore.EmvGetTermInfo();
    // Transaction type 2 is written into the kernel's terminal info on every call.
    termInfo.bTransType = 2;
    emvCore.EmvSetTermInfo(termInfo);

    PosEmvParam emvParam = emvCore.EmvGetTermPara();
    // Outside offline mode bit 0x40 of the fourth extended-capability byte is set and the second
    // capability byte becomes 0xE9; the OR with 0x20 leaves it 0xE9, since that bit is already
    // set.
    if (!appState.cardReader.isOfflineMode()) {
      emvParam.ExCapability[3] |= 0x40;
      emvParam.Capability[1] = (byte) 0xe9;
      emvParam.Capability[1] |= 0x20;
    }

    String name = appState.secureStorage.getMerchantName();
    byte[] tempName;
    try {
      // The name is encoded as gb2312 and copied over a MerchName buffer first filled with spaces,
      // so a shorter name is space-padded; an encoded name longer than the buffer throws
      // ArrayIndexOutOfBoundsException out of preProcess. The parameters are written back only
      // when encoding succeeds.
      tempName = name.getBytes("gb2312");
      Arrays.fill(emvParam.MerchName, " ".getBytes("gb2312")[0]);
      System.arraycopy(tempName, 0, emvParam.MerchName, 0, tempName.length);
      Logger.logInfo(getClass(), "设置商户信息  name:" + name);
      emvCore.EmvSetTermPara(emvParam);

      Logger.logInfo(getClass(), "emv内核参数:" + emvCore.EmvGetTermPara().toString());
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // The amount is given to the kernel twice, first as input and then to EmvPreProc, whose
    // nonzero result is the only failure this method returns.
    emvCore.EmvInputAmt(preAmount, null);
    int preProcResult = emvCore.EmvPreProc(preAmount);
    if (preProcResult != 0) {
      Logger.logInfo(QpbocController.class, "mPosEmv.EmvPreProc(strAmt) 失败");
      return -1;
    }
    String attr2 = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
        emvCore.QPbocGetTerminalTransAttr().length);
    Logger.logInfo(QpbocController.class, "mPosEmv.QPbocGetTerminalTransAttr() " + attr2);
    return 0;
  }

  /**
   * Runs a whole contactless transaction from application selection to result, reporting failures
   * itself and passing some outcomes to msgHandler. Balance (280) and log (281) queries run
   * preProcess here with amount "0" and select without GPO; for other types this method does not
   * call preProcess.
   */
  public void doQpbocFlow() {
    Logger.logInfo(QpbocController.class, "DoQPbocFlowWithoutHandler");

    PosAccessoryManager acc = PosAccessoryManager.getDefault();
    logReadMode = 0;

    // logReadMode and normalFlow are set here for doQpbocTrans, which picks its list and selection
    // calls from them; type 281 also turns on log reading.
    if ((appState.cardReader.getOfflineCount() == 280)
        || (appState.cardReader.getOfflineCount() == 281)) {//查询余额标志位
      Logger.logInfo(QpbocController.class, "查询余额或者明细");
      normalFlow = false;
      if (emvCore == null) {
        emvCore = PosEmvCoreManager.getDefault();
        emvCore.EmvEnvInit();
      }
      preProcess("0");
      if ((appState.cardReader.getOfflineCount() == 281)) {
        //设置读取日志表示符
        logReadMode = 1;
        logIndex = 0x00;
      }
    } else {
      normalFlow = true;
    }
    int ret = doQpbocTrans();
    Logger.logInfo(QpbocController.class, "DoQpbocTrans() >>>>>  iret : " + ret);
    String attr = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
        emvCore.QPbocGetTerminalTransAttr().length);
    Logger.logInfo(QpbocController.class, "DoQpbocTrans   QPbocGetTerminalTransAttr() " + attr);
    if (ret != 0) {
      // A -70001 result while PosSettings.enabled is true is retried once: the flag is cleared,
      // preProcess runs again with cardReader's balance as the amount and this method recurses; on
      // the second pass the flag is false, so a repeated -70001 falls into the error report.
      if (ret == -70001 && PosSettings.getInstance().enabled) {
        Logger.logInfo(QpbocController.class, "支持借贷记，重新走流程");
        PosSettings.getInstance().enabled = false;
        preProcess(appState.cardReader.getBalance());
        doQpbocFlow();
        return;
      } else {
        Intent intent = new Intent();
        // -5 and -7 report 65292, -9 reports 1001 and everything else 771, after which the
        // contactless card is removed and the reader closed. A -9 from an exception during
        // selection was already reported as 65282 by doQpbocTrans.
        if (ret == -5 || ret == -7) {
          intent.putExtra("state", "PBOC");
          intent.putExtra("code", 65292);
        } else if (ret == -9) {
          Logger.logInfo(QpbocController.class, "外卡，请刷卡支付");
          intent.putExtra("state", "PBOC");
          intent.putExtra("code", 1001);
        } else {
          intent.putExtra("state", "PBOC");
          intent.putExtra("code", 771);
        }
        ResultDispatcher.getInstance().notifyWithData(0, intent);
        PedKeyWriter pedWriter = new PedKeyWriter();
        pedWriter.removeContactlessCard();
        pedWriter.closeCard();
      }
      return;
    }
    //查询余额或明细交给消息处理
    if (appState.cardReader.getOfflineCount() == 280
        || appState.cardReader.getOfflineCount() == 281) {
      // Queries leave through message 9: the pin length is set to 9 only to carry the message
      // number, and the key index to ret, which is 0 here.
      appState.cardReader.setPinLength(9);
      appState.cardReader.setKeyIndex(ret);
      int Pinlen = appState.cardReader.getPinLength();

      getMsgHandler().sendEmptyMessage(Pinlen);
      return;
    }

    // Only -70008 from terminal processing continues inline; any other code goes to handler case
    // 4, with pin length 4 as the message number.
    ret = emvCore.QPbocTerminalProcess();
    String attr2 = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
        emvCore.QPbocGetTerminalTransAttr().length);
    Logger.logInfo(QpbocController.class, "DoQpbocTrans   QPbocGetTerminalTransAttr() " + attr2);
    Logger.logInfo(QpbocController.class, "QPbocTerminalProcess() >>>>>  iret : " + ret);
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (ret != -70008) {
      appState.cardReader.setPinLength(4);
      appState.cardReader.setKeyIndex(ret);
      int Pinlen = appState.cardReader.getPinLength();
      // 发送消息
      getMsgHandler().sendEmptyMessage(Pinlen);
      return;
    }
    // Only 1 from QPbocTrans continues inline to CVM; other codes go to case 9, where 0 declines,
    // 2 takes the ARQC path and 80 or 81 hand over to PbocFlow.
    ret = emvCore.QPbocTrans();
    String attr3 = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
        emvCore.QPbocGetTerminalTransAttr().length);
    Logger.logInfo(QpbocController.class, "QPbocTrans   QPbocGetTerminalTransAttr() " + attr3);
    Logger.logInfo(QpbocController.class, "QPbocTrans() >>>>>  iret : " + ret);
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (ret != 1) {
      Logger.logInfo(QpbocController.class, "QPbocTrans() >>>>>  Msg.AC_TC");
      appState.cardReader.setPinLength(9);
      appState.cardReader.setKeyIndex(ret);
      int Pinlen = appState.cardReader.getPinLength();
      // 发送消息
      getMsgHandler().sendEmptyMessage(Pinlen);
      return;
    }

    Logger.logInfo(QpbocController.class, "准备终端认证QPbocDoCvm");
    try {
      // An exception from CVM ends the transaction with code 65283 and retry count -9.
      ret = emvCore.QPbocDoCvm();
    } catch (Exception e) {
      Logger.logInfo(QpbocController.class, "QPbocDoCvm() >>>>>  出错");
      appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("发生错误,交易终止", "An error occurred and the transaction terminated"));
      appState.cardReader.setRetryCount(-9);
      Intent intent1 = new Intent();
      intent1.putExtra("state", "PBOC");
      intent1.putExtra("code", 65283);
      ResultDispatcher.getInstance().notifyWithData(0, intent1);
      return;
    }
    // Record reading decides the rest: 0 continues with the exception-file check and FDDA below.
    ret = emvCore.QPbocReadRecordData();
    Logger.logInfo(QpbocController.class, "QPbocReadRecordData() >>>>>  iret : " + ret);

    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (ret != 0) {
      // 80 and 81 become -2 and -3, the codes case 0 of the handler routes to PbocFlow. The key
      // index and a pin length of 0 are stored below, message 0 is posted and the card is closed.
      if (ret == 80) {
        ret = -2;
      } else if (ret == 81) {
        ret = -3;
      } else if (ret == -70004) {//卡片被列入黑名单
        acc.setBeep(true, 1500, 500);
        try {
          Thread.currentThread().sleep(200);
        } catch (Exception e) {
          e.printStackTrace();
        }
        acc.setBeep(true, 1500, 500);

        appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("该卡被列入黑名单", "The card was blacklisted"));
        appState.cardReader.setRetryCount(-1);
        Intent intent2 = new Intent();
        intent2.putExtra("state", "PBOC");
        intent2.putExtra("code", 65283);
        ResultDispatcher.getInstance().notifyWithData(0, intent2);
        PedKeyWriter pedWriter = new PedKeyWriter();
        pedWriter.removeContactlessCard();
        pedWriter.closeCard();
        return;
      } else if (ret == -33) {//闪卡错误
        Logger.logInfo(QpbocController.class, "QPbocReadRecordData() >>>>>闪卡错误返回");
        Intent intent2 = new Intent();
        intent2.putExtra("state", "PBOC");
        intent2.putExtra("code", 65298);
        ResultDispatcher.getInstance().notifyWithData(0, intent2);
      } else {
        acc.setBeep(true, 1500, 500);
        try {
          Thread.currentThread().sleep(200);
        } catch (Exception e) {
          e.printStackTrace();
        }
        acc.setBeep(true, 1500, 500);
        appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易失败", "Transaction failure"));
        appState.cardReader.setRetryCount(-1);
        PedKeyWriter pedWriter = new PedKeyWriter();
        pedWriter.removeContactlessCard();
        pedWriter.closeCard();
        Intent intent1 = new Intent();
        intent1.putExtra("state", "PBOC");
        intent1.putExtra("code", 65282);
        ResultDispatcher.getInstance().notifyWithData(0, intent1);
        return;
      }
      appState.cardReader.setKeyIndex(ret);
      appState.cardReader.setPinLength(0);
      getMsgHandler().sendEmptyMessage(appState.cardReader.getPinLength());

      PedKeyWriter pedWriter = new PedKeyWriter();
      pedWriter.removeContactlessCard();
      pedWriter.closeCard();
      return;
    }
    //快速支付的脱机交易 (0x9F74)
    byte[] data = emvCore.EmvGetTlvData(-24716);
    // When the tag is present, the exception file is enabled in the terminal info and checked, and
    // -70004 from EmvCheckException ends the transaction as a blacklisted card with two beeps and
    // code 65283.
    if (data != null) {

      PosTermInfo termInfo = emvCore.EmvGetTermInfo();
      termInfo.bExceptionFile = 1;
      emvCore.EmvSetTermInfo(termInfo);
      if (emvCore.EmvCheckException() == -70004) {
        acc.setBeep(true, 1500, 500);
        try {
          Thread.currentThread().sleep(200);
        } catch (Exception e) {
          e.printStackTrace();
        }
        acc.setBeep(true, 1500, 500);
        appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("该卡被列入黑名单", "The card was blacklisted"));
        appState.cardReader.setRetryCount(-1);

        PedKeyWriter pedWriter = new PedKeyWriter();
        pedWriter.removeContactlessCard();
        pedWriter.closeCard();

        Intent intent1 = new Intent();
        intent1.putExtra("state", "PBOC");
        intent1.putExtra("code", 65283);
        ResultDispatcher.getInstance().notifyWithData(0, intent1);
        return;
      }

    }
    acc.setBeep(true, 1500, 500); //请移卡
    // FDDA runs after the remove-card beep; any nonzero code reports result 64261 and returns
    // without releasing the device or posting a message.
    ret = emvCore.QPbocFdda();

    Logger.logInfo(QpbocController.class, "QPbocFdda() >>>>>  iret : " + ret);
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (ret != 0) {
      ResultDispatcher.getInstance().notifyResult(8, 64261, null);
      return;
    }
    // The LED goes off 750 ms later on the main looper, after this method has returned.
    delayHandler.postDelayed(ledOffTask, 750);


    // From here cardReader is filled for the receipt: the offline amount, the void flag from tag
    // 9F74, the PAN, sequence number and expiry, with CUP as the default batch label.
    long refreshAmt = emvCore.QPbocGetAvailableOffSpdAmt();
    Logger.logInfo(QpbocController.class, "QPbocGetAvailableOffSpdAmt() >>>>>  " + refreshAmt);
    appState.cardReader.setMerchantName("" + refreshAmt);
    //设置是否允许有撤销
    data = emvCore.EmvGetTlvData(-24716);
    if (data != null) {
      appState.cardReader.setVoidAllowed(true);
    } else {
      appState.cardReader.setVoidAllowed(false);
    }

    //主账号
    byte[] pan = emvCore.EmvGetTlvData(90);
    if (pan != null) {
      String pannum = ByteUtils2.trimTrailingF(HexUtils.toHexString(pan, 0, pan.length));
      // A missing PAN tag clears the PAN slot; unlike case 12 and doSimpleFlow, this path does not
      // use track 2.
      appState.cardReader.setAmount(pannum);
    } else {
      appState.cardReader.setAmount(null);
    }
    //序列号
    byte[] seqNo = emvCore.EmvGetTlvData(24372);
    if (seqNo != null) {
      String serial = HexUtils.toHexString(seqNo, 0, seqNo.length);
      Logger.logError(QpbocController.class, " " + serial);
      appState.cardReader.setTipAmount(HexUtils.toHexString(seqNo, 0, seqNo.length));
    } else {
      appState.cardReader.setTipAmount(null);
    }

    //有效期
    byte[] expireDate = emvCore.EmvGetTlvData(24356);
    if (expireDate != null) {
      String date = HexUtils.toHexString(expireDate, 0, expireDate.length);
      Logger.logError(QpbocController.class, " " + date);
      appState.cardReader.setSecondaryAmount(HexUtils.toHexString(expireDate, 0, expireDate.length));
    }

    if (appState.cardReader.getBatchNumber() == null) {
      appState.cardReader.setBatchNumber("CUP");
    }

    // Key index 0 with retry count 0 marks success for later readers of cardReader.
    appState.cardReader.setKeyIndex(0);
    appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("交易成功", "A successful deal"));
    appState.cardReader.setRetryCount(0);

    data = emvCore.EmvGetTlvData(149);
    String tvr = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(155);
    String tsi = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(-24794);
    String tc = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(132);
    String aid = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(-24778);
    String atc = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    byte[] apn = emvCore.EmvGetTlvData(80);
    String APP_LABEL;
    if (apn != null) {
      try {
        APP_LABEL = new String(apn, "GBK");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        APP_LABEL = null;
      }
    } else {
      APP_LABEL = null;
    }
    byte[] temp = emvCore.EmvGetTlvData(-223);
    String APN;
    if (temp != null) {
      try {
        APN = new String(temp, "GBK");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        APN = null;
      }
    } else {
      APN = null;
    }
    data = emvCore.EmvGetTlvData(-24816);
    String iad = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(130);
    String aip = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(24372);
    String sSerNo = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(-24777);
    String strUnpredict = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(-24780);
    String strcvmr = data != null ? HexUtils.toHexString(data, 0, data.length) : null;
    data = emvCore.EmvGetTlvData(-24781);
    String strterm_Cap = data != null ? HexUtils.toHexString(data, 0, data.length) : null;

    Intent intent = new Intent();
    intent.putExtra("TC", tc);
    intent.putExtra("TVR", tvr);
    intent.putExtra("AID", aid);
    intent.putExtra("ATC", atc);
    intent.putExtra("TSI", tsi);
    intent.putExtra("APP_LABEL", APP_LABEL);
    intent.putExtra("APN", APN);
    intent.putExtra("IAD", iad);
    intent.putExtra("AIP", aip);
    intent.putExtra("CSN", sSerNo);
    intent.putExtra("Unpr Num", strUnpredict);
    intent.putExtra("CVMR", strcvmr);
    intent.putExtra("Term Cap", strterm_Cap);

    Logger.logError(QpbocController.class, "TC" + tc);
    Logger.logError(QpbocController.class, "TVR" + tvr);
    Logger.logError(QpbocController.class, "AID" + aid);
    Logger.logError(QpbocController.class, "ATC" + atc);
    Logger.logError(QpbocController.class, "TSI" + tsi);
    Logger.logError(QpbocController.class, "APP_LABEL" + APP_LABEL);
    Logger.logError(QpbocController.class, "APN" + APN);
    Logger.logError(QpbocController.class, "IAD" + iad);
    Logger.logError(QpbocController.class, "AIP" + aip);
    Logger.logError(QpbocController.class, "CSN" + sSerNo);
    Logger.logError(QpbocController.class, "Unpr Num" + strUnpredict);
    Logger.logError(QpbocController.class, "CVMR" + strcvmr);
    Logger.logError(QpbocController.class, "Term Cap" + strterm_Cap);
    // setField55Bill must run before the script data below reads capkRecords[55]; the void flag
    // set above decides which tags it adds.
    setField55Bill();
    ScriptResultIntent scriptIntent;
    scriptIntent = new ScriptResultIntent(intent);
    Logger.logError(QpbocController.class, "电子现金交易成功");
    scriptIntent.setScriptData(HexUtils.toHexString(appState.capkRecords[55].data, 0
        , appState.capkRecords[55].code));
    scriptIntent.setResult(0);
    Logger.logError(QpbocController.class, "setResult(0)");
    // The TC is the first 8 bytes of tag 9F26.
    scriptIntent.setTcData(HexUtils.toHexString(emvCore.EmvGetTlvData(-24794), 0, 8));

    // The reversal field is turned into hex characters, two per byte, so a 20-byte field gives a
    // 40-byte char buffer and a 40-character string.
    byte[] outData = buildReverseField55();
    int OutDate = outData.length * 2;
    byte[] changedOutDatas = new byte[OutDate];
    byte[] changedOutData = changedOutDatas;
    BcdCodec.bytesToHexInto(outData, 0, changedOutData, 0, OutDate, true);
    scriptIntent.setReversalData(new String(changedOutData, 0, OutDate));
    Logger.logError(QpbocController.class, "setReversalData");
    // Result 513 carries the approved offline transaction; no message is posted, so msgHandler
    // does not run case 1 for this path.
    ResultDispatcher.getInstance().notifyResult(8, 513, scriptIntent.getIntent());
  }

  /**
   * Reads only card identity, without CVM, offline authentication or a result notification, and
   * returns 0 when the data was read. It returns the doQpbocTrans code on selection failure, and
   * -1 when terminal processing does not return -70008 or QPbocTrans returns -70001 or -9; for
   * queries preProcess runs twice with the same amount.
   */
  public int doSimpleFlow() {
    billData = new CardDataIntent(new Intent());
    logReadMode = 0;
    preProcess("0");

    if ((appState.cardReader.getOfflineCount() == 280)
        || (appState.cardReader.getOfflineCount() == 281)) {//查询余额标志位
      Logger.logInfo(QpbocController.class, "简易流程查询余额或者明细");
      normalFlow = false;
      if (emvCore == null) {
        emvCore = PosEmvCoreManager.getDefault();
        emvCore.EmvEnvInit();
      }
      preProcess("0");
      if ((appState.cardReader.getOfflineCount() == 281)) {
        //设置读取日志表示符
        logReadMode = 1;
        logIndex = 0x00;
      }
    } else {
      normalFlow = true;
    }
    int ret = doQpbocTrans();
    if (ret != 0) {
      return ret;
    }
    //查询余额或明细交给消息处理
    if (appState.cardReader.getOfflineCount() == 280
        || appState.cardReader.getOfflineCount() == 281) {
      appState.cardReader.setPinLength(9);
      appState.cardReader.setKeyIndex(ret);
      int Pinlen = appState.cardReader.getPinLength();
      // 发送消息
      getMsgHandler().sendEmptyMessage(Pinlen);
      return 0;
    }
    ret = emvCore.QPbocTerminalProcess();
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (ret != -70008) {
      return -1;
    }
    ret = emvCore.QPbocTrans();
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Any QPbocTrans code other than -70001 and -9 goes on to read the PAN.
    if (ret == -70001 || ret == -9) {
      return -1;
    }

    // 这里不需要终端认证
    ret = emvCore.QPbocReadPanByReadRecord();
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The QPbocReadPanByReadRecord result is only published; the tags below are read whatever it
    // returned.
    byte[] data = emvCore.EmvGetTlvData(90);
    if (data != null) {
      String mainNum = ByteUtils2.trimTrailingF(HexUtils.toHexString(data, 0, data.length));
      appState.cardReader.setAmount(mainNum);
      billData.setPan(mainNum);
      //卡号掩码显示
      billData.setMaskedPan(CardDataUtil.maskPan(mainNum, true));
    }
    //二磁道等效数据
    data = emvCore.EmvGetTlvData(87);
    if (data != null) {
      String track21 = HexUtils.toHexString(data, 0, data.length);
      appState.cardReader.setPayload(HexUtils.toHexString(data, 0, data.length).getBytes());
      billData.setTrack2(HexUtils.toHexString(data, 0, data.length));
      // The hex track-2 string up to its first D replaces the PAN in cardReader but not in
      // billData; a track without a D throws out of doSimpleFlow.
      String track22 = track21.substring(0, track21.indexOf("D"));
      appState.cardReader.setAmount(track22);
    } else {
      appState.cardReader.setAmount(null);
    }
    //序列号
    byte[] seqNo = emvCore.EmvGetTlvData(24372);
    if (seqNo != null) {
      String serial = HexUtils.toHexString(seqNo, 0, seqNo.length);
      Logger.logError(QpbocController.class, " " + serial);
      appState.cardReader.setTipAmount(HexUtils.toHexString(seqNo, 0, seqNo.length));
      billData.setCardSequenceNumber(HexUtils.toHexString(seqNo, 0, seqNo.length));
    } else {
      appState.cardReader.setTipAmount(null);
      billData.setCardSequenceNumber(null);
    }
    if (appState.cardReader.getBatchNumber() == null) {
      appState.cardReader.setBatchNumber("CUP");
    }

    //有效期
    byte[] expireDate = emvCore.EmvGetTlvData(24356);
    if (expireDate != null) {
      String date = HexUtils.toHexString(expireDate, 0, expireDate.length);
      Logger.logError(QpbocController.class, " " + date);
      appState.cardReader.setSecondaryAmount(HexUtils.toHexString(expireDate, 0, expireDate.length));
      billData.setExpiredDate(HexUtils.toHexString(expireDate, 0, expireDate.length));
    }

    // Returns 0 even when some tags were missing; billData then lacks those fields.
    return 0;
  }

  /**
   * Resets TVR and TSI, builds the candidate list and selects an application, mapping kernel codes
   * to a small set: 0 for success, -2 and -3 for 80 and 81, -5, -6 and -7 for selection codes
   * -70022, -70004 and -70001, -9 for a list without the A000000333 prefix or an exception during
   * selection, -70001 unchanged from list creation, and -4 for other failures.
   */
  public int doQpbocTrans() {
    appState.cardReader.setTvr("0000000000");
    appState.cardReader.setPrintTitle("0000");
    Logger.logError(QpbocController.class, "DoQpbocTrans>>>>>");
    // logReadMode is passed as the list-creation mode; it is 1 only for log queries.
    int ret = emvCore.EmvCreateAppList(logReadMode);
    Logger.logError(QpbocController.class, "EmvCreateAppList[ret]: " + ret);
    //设置无接触读卡错误
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret);
    } catch (Exception e) {
      e.printStackTrace();
    }
    switch (ret) {
      case -70001:
        return -70001;
      case 0:
        ret = checkAppList();
        // checkAppList's -1 for an empty list is reported as -4, the generic failure.
        if (ret == -9) {
          Logger.logError(QpbocController.class, "外卡");
          return -9;
        } else if (ret == -1) {
          Logger.logError(QpbocController.class, "选择应用出错");
          return -4;
        }
        break;
      case 80:
        return -2;
      case 81:
        return -3;
      default: {//出错
        return -4;
      }
    }
    Logger.logError(QpbocController.class, "goto EmvSelect App");
    String attr = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
        emvCore.QPbocGetTerminalTransAttr().length);
    Logger.logInfo(QpbocController.class, "EmvCreateAppList   QPbocGetTerminalTransAttr() " + attr);

    int ret2;
    try {
      // Three selection calls: queries without log reading select without GPO, normal transactions
      // select with GPO, and log queries use EmvSelectAppForLog.
      if (logReadMode == 0) {
        if (!normalFlow) {//要是为false是查询余额，查询明细
          Logger.logInfo(getClass(), "无读取log无GPO选择应用");
          ret2 = emvCore.PiccSelectAppNoGPO(0);
        } else {
          Logger.logInfo(getClass(), "无读取log有GPO选择应用");
          ret2 = emvCore.EmvSelectApp(0, 0);
        }
      } else {
        Logger.logInfo(getClass(), "有读取log有GPO选择应用");
        ret2 = emvCore.EmvSelectAppForLog(0, 1, 0);
      }
    } catch (Exception e) {
      // An exception during selection reports code 65282 here and returns -9.
      Intent intent = new Intent();
      intent.putExtra("state", "PBOC");
      intent.putExtra("code", 65282);
      ResultDispatcher.getInstance().notifyWithData(0, intent);
      return -9;
    }
    //设置错误信息到界面
    try {
      ServiceManager.getInstence().getPboc().setLastErrCode(ret2);
    } catch (Exception e) {
      e.printStackTrace();
    }
    attr = HexUtils.toHexSpaced(emvCore.QPbocGetTerminalTransAttr(),
        emvCore.QPbocGetTerminalTransAttr().length);
    Logger.logInfo(QpbocController.class, "EmvSelectApp   QPbocGetTerminalTransAttr() " + attr);
    Logger.logError(QpbocController.class, "EmvSelect App[ret]:" + ret2);

    try {
      // Tag 9F68 is only logged; an error reading it is printed and does not change the result.
      byte[] tag9f68 = ServiceManager.getInstence().getCard().getEmvData(40808);
      if (tag9f68 != null)
        Logger.logError(getClass(), "[9f68]:" + HexUtils.toHexSpaced(tag9f68, tag9f68.length));
      else
        Logger.logError(getClass(), "[9f68]:null");
    } catch (Exception e1) {
      e1.printStackTrace();
    }

    if (ret2 == 80) {
      return -2;
    }
    if (ret2 == 81) {
      return -3;
    }
    if (ret2 == -70022) {
      return -5;
    }
    if (ret2 == -70004) {
      return -6;
    }
    if (ret2 == -70001) {
      return -7;
    }
    if (ret2 != 0) {
      return -4;
    }
    return 0;
  }

  /**
   * Returns -1 with a message when the kernel reports no applications, -9 when a ready list exists
   * but no entry's AID starts with A000000333, and 0 otherwise, including when EmvGetReadyAppList
   * returns null.
   */
  public int checkAppList() {
    int appNum = emvCore.EmvGetAppListNum();
    Logger.logInfo(QpbocController.class, "appnum = " + appNum);
    if (appNum == 0) {
      Logger.logError(QpbocController.class, "no app in Applist");
      appState.cardReader.setTraceNumber(LanguageHelper.getInstance().chooseText("应用列表不存在", "The application list does not exist"));
      return -1;
    }
    PosEmvAppList[] stApplist;
    stApplist = emvCore.EmvGetReadyAppList();
    if (stApplist != null) {
      Logger.logInfo(QpbocController.class, "EMV_APPLIST-------" + 1);
      String strAid;
      boolean supportPBOC20 = false;
      for (int i = 0; i < stApplist.length; i++) {
        // Only the first 5 bytes of each AID are compared, so any application under that prefix is
        // accepted; the loop keeps going after a match.
        strAid = HexUtils.toHexString(stApplist[i].AID, 0, 5);
        Logger.logInfo(QpbocController.class, "strAid = " + strAid);
        if ("A000000333".equals(strAid)) {
          Logger.logInfo(QpbocController.class, "EMV_APPLIST(i = " + i + ")");
          supportPBOC20 = true;
        }
      }
      if (!supportPBOC20) {
        Logger.logError(QpbocController.class, "外卡");
        return -9;
      }
    }
    return 0;
  }


  public Handler getMsgHandler() {
    return msgHandler;
  }

  /**
   * Walks the TLV data from offset 0, logging each tag, length and value, and always returns 0.
   * The parseTlvHeader result is read as tag, value offset and value length.
   */
  public int parseField55(byte[] bInData) {
    Logger.logInfo(QpbocController.class, "parseF55 ..");
    int NumRecvLen = bInData.length;
    Logger.logInfo(QpbocController.class, "F55 len = " + NumRecvLen);
    int iIndex = 0;
    while (iIndex < bInData.length) {
      short[] shTLVTmpFrame = ByteUtils2.parseTlvHeader(bInData, iIndex);
      // Stops on a header it cannot read or on a value that would run past the array, so a
      // truncated field is logged up to its last whole element.
      if (shTLVTmpFrame == null || shTLVTmpFrame.length != 3 || (bInData.length < shTLVTmpFrame[1] + shTLVTmpFrame[2]))
        break;
      byte[] temp = new byte[shTLVTmpFrame[2]];
      System.arraycopy(bInData, shTLVTmpFrame[1], temp, 0, shTLVTmpFrame[2]);
      Logger.logInfo(QpbocController.class, "TLVParse [" + HexUtil2.toHex(ByteUtils2.shortToBytes(shTLVTmpFrame[0]), false) + "]["
          + (int) shTLVTmpFrame[2] + "][" + HexUtil2.toSpacedHex(temp) + "]");
      // 值的偏移加长度即下一个 TLV 的起始位置
      iIndex = shTLVTmpFrame[1] + shTLVTmpFrame[2];
    }
    return 0;
  }

  /**
   * Builds field 55 from kernel tags in a 256-byte buffer, copies the used part into
   * capkRecords[55] as data, with its length in code and success set, and returns 0. For
   * transaction types outside the list below it returns -1 and leaves the record as it was.
   * writeTlv returns the new length after each element.
   */
  public int setField55Bill() {
    Logger.logInfo(QpbocController.class, "setF55_BILL...");
    byte[] buf = new byte[256];
    int len = 0;
    int funType = appState.cardReader.getOfflineCount();
    Logger.logInfo(QpbocController.class, "funType = " + funType);
    // The type is cardReader's offlineCount; the balance and log queries 280 and 281 are not
    // listed and get -1.
    switch (appState.cardReader.getOfflineCount()) {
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
    Logger.logInfo(QpbocController.class, " %%%%     mPosEmv : " + emvCore);
    //ARQC 0x9F26
    byte[] data = emvCore.EmvGetTlvData(-24794);
    if (data != null) {
      Logger.logInfo(QpbocController.class, "0x9F26[appCryp]:" + HexUtils.toHexSpaced(data, data.length));
      // Fixed lengths are passed for the core tags: 8 for 9F26, 1 for CID, 4 for 9F37, 2 for ATC,
      // 5 for TVR, 3 for the date, 1 for the type, 6 for the amounts and 2 for the currency,
      // profile and country codes.
      len = ByteUtils2.writeTlv((short) -24794, data, 0, buf, len, 8);
    }
    //IAD 0x9F10
    byte[] iad = emvCore.EmvGetTlvData(-24816);
    if (iad != null) {
      String strDataOut1 = HexUtils.toHexString(iad, 0,
          iad.length);
      Logger.logInfo(QpbocController.class, "0x9F10[IAD]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24816, iad, 0, buf, len, iad.length);
    }
    //CID 0x9F27，卡片未返回时由 IAD 推出
    data = emvCore.EmvGetTlvData(-24793);
    if (data != null) {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "1>>>>0x9F27[CID]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24793, data, 0, buf, len, 1);
    } else if (iad != null) {
      byte[] b = new byte[1];
      b[0] = encodeCidBit(iad[4]);
      String strDataOut1 = HexUtils.toHexString(b, 0,
          1);
      Logger.logInfo(QpbocController.class, "2>>>>0x9F27[CID]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24793, b, 0, buf, len, 1);
    }
    //Unpredictable Number
    data = emvCore.EmvGetTlvData(-24777);
    if (data != null) {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "0x9F37[unpredNum]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24777, data, 0, buf, len, 4);
    }
    // ATC
    data = emvCore.EmvGetTlvData(-24778);
    if (data != null) {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "0x9F36[ATC]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24778, data, 0, buf, len, 2);
    }
    // TVR
    data = emvCore.EmvGetTlvData(149);
    if (data != null) {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "0x95[TVR]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) 149, data, 0, buf, len, 5);
    }
    // 交易日期
    data = emvCore.EmvGetTlvData(154);
    if (data != null) {
      Logger.logInfo(QpbocController.class, "0x9A[transDate]: " + HexUtils.toHexSpaced(data, data.length));
      len = ByteUtils2.writeTlv((short) 154, data, 0, buf, len, 3);
    }
    // 交易类型
    data = emvCore.EmvGetTlvData(156);
    if (data != null) {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "0x9C[transType]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) 156, data, 0, buf, len, 1);
    }
    data = emvCore.EmvGetTlvData(-24830);
    //交易金额
    if (data == null) {
      // A missing 9F02 amount is not written; only a value from the kernel becomes an element.
      Logger.logInfo(QpbocController.class, "0x9F02 is null");
      data = "000000".getBytes();
    } else {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "0x9F02[transAmount]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24830, data, 0, buf, len, 6);
    }

    byte[] currencyCode = emvCore.EmvGetTlvData(24362);
    if (currencyCode != null) {
      String strDataOut1 = HexUtils.toHexString(currencyCode, 0,
          currencyCode.length);
      Logger.logInfo(QpbocController.class, "0x5F2A[currencyCode]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) 24362, currencyCode, 0, buf, len, 2);
    }
    byte[] appInterProfile = emvCore.EmvGetTlvData(130);
    if (appInterProfile != null) {
      String strDataOut1 = HexUtils.toHexString(appInterProfile, 0,
          appInterProfile.length);
      Logger.logInfo(QpbocController.class, "0x82[appInter]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) 130, appInterProfile, 0, buf, len, 2);
    }
    //终端国家码
    data = emvCore.EmvGetTlvData(-24806);
    if (data != null) {
      String strDataOut1 = HexUtils.toHexString(data, 0,
          data.length);
      Logger.logInfo(QpbocController.class, "0x9F1A[terCounCode]:" + strDataOut1);
      len = ByteUtils2.writeTlv((short) -24806, data, 0, buf, len, 2);
    }
    //其他金额
    data = emvCore.EmvGetTlvData(-24829);
    // The other amount is always written, as 6 zero bytes when the kernel has none.
    if (data == null) {
      data = new byte[6];
    }
    String strDataOut1 = HexUtils.toHexString(data, 0,
        data.length);
    Logger.logInfo(QpbocController.class, "0x9F03[amountOther]:" + strDataOut1);
    len = ByteUtils2.writeTlv((short) -24829, data, 0, buf, len, 6);

    //终端性能
    data = emvCore.EmvGetTlvData(-24781);
    strDataOut1 = HexUtils.toHexString(data, 0,
        data.length);
    Logger.logInfo(QpbocController.class, "0x9F33[terCapab]:" + strDataOut1);
    // Terminal capabilities are written with 3 bytes on every call, without a presence check.
    len = ByteUtils2.writeTlv((short) -24781, data, 0, buf, len, 3);

    // 交易允许撤销时带上电子现金快速支付的 tag
    if (appState.cardReader.isVoidAllowed()) {
      // With void allowed, the quick-payment tags follow, and tag 8A falls back to the two ASCII
      // bytes Y1 when the kernel has none.
      Logger.logInfo(QpbocController.class, "获取电子现金快速支付TAG");
      byte[] tempTag95c;
      tempTag95c = emvCore.EmvGetTlvData(-24802);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F1E[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24802, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(132);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x84[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) 132, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(-24823);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F09[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24823, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(-24767);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F41[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24767, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(-24780);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F34[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24780, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(-24779);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F35[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24779, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(-24716);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F74[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24716, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(-24733);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x9F63[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24733, tempTag95c, 0, buf, len, tempTag95c.length);
      }

      tempTag95c = emvCore.EmvGetTlvData(138);
      if (tempTag95c != null) {
        strDataOut1 = HexUtils.toHexString(tempTag95c, 0,
            tempTag95c.length);
        Logger.logInfo(QpbocController.class, "0x8A[authResCode]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) 138, tempTag95c, 0, buf, len, 2);
      } else {
        String mark = "Y1";
        len = ByteUtils2.writeTlv((short) 138, mark.getBytes(), 0, buf, len, 2);
      }
    } else {
      // Without void, tag 9F34 always appears, as 3 zero bytes when missing, followed by 9F35,
      // 9F1E, 84, 9F09, 9F41, 91, 71, 72, DF31 and 9F63 when present.
      byte[] dataDEDFEE;
      dataDEDFEE = emvCore.EmvGetTlvData(-24780);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x9F34[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24780, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      } else {
        len = ByteUtils2.writeTlv((short) -24780, new byte[3], 0, buf, len, 3);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(-24779);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x9F35[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24779, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(-24802);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x9F1E[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24802, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(132);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x84[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) 132, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(-24823);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x9F09[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24823, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(-24767);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x9F41[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24767, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(145);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x91[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) 145, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(113);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x71[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) 113, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }

      dataDEDFEE = emvCore.EmvGetTlvData(114);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x72[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) 114, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }
      dataDEDFEE = emvCore.EmvGetTlvData(-8399);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0xDF31[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -8399, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }
      dataDEDFEE = emvCore.EmvGetTlvData(-24733);
      if (dataDEDFEE != null) {
        strDataOut1 = HexUtils.toHexString(dataDEDFEE, 0,
            dataDEDFEE.length);
        Logger.logInfo(QpbocController.class, "0x9F63[DataOut]:" + strDataOut1);
        len = ByteUtils2.writeTlv((short) -24733, dataDEDFEE, 0, buf, len, dataDEDFEE.length);
      }
    }

    // Record 55 is replaced as a whole; case 2, case 21 and doQpbocFlow read its data only up to
    // code bytes.
    byte[] result = new byte[len];
    System.arraycopy(buf, 0, result, 0, len);
    String strDataOut = HexUtils.toHexSpaced(result, len);
    Logger.logInfo(QpbocController.class, "Field55: " + strDataOut);
    // parseField55 only logs the elements and does not change the result.
    parseField55(result);
    appState.capkRecords[55].success = true;
    appState.capkRecords[55].data = result;
    appState.capkRecords[55].code = len;
    return 0;
  }

  /**
   * Replaces the shared state for every instance, since appState is static.
   */
  public void setAppState(PosSettings cardOperationState) {
    QpbocController.appState = cardOperationState;
  }

  // 冲正用的 55 域：TVR、0x9F1E、IAD
  public byte[] buildReverseField55() {

    Logger.logInfo(QpbocController.class, "setReverseF55 ....");
    // TVR is written with a fixed length of 5 and no null check; 9F1E and IAD are written only
    // when present, each with its own length.
    byte[] buf = new byte[256];
    int len = 0;

    // TVR
    byte[] data = emvCore.EmvGetTlvData(149);
    len = ByteUtils2.writeTlv((short) 149, data, 0, buf, len, 5);

    data = emvCore.EmvGetTlvData(-24802);
    if (data != null) {
      len = ByteUtils2.writeTlv((short) -24802, data, 0, buf, len, data.length);
    }

    // IAD
    data = emvCore.EmvGetTlvData(-24816);
    if (data != null) {
      len = ByteUtils2.writeTlv((short) -24816, data, 0, buf, len, data.length);
    }

    byte[] result = new byte[len];
    System.arraycopy(buf, 0, result, 0, len);

    String strDataOut = HexUtils.toHexSpaced(result, len);
    Logger.logInfo(QpbocController.class, "revers55 = " + strDataOut);
    return result;
  }

  /**
   * Maps bits 5 and 4 of an IAD byte to a CID byte: 00 gives 0x00, 01 gives 0x40, 10 gives 0x80
   * and 11 gives 0x20. For example 0x25 masks to 0x20, shifts to 2 and returns 0x80.
   */
  public byte encodeCidBit(byte iad) {
    byte b = 0;
    byte dat = (byte) (iad & 0x30);
    // The mask leaves a value from 0 to 0x30, so the shift yields 0 to 3 and the default branch is
    // never reached.
    dat >>= 4;
    switch (dat) {
      case 0:
        return 0;
      case 1:
        return 0x40;
      case 2:
        return (byte) 0x80;
      case 3:
        return 0x20;
      default:
        return b;
    }
  }

}
