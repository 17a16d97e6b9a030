/*
 * Exposes the EMV card-payment flow to a JavaScript bridge. startTransfer loads the AID and CAPK
 * tables when PosSettings reports them missing, fills the shared PosSettings state from the
 * intent, and starts card search through EmvCardDetector. Later calls from the page mostly resume
 * PbocFlow by posting numbered messages to its handler: application choice, amount, card or
 * certificate confirmation, PIN confirmation and the online result. Most step methods check the
 * shared pinpadMode before acting. The parameter writers turn hex text into bytes for
 * EmvConfigLoader, and the remaining methods pass straight through to PosEmvCoreManager.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.callback.IntentCallback;
import app.emv.EmvCardDetector;
import app.emv.PbocFlow;
import app.emv.QpbocController;
import app.emv.ResultDispatcher;
import app.emv2.BcdCodec;
import app.emv2.ByteUtils2;
import app.emv2.EmvConfigLoader;
import app.emv2.PosSettings;
import app.emv2.TraceGenerator;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.TransParamsIntent;
import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

//使用Base模块
public class CardService2 extends ParamChecker {

    /**
     * Flow controllers are fetched once when the service is built, and the handler messages and
     * setters below act on these instances.
     */
    private PbocFlow emvController = PbocFlow.getInstance();
    private QpbocController cardController = QpbocController.getInstance();
    private EmvCardDetector transferController = EmvCardDetector.getInstance();

    /**
     * Shared transaction state: the step methods read pinpadMode, and startTransfer fills the
     * cardReader and verifier fields.
     */
    private PosSettings transactionState = PosSettings.getInstance();

    /**
     * startTransfer sets this when no positive amount was supplied. While it is true, setAmount
     * posts message 3 so the waiting flow can continue with the new amount.
     */
    private boolean amountPending = false;//标记是否在等待金额输入

    /**
     * Changed only by setLastErrCode; until that is called, getLastErrorCode returns -1.
     */
    public int lastErrorCode = -1;

    /**
     * Only stores the context, which the ParamChecker base keeps; the log line marks each instance
     * creation.
     */
    public CardService2(Context context) {
        Logger.logError(this.getClass(), "获取一次PBOC_SERVICE！！！");
        this.context = context;
    }

    /**
     * 写入AID参数
     *
     * @param length 参数文本长度
     * @param aid    AID参数的完整字符串内容
     * @return true 成功 false 失败
     */
    @JavascriptInterface
    private boolean writeAid(int length, String aid) {
        Logger.logInfo(this.getClass(), "writeAid() >> ");
        EmvConfigLoader helper = EmvConfigLoader.getInstance();
        // Each pair of hex characters becomes one byte, and an odd trailing character takes one
        // more byte: 8 characters give 8/2+0 = 4 bytes, and 9 characters give 4+1 = 5.
        int lengthBytes = aid.length() / 2 + aid.length() % 2;
        byte[] tmp = new byte[lengthBytes];
        BcdCodec.hexToBytesInto(aid.getBytes(), 0, aid.length(), tmp, 0, false);
        Logger.logInfo(this.getClass(), "AID[0]" + BcdCodec.bytesToHexString(tmp, lengthBytes));
        // Success means loadAids returned 0; any other code gives false.
        return helper.loadAids(tmp, lengthBytes) == 0;
    }

    /**
     * 写入CAPK参数
     *
     * @param length  参数文本长度
     * @param capkStr CAPK参数的完整字符串内容
     * @return true 成功 false 失败
     */
    @JavascriptInterface
    private boolean writeCapk(int length, String capkStr) {
        Logger.logInfo(this.getClass(), "writeCapk() >> ");
        EmvConfigLoader helper = EmvConfigLoader.getInstance();
        // Same hex-to-byte sizing as writeAid, but the bytes go to loadCapks.
        int lengthBytes = capkStr.length() / 2 + capkStr.length() % 2;
        byte[] tmp = new byte[lengthBytes];
        BcdCodec.hexToBytesInto(capkStr.getBytes(), 0, capkStr.length(), tmp, 0, false);
        Logger.logInfo(this.getClass(), "CAPK[0]" + BcdCodec.bytesToHexString(tmp, lengthBytes));
        return helper.loadCapks(tmp, lengthBytes) == 0;
    }

    /**
     * 写入国密CAPK参数
     *
     * @param length  参数文本长度
     * @param capkStr CAPK参数的完整字符串内容
     * @return true 成功 false 失败
     */
    @JavascriptInterface
    private boolean writeSmCapk(int length, String capkStr) {
        Logger.logInfo(this.getClass(), "writeCapk() >> ");
        EmvConfigLoader helper = EmvConfigLoader.getInstance();
        int lengthBytes = capkStr.length() / 2 + capkStr.length() % 2;
        byte[] tmp = new byte[lengthBytes];
        BcdCodec.hexToBytesInto(capkStr.getBytes(), 0, capkStr.length(), tmp, 0, false);
        Logger.logInfo(this.getClass(), "CAPK[0]" + BcdCodec.bytesToHexString(tmp, lengthBytes));
        // Same conversion as writeCapk, but the bytes go to loadSm4Capks; success again means a 0
        // return.
        return helper.loadSm4Capks(tmp, lengthBytes) == 0;
    }

    /**
     * 删除所有AID参数为后续写入AID参数做准备
     */
    @JavascriptInterface
    public void DelAid() throws Exception {
        // Clears every application entry held by the EMV core, so a following series of updateAID
        // calls starts from an empty list.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
    }

    /**
     * 删除所有CAPK参数为后续写入CAPK参数做准备
     */
    @JavascriptInterface
    public void DelCapk() throws Exception {
        PosEmvCoreManager.getDefault().EmvDelAllCapk();
    }


    /**
     * 取消pin
     */
    @JavascriptInterface
    public void cancelPinpad() throws Exception {
        // Always throws; the localized message points callers to the pinpad module.
        throw new Exception(LanguageHelper.getInstance().
                chooseText("此接口暂不支持,请使用pinpad模块方法",
                        "This interface is not supported, please use the pinpad module method"));

    }

    /**
     * The input bytes are not passed on. The EMV core is told the online PIN result is 0, and
     * PbocFlow receives message 11 after a 100 ms delay.
     */
    @JavascriptInterface
    public void comfirmPinpad(byte[] input) throws Exception {
        Logger.logInfo(this.getClass(), "进入comfirmPinpad");
        // pinpadMode must be 259 or 260. Any other value throws a localized exception before the
        // EMV core or the handler is touched.
        if (transactionState.pinpadMode != 259 &&
                transactionState.pinpadMode != 260
                )
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "非芯片卡不能走comfirmPinpad接口",
                    "Non-chip card can not go to comfirmPinpad interface"));
        PbocFlow.emvCore.EmvSetOnlinePinResult(0);
        emvController.getHandler().sendEmptyMessageDelayed(11, 100);
    }

    /**
     * 压缩签名图
     *
     * @param inDir  原图存放路径
     * @param outDir 压缩后图片存放路径
     * @return EMV核心返回的结果码
     */
    @JavascriptInterface
    public int compressJpg(String inDir, String outDir) {
        // Returns the EMV core's result code unchanged.
        return PosEmvCoreManager.getDefault().EmvCompressToJbg(inDir, outDir);
    }

    /**
     * 确认卡信息
     */
    @JavascriptInterface
    public void confirmCardInfo() throws Exception {
        Logger.logError(this.getClass(), "confirmCardInfo");
        // Same 259/260 guard as comfirmPinpad. On success, message 5 is posted at once with no
        // data attached.
        if (transactionState.pinpadMode != 259 &&
                transactionState.pinpadMode != 260
                ) {
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "非芯片卡不能走confirmCardInfo接口",
                    "The non-chip card cannot walk the confirmCardInfo interface"));
        }
        //通知EMV流程继续处理
        emvController.getHandler().sendEmptyMessage(5);

    }

    /**
     * Reports certificate verification as result 0 to the EMV core, then posts message 11
     * immediately; comfirmPinpad delays the same message by 100 ms.
     */
    @JavascriptInterface

    public void confirmCerInfo() throws Exception {
        if (transactionState.pinpadMode != 259 &&
                transactionState.pinpadMode != 260
                ) {
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "非芯片卡不能走confirmCerInfo接口",
                    "Non-chip card cannot walk the confirmCerInfo interface"));
        }
        PbocFlow.emvCore.EmvSetCertVerifyResult(0);
        //通知EMV流程继续处理
        emvController.getHandler().sendEmptyMessage(11);
    }

    /**
     * 获取指定tag的TLV数据
     *
     * @param ulTags tag值
     */
    @JavascriptInterface
    public byte[] getEmvTlvData(int ulTags) throws Exception {
        return PosEmvCoreManager.getDefault().EmvGetTlvData(ulTags);
    }

    /**
     * 获取最后一次操作的错误码
     */
    @JavascriptInterface
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    @JavascriptInterface
    public PosTermInfo getPosTermInfo() throws Exception {
        return PosEmvCoreManager.getDefault().EmvGetTermInfo();
    }

    @JavascriptInterface
    public PosEmvParam getPosTermPara() throws Exception {
        return PosEmvCoreManager.getDefault().EmvGetTermPara();
    }

    @JavascriptInterface
    public byte[] getScriptResult() throws Exception {
        return PosEmvCoreManager.getDefault().EmvGetScriptResult();
    }

    /**
     * Asynchronous form: stores the reply intent in PbocFlow and posts message 9000, returning
     * before the flow has handled it.
     */
    @JavascriptInterface
    public void inputOnlineProcessResult(Intent transferData) throws Exception {
        Logger.logError(this.getClass(), "inputOnlineProcessResult");
        if (transactionState.pinpadMode != 259 &&
                transactionState.pinpadMode != 260
                ) {
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "非芯片卡不能走inputOnlineProcessResult接口",
                    "The non-chip card cannot go to the inputOnlineProcessResult interface"));

        }
        emvController.setIntent(transferData);
        emvController.getHandler().sendEmptyMessage(9000);
    }

    /**
     * Synchronous form: stores transferData, then runs processOnlineResult on the calling thread
     * with resultTransferData. The return value is always 0, so a failure reaches the caller only
     * as an exception.
     */
    @JavascriptInterface
    public int inputOnlineProcessResultSyn(Intent transferData, Intent resultTransferData)
            throws Exception {
        if (transactionState.pinpadMode != 259 &&
                transactionState.pinpadMode != 260
                ) {
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "非芯片卡不能走inputOnlineProcessResultSyn接口",
                    "The chip card cannot leave inputOnlineProcessResultSyn interface"));
        }
        emvController.setIntent(transferData);
        emvController.processOnlineResult(resultTransferData);
        return 0;
    }

    /**
     * 读取电子现金余额
     */
    @JavascriptInterface
    public int readEcBalance() throws Exception {
        int balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
        Logger.logInfo(this.getClass(), "读取电子现金余额:" + balance);
        return balance;
    }

    /**
     * startTransfer also sets this listener; this method lets the page swap it without restarting
     * the transaction.
     */
    @JavascriptInterface
    public void refreshListener(IntentCallback listener) {
        ResultDispatcher.getInstance().setListener(listener);
    }

    @JavascriptInterface
    public void selectApplication(int selectId) throws Exception {

        // Only pinpadMode 258 is refused here, so this check differs from the 259/260 guard used
        // by the other step methods.
        if (transactionState.pinpadMode == 258)
            throw new Exception(LanguageHelper.getInstance().chooseText(
                    "磁条卡流程直接不需要走selectApplication接口，请直接联机",
                    "The magnetic stripe card process does not need to take the selectApplication interface directly,Please go online"));
        Logger.logInfo(this.getClass(), "selectApplication " + selectId);
        // The page sends a 1-based choice and PbocFlow stores it 0-based: selectId 1 stores 0, and
        // selectId 3 stores 2.
        emvController.setSelectedApp(selectId - 1);
        emvController.getHandler().sendEmptyMessage(2);

    }

    /**
     * Stores the amount as a decimal string, so 1500 becomes "1500". Message 3 is posted only
     * while amountPending is true, and nothing here clears that flag, so a second call posts it
     * again.
     */
    @JavascriptInterface
    public void setAmount(int amount) throws Exception {
        String s = String.format("%d", amount);
        Logger.logInfo(this.getClass(), "设置进入的金额为 " + s);
        transactionState.cardReader.setBalance(s);
        if (amountPending) {
            //amount需要等待交易被触发
            emvController.getHandler().sendEmptyMessage(3);
        }
    }

    @JavascriptInterface
    public void setGM_Support(boolean bGM) {
        PosEmvCoreManager.getDefault().EmvSetGmSupport(bGM);
    }

    @JavascriptInterface
    public void setLastErrCode(int errCode) {
        lastErrorCode = errCode;
    }

    /**
     * Merchant and terminal identifiers go to the secureStorage held by PosSettings, not to the
     * EMV core.
     */
    @JavascriptInterface
    public void setMerchantId(String id) throws Exception {
        transactionState.secureStorage.setMerchantId(id);
    }

    @JavascriptInterface
    public void setMerchantName(String name) throws Exception {
        transactionState.secureStorage.setMerchantName(name);
    }

    @JavascriptInterface
    public void setPosTermInfo(PosTermInfo info) throws Exception {
        PosEmvCoreManager.getDefault().EmvSetTermInfo(info);
    }

    @JavascriptInterface
    public void setPosTermPara(PosEmvParam param) throws Exception {
        PosEmvCoreManager.getDefault().EmvSetTermPara(param);
    }

    @JavascriptInterface
    public void setTerminalId(String id) throws Exception {
        transactionState.secureStorage.setTermId(id);
    }

    @JavascriptInterface
    @SuppressLint("NewApi")
    public void startTransfer(int transType, Intent intent, IntentCallback listener)
            throws Exception {
        // Both intent and listener are checked before any shared state is changed.
        checkNotNull(intent, "intent");
        checkNotNull(listener, "listener");
        // The AID and CAPK tables are written only when PosSettings reports them missing. These
        // same flags are overwritten further down with the load-transaction flags from params, so
        // the next call's check sees those values.
        if (!PosSettings.getInstance().isAidInitialized()) {
            EmvConfigLoader.getInstance().writeAids();
        }
        if (!PosSettings.getInstance().isCapkInitialized()) {
            EmvConfigLoader.getInstance().writeCapks();
        }

        ByteUtils2.logTransStart();

        //启动流程

        TransParamsIntent params = new TransParamsIntent(intent);
        Logger.logInfo(this.getClass(), ">>PBOC开始金额为 " + params.getAmount());

        //初始化状态寄存器
        PosSettings.getInstance().verifier.clearTransFields();
        // The amount is copied as text after clearTransFields has reset the verifier, so no field
        // from the previous transaction survives; the time field then receives the next trace
        // number.
        PosSettings.getInstance().verifier.amt = params.getAmount() + "";
        //设置流水号
        PosSettings.getInstance().verifier.time = TraceGenerator.next();

        //设置超时参数
        PosSettings.getInstance().retryCount = params.getTimeout();
        Logger.logInfo(this.getClass(), ">>寻卡超时时间为 " + PosSettings.getInstance().retryCount);

        //设置QPBOC启用标志位
        PosSettings.getInstance().enabled = params.isQpbocSupported();
        Logger.logInfo(this.getClass(), ">>是否支持QPBOC为 " + PosSettings.getInstance().enabled);

        //设置圈存交易标志
        PosSettings.getInstance().aidInitialized = params.isEmvLoadSpec();
        Logger.logInfo(this.getClass(), ">>是否为指定账户圈存交易 " + PosSettings.getInstance().aidInitialized);
        PosSettings.getInstance().capkInitialized = params.isEmvLoadUnspec();
        Logger.logInfo(this.getClass(), ">>是否为非指定账户圈存交易 " + PosSettings.getInstance().capkInitialized);


        //刷新监听器
        ResultDispatcher.getInstance().setListener(listener);

        //与cardController交换状态
        cardController.setAppState(transactionState);

        //设置交易类型
        transactionState.cardReader.setOfflineCount(transType);

        //设置交易金额及参数
        transactionState.cardReader.setBalance(params.getAmount() + "");
        // The transaction type has already gone into setOfflineCount and the amount into
        // setBalance; the whole params object is then handed over as settings.
        transactionState.cardReader.setSettings(params);
        Logger.logInfo(this.getClass(), ">>是否支持EC交易 " + params.isEcSupported());
        transactionState.cardReader.setEcSupported(params.isEcSupported());
        //清除上一笔交易的脚本结果
        transactionState.cardReader.setCardData(null);

        Logger.logInfo(this.getClass(), "PBOC开始金额为 " + transactionState.cardReader.getBalance());
        // Decides whether the flow must wait for setAmount. A null or empty balance, or one of 0
        // or less, sets amountPending, so "0" waits and "1500" does not. A non-numeric balance
        // makes parseLong throw NumberFormatException after all the earlier state has been set.
        if (transactionState.cardReader.getBalance() == null
                || transactionState.cardReader.getBalance().isEmpty()
                || Long.parseLong(transactionState.cardReader.getBalance()) <= 0) {
            amountPending = true;
        } else {
            amountPending = false;
        }
        // The detected flag is reset and the card manager closed before startSearch, so the new
        // search does not begin on a reader left open by an earlier transaction.
        EmvCardDetector.cardDetected = false;
        //先释放设备
        PosCardManager.getDefault().close();
        transferController.startSearch();
    }

    /**
     * 取消交易
     */
    @JavascriptInterface
    public void stopTransfer() throws Exception {
        // Closes the card manager, sets the static searchCancelled flag on EmvCardDetector, then
        // releases the EMV device and logs the end of the transaction.
        Logger.logInfo(this.getClass(), "stopTransfer");
        PosCardManager.getDefault().close();
        EmvCardDetector.searchCancelled = true;
        transferController.releaseEmvDevice();
        ByteUtils2.logTransEnd();
    }

    /**
     * 修改AID参数
     *
     * @param aidSize 参数长度
     * @param aid     AID参数
     * @return true 成功 false 失败
     */
    @JavascriptInterface
    public boolean updateAID(int aidSize, String aid) throws Exception {
        // Public entry to the private writeAid; the byte count comes from the length of the aid
        // string, not from aidSize.
        return writeAid(aidSize, aid);
    }

    /**
     * 修改CAPK参数
     *
     * @param capkSize 参数长度
     * @param capk     参数
     * @return true 成功 false 失败
     */
    @JavascriptInterface
    public boolean updateRID(int capkSize, String capk) throws Exception {
        // Delegates to writeCapk, so keys land in the standard CAPK table through loadCapks, not
        // loadSm4Capks.
        return writeCapk(capkSize, capk);
    }

    /**
     * Long overload with the same body as the int version, which allows amounts beyond the int
     * range, such as 3000000000.
     */
    @JavascriptInterface
    public void setAmount(Long amount) throws Exception {
        String s = String.format("%d", amount);
        Logger.logInfo(this.getClass(), "设置进入的金额为 " + s);
        transactionState.cardReader.setBalance(s);
        if (amountPending) {
            //amount需要等待交易被触发
            emvController.getHandler().sendEmptyMessage(3);
        }
    }
}
