/*
 * Singleton device layer that implements IDevices by sending card work through one shared
 * CommandClient proxy. InitDevice must run first: it stores the proxy in a static field that the
 * presence checks, memory-card calls and CloseDevice dereference, so those calls made earlier hit
 * a null proxy. CPU-card work starts with getCPUCardFactory, which probes the card with SELECT
 * commands. It then goes through three stream objects that getInstance builds around this same
 * instance, and the ZR, TX and CN methods delegate to them. When a stream method throws
 * CardException it is caught here, an error code is posted to the caller's Handler, and a fallback
 * value is returned.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;

import com.lantafen.BasePBOC.CardException;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;
import com.sollanex.tkb.btjar.gasutils.Card1608Util;
import com.sollanex.tkb.btjar.utils.ByteUtil;

import app.bluetooth.command.CommandClient;

import java.util.Hashtable;

public class DeviceOfHTXX implements IDevices {
    private static final String TAG = "DeviceHTXX";
    /**
     * Assigned by InitDevice; being static, it is null until that call and one proxy then serves
     * every caller.
     */
    public static CommandClient mPeripheralProxy;

    /**
     * Stream handlers for the three CPU-card families, created together in getInstance and each
     * bound to the singleton; the ZR one backs the balance, payment, common-file and 0A-file
     * methods, while TX and CN back their own card-info read and write pairs.
     */
    private static CPUCardStreamCN mCpuCN;
    private static CPUCardStreamTX mCpuTX;
    private static CPUCardStreamZR mCpuZR;
    private static Card1608Util mCardUtil1608;

    private byte[] reset442 = {0x63, 0x03};
    private byte[] reset102 = {0x63, 0x02};
    private byte[] reset24 = {0x63, 0x00};

    /**
     * Two-byte command sent ahead of a common-file write in WriteCPUCommonFile, using waitTime
     * below as its wait.
     */
    private byte[] unReset = {0X6E, 0X00};
    private int waitTime = 3000;

    /**
     * Reads the last four characters of a hex reply as the ISO 7816 status word and accepts only
     * 9000; a reply ending in 6A82 gives false, and null, empty or under four characters also give
     * false, so a send that returned null counts as a failed select.
     */
    private boolean SelectCardOK(String result) {
        if (result == null || result.equals("") || result.length() < 4) {
            return false;
        }
        String appendSW = result.substring(result.length() - 4);

        if (appendSW.equals("9000")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holder class: the JVM builds INSTANCE once, when getInstance first touches the holder.
     */
    private static class DeviceObjectUtil {
        private static final DeviceOfHTXX INSTANCE = new DeviceOfHTXX();
    }

    private DeviceOfHTXX() {
    }

    /**
     * Rebuilds all three stream objects whenever any one of them is null, so the first call
     * creates them and later calls reuse them; each receives the same holder INSTANCE, and that
     * instance is what every call returns.
     */
    public static final DeviceOfHTXX getInstance() {
        if (mCpuCN == null || mCpuTX == null || mCpuZR == null) {
            mCpuCN = new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
            mCpuTX = new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
            mCpuZR = new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
        }
        return DeviceObjectUtil.INSTANCE;
    }

    /**
     * func 初始化设备
     *
     * @param context
     * @return 始终返回 true
     */

    @Override
    public boolean InitDevice(Context context) {
        // Stores the proxy obtained for this context without checking it, so true comes back even
        // when the proxy is not ready; readiness is tested later, on each send.
        mPeripheralProxy = CommandClient.getInstance(context);
        return true;
    }

    /**
     * func 关闭设备
     */
    @Override
    public void CloseDevice() {
        // Status is read before close, while the proxy is still open; both calls dereference the
        // static proxy, so InitDevice must have run.
        mPeripheralProxy.readStatus();
        mPeripheralProxy.close();
    }

    /**
     * 设备自检
     */
    @Override
    public boolean CardTesting() {
        return mPeripheralProxy.readFlags();
    }

    /**
     * 检测接触卡 CPU Card
     */
    @Override
    public boolean CheckCardCPU() {
        // Each CheckCard method returns a different single-letter flag getter of the proxy, so
        // changing one mapping affects only that card type's detection.
        return mPeripheralProxy.isFlagH();
    }

    @Override
    public boolean CheckCard442() {
        return mPeripheralProxy.isFlagE();
    }

    @Override
    public boolean CheckCard102() {
        return mPeripheralProxy.isFlagF();
    }

    @Override
    public boolean CheckCard24() {
        return mPeripheralProxy.isFlagD();
    }

    @Override
    public boolean CheckCard1608() {
        return mPeripheralProxy.isFlagG();
    }

    @Override
    public String ResetCPUCard(Handler handler) {
        // The handler is not used; the proxy's fetchData is called with null and its string is
        // returned as the reset reply.
        return mPeripheralProxy.fetchData(null);
    }

    @Override
    public String SendApdu(String command, int waittime, boolean isSuspend) {
        // Goes through htxxSendApduCPU, so a proxy that is not ready, or a send that throws,
        // yields null rather than an exception.
        return htxxSendApduCPU(command, waittime, isSuspend);
    }

    /**
     * 依次尝试选择应用，返回第一个选择成功的卡片类型（1-4），均失败时返回 0
     */
    @Override
    public int getCPUCardFactory() {
        // Each probe is an ISO 7816 SELECT (00A4) sent with a 3000 wait and checked by
        // SelectCardOK; the first three select by two-byte file identifier, the last by name. The
        // first probe that answers 9000 decides the result, so reordering changes how a card that
        // accepts several selects is reported, and a probe whose send returns null falls through
        // to the next.
        if (SelectCardOK(htxxSendApduCPU("00A4000002DF01", 3000, false))) {
            return UtilsMacroDef.FACTORY_ZR;
        } else if (SelectCardOK(htxxSendApduCPU("00A40000023F02", 3000, false))) {
            return UtilsMacroDef.FACTORY_CN_QL;
        } else if (SelectCardOK(htxxSendApduCPU("00A40000023F01", 3000, false))) {
            return UtilsMacroDef.FACTORY_CN_JE;
        } else if (SelectCardOK(htxxSendApduCPU("00A4040010424A47415347464350554B414249414F", 3000, false))) {
            return UtilsMacroDef.FACTORY_TX;
        } else {
            return UtilsMacroDef.FACTORY_UNKNOWN;
        }
    }

    @Override
    public boolean GetCDNAndRandom(Handler handler, String[] random) {
        // random needs at least one slot: the ZR result goes into random[0]; on CardException the
        // slot keeps its old value, EISS_CPU_CSN is posted and false comes back.
        boolean b = false;
        try {
            random[0] = mCpuZR.getCDNAndRandom();
            b = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_CSN);
        }
        return b;
    }

    @Override
    public int GetBalance(Handler handler) {
        int amount = 0;
        try {
            amount = mCpuZR.getBalance();
            // Integer division by 100 drops the remainder: a stream value of 12345 becomes 123,
            // and any value under 100 becomes 0, the same value a CardException leaves after
            // ECHG_CPU_WRITE_CORRECT_ERR is posted.
            amount = amount / 100;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return amount;
    }


    @Override
    public String GetPayRandom(Handler handler) {
        // An empty string is the failure result, returned after the same error code GetBalance
        // posts.
        String payKey1 = "";
        try {
            payKey1 = mCpuZR.getPayRandom();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);

        }
        return payKey1;
    }

    @Override
    public String InitWriteCPUCardGas(Handler handler, int money, String
            randomPayKey) {
        String content = null;
        // money is boxed for the ZR stream; on CardException the exception message is turned into
        // an error code by setUNDDesc and posted, and null comes back.
        Integer payMoney = Integer.valueOf(money);
        try {
            content = mCpuZR.InitWriteCPUCardGas(payMoney, randomPayKey);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return content;
    }

    @Override
    public int WriteCPUCardGas(Handler handler, String payMoney, String
            macValue, String aData) {
        // 999 is what comes back when the ZR write throws, after ECHG_CPU_WRITE_EXCEPTION is
        // posted; otherwise the stream's returned balance is passed on.
        int balance = 999;
        try {
            balance = mCpuZR.WriteCPUCardGas(payMoney, macValue, aData);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_WRITE_EXCEPTION);
        }
        return balance;
    }

    @Override
    public boolean UpdatePSW(int nFactoryId, byte[] oldPsw) {
        // This and the memory-card, key and counter methods below each pass their arguments
        // straight to one proxy call and return its boolean; the caller's byte arrays are handed
        // over as they are, so buffer length must suit the length arguments given.
        return mPeripheralProxy.writeBuffer(nFactoryId, oldPsw);
    }

    @Override
    public boolean VerifyPSW(int nFactoryId, byte[] psw) {
        return mPeripheralProxy.writeKey(nFactoryId, psw);
    }

    @Override
    public boolean ReadDataOf24Card(int startAddress, int length, byte[] data) {
        return mPeripheralProxy.readSegment(startAddress, length, data);
    }

    @Override
    public boolean WriteDataOf24Card(int startAddress, int length, byte[] data) {
        return mPeripheralProxy.writeSized(startAddress, length, data);
    }

    @Override
    public boolean EarseEzData(int flag, int startAddress, int endAddress) {
        return mPeripheralProxy.setParameters(flag, startAddress, endAddress);
    }

    @Override
    public boolean ReadDataOf442Card(int startAddress, int length, byte[] data) {
        return mPeripheralProxy.readPage(startAddress, length, data);
    }

    @Override
    public boolean WriteDataOf442Card(int startAddress, int length, byte[]
            data) {
        return mPeripheralProxy.writeFlagged(startAddress, length, data);
    }

    @Override
    public boolean GetEzKey(int LbValue, int HbValue, byte[] ezKey) {
        return mPeripheralProxy.readBlock(LbValue, HbValue, ezKey);
    }

    @Override
    public boolean Verify1608ReadKey(int KeyType, int RegionType, byte[] Key) {
        return mPeripheralProxy.writeOffset(KeyType, RegionType, Key);
    }

    @Override
    public boolean Verify1608WriteKey(int KeyType, int RegionType, byte[] Key) {
        return mPeripheralProxy.writeAddress(KeyType, RegionType, Key);
    }

    @Override
    public boolean ReadCounter(byte[] counter) {
        return mPeripheralProxy.readByte(counter);
    }

    @Override
    public boolean ReadDataOf102Card(int startAddress, int blockLenngth, int
            length, byte[] data) {
        return mPeripheralProxy.readChunk(startAddress, blockLenngth, length, data);
    }

    @Override
    public boolean WriteDataOf102Card(int startAddress, int blockLenngth, int
            length, byte[] data) {
        return mPeripheralProxy.writeBlock(startAddress, blockLenngth, length, data);
    }

    @Override
    public boolean Verify102EzKey(int nKeyType, int address, byte[] key) {
        return mPeripheralProxy.writeRegister(nKeyType, address, key);
    }

    @Override
    public boolean Verify102UserKey(int address, byte[] userKey) {
        return mPeripheralProxy.writeCommand(address, userKey);
    }

    @Override
    public boolean Update102UserKey(int address, byte[] value) {
        return mPeripheralProxy.writeConfig(address, value);
    }

    /**
     * Returns a fixed string of twelve zeros without querying the device; GetTerminalID returns
     * the same string.
     */
    @Override
    public String GetTerminalIDEx() {
        // 获取POS唯一号
        return "000000000000";
    }

    @Override
    public String GetTerminalID() {
        // 获取POS唯一号
        return "000000000000";
    }

    @Override
    public boolean WriteCPUCommonFile(Handler handler, int index, String fileID,
                                      String Content) {
        boolean success = false;
        try {
            // Before the ZR write, the unReset bytes are converted by ByteUtil.hexToStr and sent
            // on the logic path with waitTime; the reply is ignored, and since htxxSendApduLogic
            // swallows send exceptions, a failed send here does not stop the write.
            htxxSendApduLogic(ByteUtil.hexToStr(unReset), waitTime, false);
            mCpuZR.WriteCommonFile(index, fileID, Content);
            success = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_NOTWRITE15);
        }
        return success;
    }

    @Override
    public String ReadCPU0AFile(Handler handler, int Lc, int Le) {
        // An empty string is returned when the read throws, after ECHG_CPU_READ_OA_ERR is posted.
        String content = "";
        try {
            content = mCpuZR.Read0AFile(Lc, Le);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.ECHG_CPU_READ_OA_ERR);
        }
        return content;
    }

    @Override
    public boolean WriteCPU0AFile(Handler handler, int Lc, String Le, String
            data) {
        // Le is a String here, unlike the int in ReadCPU0AFile, and is passed through unchanged; a
        // CardException posts EISS_CPU_WRITE0A and leaves the result false.
        boolean b = false;
        try {
            mCpuZR.Write0AFile(Lc, Le, data);
            b = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.EISS_CPU_WRITE0A);

        }
        return b;
    }

    @Override
    public boolean Get1608ConfigZoneData(int address, int offset, byte[] data) {
        // The 1608 methods below forward unchanged to single proxy calls and return their boolean.
        return mPeripheralProxy.readData(address, offset, data);
    }

    @Override
    public boolean WriteDataOf1608Card(int Option, int block, int offset,
                                       byte[] data) {
        return mPeripheralProxy.writeWithLength(Option, block, offset, data);
    }

    @Override
    public boolean ReadDataOf1608Card(int Option, int block, int offset, byte
            data[]) {
        return mPeripheralProxy.readRange(Option, block, offset, data);
    }

    @Override
    public Hashtable<String, String> TXJEReadCardInfo(Handler handler) {
        // The TX and CN read methods return null on CardException, after posting an error code
        // built from the exception message; their write methods return false in the same way.
        Hashtable<String, String> map = null;
        try {
            map = mCpuTX.txjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return map;
    }

    @Override
    public boolean TXJEWriteCardInfo(Handler handler, int sectionNum, String
            language, String
                                             department, String post, String academicStage, String privilege) {
        boolean success = false;
        try {
            mCpuTX.txjeWriteCardInfo(sectionNum, language, department, post, academicStage, privilege);
            success = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return success;
    }

    @Override
    public Hashtable<String, String> TXQLReadCardInfo(Handler handler) {
        Hashtable<String, String> map = null;
        try {
            map = mCpuTX.txqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return map;
    }

    @Override
    public boolean TXQLWriteCardInfo(Handler handler, int sectionNum, String
            info1, String info2, String info3, String info4, String info5) {
        boolean success = false;
        try {
            mCpuTX.txqlWriteCardInfo(sectionNum, info1, info2, info3, info4, info5);
            success = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return success;
    }

    @Override
    public Hashtable<String, String> CNJEReadCardInfo(Handler handler) {
        Hashtable<String, String> map = null;
        try {
            map = mCpuCN.cnjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return map;
    }

    @Override
    public boolean CNJEWriteCardInfo(Handler handler, int sectionNum, String
            language, String
                                             department, String post, String academicStage, String privilege) {
        boolean success = false;
        try {
            mCpuCN.cnjeWriteCardInfo(sectionNum, language, department, post, academicStage, privilege);
            success = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return success;
    }

    @Override
    public Hashtable<String, String> CNQLReadCardInfo(Handler handler) {
        Hashtable<String, String> map = null;
        try {
            map = mCpuCN.cnqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return map;
    }

    @Override
    public boolean CNQLWriteCardInfo(Handler handler, String sectionNum,
                                     String language,
                                     String department) {
        boolean success = false;
        try {
            // Unlike the other card-info writes, sectionNum is a String here and only three fields
            // are passed.
            mCpuCN.cnqlWriteCardInfo(sectionNum, language, department);
            success = true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return success;
    }


    @Override
    public Hashtable<String, String> ReadCPUCardInfo(Handler handler) {
        Hashtable<String, String> map = null;
        try {
            // Always reads through the ZR stream; nothing here checks getCPUCardFactory, so the
            // caller must choose the method that matches the card.
            map = mCpuZR.ReadCPUCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(handler, EnumECode.setUNDDesc(e.getMessage()));
        }
        return map;
    }


    /**
     * 智能卡发送数据
     *
     * @param data     十六进制字符串格式的指令
     * @param waitTime 卡片返回数据的最长等待时间
     * @param iSExce
     * @return String 返回数据，设备未就绪或通信出错时为 null
     */
    public String htxxSendApduCPU(String data, int waitTime, boolean iSExce) {
        String ret = null;
        // The ready check applies only when a proxy exists: a non-null proxy that is not ready
        // gives null without sending, while a null proxy passes the check, makes sendData throw,
        // and the catch leaves null.
        if (null != mPeripheralProxy && !DeviceOfHTXX.mPeripheralProxy.isReady()) {
            return ret;
        }
        try {
            // iSExce is not read here; it is forwarded as the third argument of sendData.
            ret = DeviceOfHTXX.mPeripheralProxy.sendData(data, waitTime, iSExce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @param data     十六进制字符串格式的指令
     * @param waitTime 卡片返回数据的最长等待时间
     * @param iSExce
     * @return String 返回数据，设备未就绪或通信出错时为 null
     */
    public String htxxSendApduLogic(String data, int waitTime, boolean iSExce) {
        // The body is identical to htxxSendApduCPU, so both paths reach the same proxy sendData
        // with the same null and exception handling.
        String ret = null;
        if (null != mPeripheralProxy && !DeviceOfHTXX.mPeripheralProxy.isReady()) {
            return ret;
        }
        try {
            ret = DeviceOfHTXX.mPeripheralProxy.sendData(data, waitTime, iSExce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private byte checkCard(byte[] cardtype) {
        return -1;
    }

}
