/*
 * Drives a card reader reached through a Bluetooth helper, implementing IDevices for the 1608, 24,
 * 442 and 102 memory-card families and for CPU cards. Most operations build a byte command and
 * convert it to hex. They send it through zxSendApduLogic or zxSendApduCPU, then judge the hex
 * reply either by its length or by its trailing four-character status word. 1608 work is delegated
 * to a Card1608Util created in InitDevice. CPU card work is delegated to three stream objects that
 * getInstance binds to the single shared instance. The static bthHelper must be assigned by the
 * caller before any exchange; CPU wrappers catch CardException and post an error code to the
 * caller's Handler instead of throwing.
 */
package com.lantafen.BaseDevice;

import android.content.Context;
import android.os.Handler;

import com.lantafen.BasePBOC.CardException;
import com.lantafen.utils.UtilsMacroDef;
import com.lantafen.utilsEnum.EnumECode;
import com.sollanex.tkb.btjar.gasutils.Card1608Util;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.utils.ByteUtil;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public class DeviceOfZXBLE implements IDevices {
    private static final String TAG="";
    /**
     * Shared across the class and read by both send methods; it is assigned from outside, and
     * every exchange goes through it, so it must be set before the first command.
     */
    public static BlueToothHelper bthHelper;
    /**
     * The three stream objects are created together in getInstance, each bound to the singleton,
     * so their card commands come back through this class's SendApdu.
     */
    private static CPUCardStreamCN  mCpuCN;
    private static CPUCardStreamTX  mCpuTX;
    private static CPUCardStreamZR mCpuZR;
    private static Card1608Util mCardUtil1608;
    /**
     * Timeout in milliseconds (3000) passed with each memory-card and CPU wrapper command; the
     * 1608 helper uses its own 15000 set in InitDevice.
     */
    private int waitTime=3*1000;

    @Override
    public boolean InitDevice(Context h){
        // Must run before any 1608 method, since those all dereference mCardUtil1608.
        mCardUtil1608=new Card1608Util();
        mCardUtil1608.setWaitTime(15*1000);
        return true;
    }

    @Override
    public void CloseDevice() {
        // Sends the unReset command on the logic channel and ignores the reply, so a missing
        // connection goes unnoticed.
        zxSendApduLogic(ByteUtil.hexToStr(unReset), waitTime, false);
    }

    @Override
    public String SendApdu(String respApduStr,  int timeout, boolean DoBonding) {
        // Routes through the CPU channel; null means the reader is not connected or the library
        // raised its CardException.
        return zxSendApduCPU(respApduStr,timeout,DoBonding);
    }

    @Override
    public  String GetTerminalID(){
        // Both terminal-ID methods return the same fixed twelve-digit string without contacting
        // the reader.
        return "000000000000";
    }
    @Override
    public  String GetTerminalIDEx(){
        return "000000000000";
    }

    ////////////////////////////////////////////////////////1608
    //读卡
    @Override
    public boolean CheckCard1608() {
        return mCardUtil1608.CheckCard1608();
    }

    //设置密码
    @Override
    public boolean UpdatePSW(int keyLen, byte[] key){
        byte[] bCmd = new byte[] {};
        // The command consists of the key bytes alone, sent as hex.
        bCmd = ByteUtil.bytePlus(bCmd, key);


        String hexStrUserID = zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        // Replies shorter than four hex characters cannot carry a status word and fail early;
        // otherwise the last four characters are compared with the expected status, and any other
        // value gives false.
        if((hexStrUserID == null) || hexStrUserID.equals(""))
            return false;
        if(hexStrUserID.length() < 4)
            return false;
        String sw = hexStrUserID.substring(hexStrUserID.length()-4);
        if(!sw.equals("")){
            return false;
        }

        return true;
    }
    //校验密码
    @Override
    public boolean VerifyPSW(int keyLen, byte[] key){
        byte[] bCmd = new byte[] {};
        bCmd = ByteUtil.bytePlus(bCmd, key);

        String hexStrUserID = zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        if((hexStrUserID == null) || hexStrUserID.equals("") || (hexStrUserID.length() < 4))
            return false;

        // Same status-word test as UpdatePSW, written as a positive match.
        String sw = hexStrUserID.substring(hexStrUserID.length()-4);
        if(sw.equals(""))
            return true;

        return false;
    }

    @Override
    public boolean EarseEzData(int keyLen,int earseAddr,int earseLength) {
        // Reports success without sending anything to the card.
        return true;
    }
    @Override
    public boolean Verify1608WriteKey(int keyLen, int eztype,byte[] key){
        return mCardUtil1608.Verify1608WriteKey(keyLen, eztype, key);
    }
    @Override
    public boolean Verify1608ReadKey(int keyLen, int eztype,byte[] key) {
        return mCardUtil1608.Verify1608ReadKey(keyLen, eztype, key);
    }
    @Override
    public boolean Get1608ConfigZoneData(int len, int readOffset,byte[] Data) {
        return mCardUtil1608.Get1608ConfigZoneData(len, readOffset,Data);
    }

    @Override
    public boolean ReadDataOf1608Card(int index,int addr,int len,byte[] Data) {
        // Reading into a scratch buffer leaves the caller's Data untouched when the helper fails;
        // on success exactly len bytes are copied, so Data must hold at least len.
        byte[] tempData = new byte[len];
        boolean ret = mCardUtil1608.ReadDataOf1608Card(index, addr, len,tempData);

        if (ret == true) {
            System.arraycopy(tempData, 0, Data, 0, len);
        }
        return ret;
    }

    @Override
    public boolean WriteDataOf1608Card(int keyLen,int addr,int len,byte[] Data) {
        return  mCardUtil1608.WriteDataOf1608Card(keyLen,addr,len,Data);
    }



    //==============================================================================
    ///////////////////////////////////////////////////////////////24
    @Override
    public boolean CheckCard24() {
        // checkCard returns the first byte of the reply to a reset command; this family is
        // recognised only when that byte is 4, and a missing reply yields -1 and so false.
        return (checkCard(reset24) == 4);
    }

    /**
     * Shared status test for CPU selections: a null reply or one under four hex characters fails,
     * otherwise only the trailing four-character status word is compared.
     */
    private boolean SelectCardOK(String hexStr) {
        if((hexStr == null) || hexStr.equals("")|| (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    @Override
    public boolean ReadDataOf24Card(int startAddr,int wantLen,byte[] DataBuf) {
        // Three-byte header: a fixed command byte, then start address and length, each truncated
        // to a byte, so 256 wraps to 0.
        byte[] bCmd = new byte[] {0x22, (byte)startAddr, (byte)wantLen};
        String hexStr = zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        // Success is judged by length alone: wantLen 16 needs at least 32 hex characters, and only
        // the first wantLen decoded bytes are copied.
        if((hexStr == null) || (hexStr.length() < wantLen * 2))
            return false;
        byte[] bCard= ByteUtil.hexStr2Byte(hexStr);
        System.arraycopy(bCard, 0, DataBuf, 0, wantLen);
        return true;
    }

    @Override
    public boolean WriteDataOf24Card(int startAddr,int wantLen,byte[] WriteData) {
        byte[] bCmd = new byte[] {0x21, (byte)startAddr, (byte)wantLen};
        // The data follows the header unchanged, so every byte of WriteData is sent whatever
        // wantLen says.
        bCmd = ByteUtil.bytePlus(bCmd, WriteData);
        String hexStr=zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        if((hexStr == null) || hexStr.equals("")|| (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    @Override
    public boolean ReadCounter(byte[] dataBuf) {
        // Writes a fixed count of 3 into the first byte and reports success without contacting the
        // card.
        dataBuf[0] = (byte)0x03;
        return true;
    }

    ///////////////////////////////////////////////////////////////442
    @Override
    public boolean CheckCard442() {
        // 442 cards are recognised when the first byte of the reset reply is 3.
        return (checkCard(reset442) == 3);
    }

    @Override
    public boolean ReadDataOf442Card(int startAddr,int wantLen,byte[] DataBuf) {
        byte[] bCmd = new byte[] {0x30, (byte)startAddr, (byte)wantLen};
        String hexStr = zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        if((hexStr == null) || (hexStr.length() < wantLen * 2))
            return false;
        byte[] bCard = ByteUtil.hexStr2Byte(hexStr);
        System.arraycopy(bCard, 0, DataBuf, 0, wantLen);
        return true;
    }

    @Override
    public boolean WriteDataOf442Card(int startAddr,int wantLen,byte[] WriteData) {
        // Only the first wantLen bytes of WriteData are framed; a shorter array makes arraycopy
        // throw IndexOutOfBoundsException.
        byte nat[] = new byte[wantLen];
        System.arraycopy(WriteData, 0, nat, 0, wantLen);
        byte[] bCmd = new byte[] {0x38, (byte)startAddr, (byte)wantLen};
        bCmd = ByteUtil.bytePlus(bCmd, nat);
        String hexStr=zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);

        if((hexStr == null) ||hexStr.equals("")|| (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////102

    @Override
    public boolean CheckCard102() {
        byte type = 0;
        // Type 2 identifies a 102 card; any other value, including -1 for no reply, returns false.
        type = checkCard(reset102);
        if (type == 2)
            return true;

        return false;
    }

    @Override
    public boolean ReadDataOf102Card(int iType, int startAddr,int wantLen,byte[] dataBuf) {

        byte addr = 0;
        // Only iType 0, 1 and 2 are accepted; any other value returns false before anything is
        // sent.
        if (iType == 0) {
            addr = 0x00;
        } else if (iType == 1) {
            addr = 0x16;
        } else if (iType == 2) {
            addr = 0x5C;
        } else {
            return false;
        }
        addr = (byte) (addr + startAddr);

        byte[] bCmd = new byte[] {};
        String hexStr= zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        // Only a null reply is rejected here, so a reply that decodes to fewer than wantLen bytes
        // makes arraycopy throw.
        if(hexStr == null)
            return false;
        byte[] bCard = ByteUtil.hexStr2Byte(hexStr);
        System.arraycopy(bCard, 0, dataBuf, 0, wantLen);
        return true;
    }

    @Override
    public boolean WriteDataOf102Card(int iType, int startAddr,int wantLen,byte[] WriteData) {
        byte addr = 0;
        if (iType == 0) {
            addr = 0x00;
        } else if (iType == 1) {
            addr = 0x16;
        } else if (iType == 2) {
            addr = 0x5C;
        } else {
            return false;
        }
        addr = (byte) (addr + startAddr);

        byte[] bCmd = new byte[] {};
        bCmd = ByteUtil.bytePlus(bCmd, WriteData);
        // Guards against bytePlus yielding null before the hex conversion.
        if(bCmd==null){
            return false;
        }

        String hexStr=zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        if((hexStr == null) || hexStr.equals("")|| (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    @Override
    public boolean Verify102EzKey(int iType, int len,byte[] key) {
        byte ktyp = 0;
        byte[] bCmd;
        // Only key types 1 and 2 are accepted; others return false without contacting the card.
        if (iType == 1) {
            ktyp = (byte)0x56;
        } else if (iType == 2) {
            ktyp = (byte)0x9C;
        } else {
            return false;
        }

        bCmd = new byte[] {};
        bCmd = ByteUtil.bytePlus(bCmd, key);
        if(bCmd==null){
            return false;
        }
        String hexStr= zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        // the status word decides the result
        if((hexStr == null) || hexStr.equals("") || (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    @Override
    public boolean Verify102UserKey(int len,byte[] key) {
        byte[] bCmd = reset102;
        byte send[];
        // A 102 reset goes out first and its reply is overwritten unchecked; verification is a
        // separate second exchange.
        String hexStr = zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        // The frame is len+1 bytes, 0x13 followed by the key: len 2 with key {0x12,0x34} sends 13
        // 12 34. A key longer than len throws, and a shorter one leaves zero padding.
        send = new byte[len + 1];
        send[0] = (byte) 0x13;
        System.arraycopy(key, 0, send, 1, key.length);
        hexStr = zxSendApduLogic(ByteUtil.hexToStr(send), waitTime, false);
        if((hexStr == null) || hexStr.equals("")|| (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    @Override
    public boolean Update102UserKey(int len,byte[] key) {
        // Capacity is 1+len, so a key longer than len raises BufferOverflowException and a shorter
        // one leaves trailing zero bytes in the array.
        ByteBuffer bufString = ByteBuffer.allocate(1 + len);
        bufString.put((byte) 0x14);
        bufString.put(key);

        byte[] bCmd = bufString.array();
        String hexStr= zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        if((hexStr == null) || hexStr.equals("")|| (hexStr.length()<4))
            return false;
        String result=hexStr.substring(hexStr.length() - 4);
        if(result.equals("")){
            return true;
        }
        return false;
    }

    /////////////////////CPU功能
    public boolean GetEzKey(int iType, int len,byte[] outKey) {
        byte ktyp = 0;
        if (iType == 1) {
            ktyp = (byte)0x56;
        } else if (iType == 2) {
            ktyp = (byte)0x9C;
        } else {
            return false;
        }
        byte[] bCmd = {};

        String hexStr = zxSendApduLogic(ByteUtil.hexToStr(bCmd), waitTime, false);
        // Any non-null reply counts as success, and its first len decoded bytes become outKey.
        if(hexStr != null) {
            byte[] bCard = ByteUtil.hexStr2Byte(hexStr);
            System.arraycopy(bCard, 0, outKey, 0, len);
            return true;
        }

        return false;
    }

    @Override
    public Hashtable<String,String> TXJEReadCardInfo(Handler wnd){

        Hashtable<String,String> mData=null;
        try {
            // Read wrappers send a preliminary command on the CPU channel, then delegate. On
            // CardException the message is posted to wnd and null is returned, so callers must
            // check for null.
            SendApdu("", waitTime, false);
            mData=mCpuTX.txjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return mData;
    }

    @Override
    public boolean TXJEWriteCardInfo(Handler wnd,int Balance,String Aip1,String Aip1P,String As1, String Aip2, String As2){
        boolean flag=false;
        try {
            // Write wrappers skip the preliminary send; success simply means no CardException was
            // thrown.
            mCpuTX.txjeWriteCardInfo( Balance,  Aip1, Aip1P,  As1,  Aip2,  As2);
            flag=true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return flag;
    }

    @Override
    public Hashtable<String,String> TXQLReadCardInfo(Handler wnd){

        Hashtable<String,String> mData=null;
        try {
            SendApdu("", waitTime, false);
            mData=mCpuTX.txqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return mData;
    }

    @Override
    public boolean TXQLWriteCardInfo(Handler wnd,int Balance,String Aip1,String Aip1P,String As1, String Aip2, String As2){
        boolean flag=false;
        try {
            mCpuTX.txqlWriteCardInfo( Balance,  Aip1, Aip1P,  As1,  Aip2,  As2);
            flag=true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return flag;
    }

    @Override
    public Hashtable<String,String> CNJEReadCardInfo(Handler wnd){

        Hashtable<String,String> mData=null;
        try {
            SendApdu("", waitTime, false);
            mData=mCpuCN.cnjeReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return mData;
    }

    @Override
    public boolean CNJEWriteCardInfo(Handler wnd,int Balance,String Aip1,String Aip1P,String As1, String Aip2, String As2){
        boolean flag=false;
        try {
            mCpuCN.cnjeWriteCardInfo( Balance,  Aip1, Aip1P,  As1,  Aip2,  As2);
            flag=true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return flag;
    }

    @Override
    public Hashtable<String,String> CNQLReadCardInfo(Handler wnd){

        Hashtable<String,String> mData=null;
        try {
            SendApdu("", waitTime, false);
            mData=mCpuCN.cnqlReadCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return mData;
    }

    @Override
    public boolean CNQLWriteCardInfo(Handler wnd,String Aip1,String Aip1P,String As1){
        boolean flag=false;
        try {
            mCpuCN.cnqlWriteCardInfo(Aip1, Aip1P, As1);
            flag=true;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return flag;
    }

    @Override
    public String InitWriteCPUCardGas(Handler wnd,int inTotalAmount, String hsDate){
        // Integer.valueOf boxes the int, and unboxing gives back the same value.
        int totalAmount=Integer.valueOf(inTotalAmount);
        String str=null;
        try {
            SendApdu("", waitTime, false);
            str=mCpuZR.InitWriteCPUCardGas(totalAmount, hsDate);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return str;
    }

    public String ReadCPU0AFile(Handler wnd,int startByte, int len){
        String ret="";
        try {

            // Unlike the other CPU reads there is no preliminary send; on failure the initial
            // empty string is returned and a fixed error code is posted.
            ret=mCpuZR.Read0AFile(startByte, len);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd, EnumECode.ECHG_CPU_READ_OA_ERR);
        }
        return ret;
    }

    @Override
    public Hashtable<String,String> ReadCPUCardInfo(Handler wnd){

        Hashtable<String,String> mData=null;
        try {
            SendApdu("", waitTime, false);
            mData=mCpuZR.ReadCPUCardInfo();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.setUNDDesc(e.getMessage()));
        }
        return mData;
    }

    public int GetBalance(Handler wnd){
        int iBalance=0;
        try {
            SendApdu("", waitTime, false);
             // Integer division truncates, so a card value of 12345 gives 123. On failure 0 is
             // returned, the same as a zero balance.
             iBalance=mCpuZR.getBalance()/100;
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return iBalance;
    }


    public String GetPayRandom(Handler wnd){
        String PayRandom="";
        try {
            SendApdu("", waitTime, false);
            PayRandom=mCpuZR.getPayRandom();
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.ECHG_CPU_WRITE_CORRECT_ERR);
        }
        return PayRandom;
    }
    public boolean WriteCPU0AFile(Handler wnd,int startByte,String ProYear,String strData){
        boolean bRet=false;
        try {
            SendApdu("", waitTime, false);
            mCpuZR.Write0AFile(startByte,ProYear, strData);
            bRet=true;
        } catch (CardException  e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.EISS_CPU_WRITE0A);
        }
        return bRet;
    }

    public boolean GetCDNAndRandom(Handler wnd,String[] cdnAndRand){
        boolean bRet=false;
        try {
            SendApdu("", waitTime, false);
            // The result goes into cdnAndRand[0], so the caller must pass an array with at least
            // one element.
            cdnAndRand[0]=mCpuZR.getCDNAndRandom();
            bRet=true;
        } catch (CardException  e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.EISS_CPU_CSN);
        }
        return bRet;
    }

    public int WriteCPUCardGas(Handler wnd,String inOrderHexStr, String ProYear,String sRandom){
        int balance=0;
        try {
            balance=mCpuZR.WriteCPUCardGas(inOrderHexStr, ProYear, sRandom);
        } catch (CardException e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.ECHG_CPU_WRITE_EXCEPTION);
            // 999 is returned as the failure marker, so callers must tell it apart from a real
            // balance.
            balance=999;
        }
        return balance;
    }

    public boolean WriteCPUCommonFile(Handler wnd,int startByte,String ProYear,String strData){
        boolean bRet=false;
        try {
            // Unlike the other CPU writes, the unReset command goes out on the logic channel
            // before the preliminary CPU command.
            zxSendApduLogic(ByteUtil.hexToStr(unReset), waitTime, false);
            SendApdu("", waitTime, false);
            mCpuZR.WriteCommonFile(startByte, ProYear, strData);
            bRet=true;
        } catch (CardException  e) {
            EnumECode.postMessageToWnd(wnd,EnumECode.EISS_CPU_NOTWRITE15);
        }
        return bRet;

    }

    @Override
    public boolean CheckCardCPU() {
        // Uses the same reset command as CheckCard24 but expects first byte 1, so one reset reply
        // decides between the two types.
        return (checkCard(reset24) == 1);
    }

    @Override
    public int getCPUCardFactory(){
        String str="";
        // Four selections are tried in fixed order, and the first whose status word passes
        // SelectCardOK decides the factory, so order matters if a card answers more than one. Each
        // try waits up to 3000 ms, so an unknown card costs up to four timeouts.
        str=zxSendApduCPU("",3*1000,false);
        if(SelectCardOK(str)){
            return UtilsMacroDef.FACTORY_ZR;
        }
        str=zxSendApduCPU("",3*1000,false);
        if(SelectCardOK(str)){
            return UtilsMacroDef.FACTORY_CN_QL;
        }
        str=zxSendApduCPU("",3*1000,false);
        if(SelectCardOK(str)){
            return UtilsMacroDef.FACTORY_CN_JE;
        }
        str=zxSendApduCPU("",3*1000,false);
        if(SelectCardOK(str)){
            return UtilsMacroDef.FACTORY_TX;
        }
        return UtilsMacroDef.FACTORY_UNKNOWN;
    }

    @Override
    public boolean CardTesting() {
        return true;
    }

    @Override
    public String ResetCPUCard(Handler wnd){

        String atr=SendApdu(ByteUtil.hexToStr(reset24), waitTime, false);

        if(atr!=null) {
            // Drops the first two hex characters, the byte checkCard reads as the card type, so a
            // reply of 01AABB returns AABB; a reply shorter than two characters throws.
            return (atr.substring(2,atr.length()));
        }
        return null;
    }

    /**
     * Returns -1 when no reply arrives, otherwise the first decoded byte of the reply.
     */
    private byte checkCard(byte[] data) {
        byte ret = -1;
        String atr = zxSendApduLogic(ByteUtil.hexToStr(data), waitTime, false);
        if (atr != null) {
            ret = ByteUtil.hexStr2Byte(atr)[0];
        }
        return ret;
    }

    //=======================单例模式=======================//
    private static class DeviceObjectUtil {
        /**
         * Holder idiom: the JVM creates INSTANCE once, when getInstance first touches
         * DeviceObjectUtil.
         */
        private static final DeviceOfZXBLE INSTANCE = new DeviceOfZXBLE();
    }

    private DeviceOfZXBLE() {

    }

    public static final DeviceOfZXBLE getInstance() {
        // If any of the three streams is null, all three are rebuilt, each bound to the single
        // instance.
        if(mCpuCN==null || mCpuTX==null || mCpuZR==null){
            mCpuCN=new CPUCardStreamCN(DeviceObjectUtil.INSTANCE);
            mCpuTX=new CPUCardStreamTX(DeviceObjectUtil.INSTANCE);
            mCpuZR=new CPUCardStreamZR(DeviceObjectUtil.INSTANCE);
        }
        return DeviceObjectUtil.INSTANCE;
    }

    /******************************************************
     * 发送APDU
     *
     * @param sAPDU APDU指令
     * @return 响应的APDU
     */
    public String zxSendApduCPU(String sAPDU, int timeDelay, boolean CheckFlag) {
        String recvApdu = null;
        BlueToothHelper bthHelper = DeviceOfZXBLE.bthHelper;
        // A non-null helper that is disconnected makes the method return null at once without
        // sending.
        if (null != bthHelper) {
            if (!bthHelper.isConnected()) {
                return null;
            }
        }
        try {
            if (sAPDU.equals("") || sAPDU.equals("")) {
                recvApdu = DeviceOfZXBLE.bthHelper.sendApdu(sAPDU, timeDelay, CheckFlag);
            } else {
                // In this branch the reset prefix is prepended to the command before it is sent.
                String reset = "";
                sAPDU = reset + sAPDU;
                recvApdu = DeviceOfZXBLE.bthHelper.sendApdu(sAPDU, timeDelay, CheckFlag);
            }
        } catch (com.sollanex.tkb.btjar.exception.CardException e) {
            e.printStackTrace();
        }
        return recvApdu;
    }

    public String zxSendApduLogic(String sAPDU, int timeDelay, boolean CheckFlag) {
        String recvApdu = null;
        BlueToothHelper bthHelper = DeviceOfZXBLE.bthHelper;
        if (null != bthHelper) {
            if (!bthHelper.isConnected()) {
                return null;
            }
        }
        try {
            // Sends the command unchanged; unlike zxSendApduCPU, no prefix is ever added.
            recvApdu = DeviceOfZXBLE.bthHelper.sendApdu(sAPDU, timeDelay, CheckFlag);
        } catch (com.sollanex.tkb.btjar.exception.CardException e) {
            e.printStackTrace();
        }
        return recvApdu;
    }

    /**
     * Reset commands whose reply checkCard reads by its first byte; reset24 also serves
     * CheckCardCPU and ResetCPUCard, and unReset is sent by CloseDevice and WriteCPUCommonFile.
     */
    private byte[] reset442 = new byte[] {0x63, 0x03};
    private byte[] reset102 = new byte[] {0x63, 0x02};
    private byte[] reset24 = new byte[] {0x63, 0x00};
    private byte[] unReset = new byte[] {0x6E, 0x00};
}
