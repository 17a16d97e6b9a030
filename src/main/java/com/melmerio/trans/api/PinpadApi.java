/*
 * Static entry points for an external PIN pad. Most methods pass their arguments unchanged to
 * native routines in JFun and return the native status. PPGetScanfEx_Api instead builds its own
 * command frame and exchanges it over ExComm's serial link. The port and update methods all act on
 * the one shared UpdatePPWithUartDriver in ps, so PPInitUpdate_Api must run before any of them or
 * they throw NullPointerException. The remaining helpers read application names, counts and
 * versions from an INI-style update descriptor.
 */
package com.melmerio.trans.api;

import android.app.Activity;

import com.melmerio.emvcb.EmvCallBackImpl;
import com.melmerio.trans.api.jni.C;
import com.melmerio.trans.api.jni.JFun;
import com.melmerio.utils.ByteUtils;
import com.melmerio.utils.Log;
import com.melmerio.utils.PPUpdate;
import com.melmerio.utils.UpdateFileReader;
import com.melmerio.utils.UpdatePPWithUartDriver;

 public class PinpadApi {
    /**
     * Shared serial driver for every port method below. It stays null until PPInitUpdate_Api
     * creates it, and a later call to that method replaces it for all callers.
     */
    static private UpdatePPWithUartDriver ps;
    
    /********pinpad function*********************************/
    public static int PPDisAmt_Api(byte[] displayAmount, int AmountLen)
    {   
        return JFun.PPDisAmt_jni(displayAmount, AmountLen);
    }
    

    public static int CoveDispAmt(byte[] amount, byte[] DispAmount)
    {
        return JFun.CoveDispAmt(amount, DispAmount);
    }
    
    public static void PPPowerOn_Api(){
        JFun.PPPowerOn_jni();
    }
    public static void PPPowerOff_Api()
    {
        JFun.PPPowerOff_jni();
    }

    public static void PPScrCls_Api()
    {
        JFun.PPScrCls_jni();
    }
    
    public static int PPGetPwd_Api(int pwdMode, int TimeoutMs, int PwdType, byte[] WorkKey, byte[] Carno, int AmtNibbles){
        return JFun.PPGetPwd_jni(pwdMode,TimeoutMs,PwdType,WorkKey,Carno,AmtNibbles);
    }

    public static int PPPreGetPwd_Api(byte[] WorkKey,  byte AmtNibbles, byte[] Carno, byte PwdType)
    {
        return JFun.PPPreGetPwd_jni(WorkKey,AmtNibbles,Carno,PwdType);
    }
    

    /**
     * Sends the input-prompt settings to the pad as command 44 and waits for the entered data.
     * Returns 238 when OutData is null, 255 when the write fails and 3 when the read reports any
     * nonzero status. Otherwise it returns the first received byte as a signed value, so a first
     * byte of 0x90 comes back as -112.
     */
    public static int PPGetScanfEx_Api(int ScanfMode, int InputMode, int FontSize, byte[] OutData, int OutLenMin, 
    		int OutLenMax, int TimeoutMs, int MaskChar,int LineNumber)
    {
        int RecvDataLen = 0;
		// Only the first 34 bytes of SendData are filled before framing.
		byte[] RecvDatas = new byte[600];
		byte[] RecvDataLens = new byte[4];
        byte[] SendData = new byte[600];
        if(OutData == null)
            return 238;

        // Gives the reply buffer a known first byte before any read.
        RecvDatas[0] = (byte) 0xff;
        // Bytes 0-7 hold each setting as a single byte, so only its low 8 bits are kept. Bytes
        // 8-33 repeat the settings in wider fields.
        SendData[0] = (byte) ScanfMode;
        SendData[1] = (byte) InputMode;
        SendData[2] = (byte) FontSize;
        SendData[3] = (byte) OutLenMin;
        SendData[4] = (byte) OutLenMax;
        SendData[5] = (byte) TimeoutMs;
        SendData[6] = (byte) MaskChar;
        SendData[7] = (byte) LineNumber;

        // Each 4-byte field is built in temp by C.U32ToU8Arr and then copied in. temp is cleared
        // before each use so no byte of the previous value can remain.
        byte[] temp = new byte[4];
        ByteUtils.memset(temp, 0, 4);
        C.U32ToU8Arr(temp, ScanfMode);
        ByteUtils.memcpy(SendData, 8, temp, 0, 4);
        
        ByteUtils.memset(temp, 0, 4);
        C.U32ToU8Arr(temp, InputMode);
        ByteUtils.memcpy(SendData, 12, temp, 0, 4);
        ByteUtils.memset(temp, 0, 4);
        C.U32ToU8Arr(temp, FontSize);
        ByteUtils.memcpy(SendData, 16, temp, 0, 4);
        ByteUtils.memset(temp, 0, 4);
        C.U32ToU8Arr(temp, OutLenMin);
        ByteUtils.memcpy(SendData, 20, temp, 0, 4);

        // OutLenMax and TimeoutMs stay one byte wide here. The layout is therefore ScanfMode 8-11,
        // InputMode 12-15, FontSize 16-19, OutLenMin 20-23, OutLenMax 24, TimeoutMs 25, MaskChar
        // 26-29 and LineNumber 30-33, which ends at the 34 bytes passed to MakeRs232SendPack.
        SendData[24] = (byte) OutLenMax;
        SendData[25] = (byte) TimeoutMs;

        ByteUtils.memset(temp, 0, 4);
        C.U32ToU8Arr(temp, MaskChar);
        ByteUtils.memcpy(SendData, 26, temp, 0, 4);
        ByteUtils.memset(temp, 0, 4);
        C.U32ToU8Arr(temp, LineNumber);
        ByteUtils.memcpy(SendData, 30, temp, 0, 4);
                                                                        
                                                                        
        ///////////////////////////////////////////////////////
        RecvDataLen = ExComm.MakeRs232SendPack(44,SendData,34);//make data frame
        Log.writeLog("client ExComm ====> ret= " + RecvDataLen);
        
        // The return of MakeRs232SendPack is used as the number of SendData bytes to write, so the
        // frame goes out from that same array. RecvDataLen is reused in turn as frame length, read
        // status and result.
        if(ExComm.Rs232Write(SendData, RecvDataLen) != 0){
            Log.writeLog("client ExComm Rs232Write ====> ret= 255");
            return 255;
        }
        // Waits for a reply to the same command number, 44. The received length comes back in the
        // 4-byte RecvDataLens array.
        RecvDataLen = ExComm.Rs232Read(44,RecvDatas,RecvDataLens,80000);
        
        if(RecvDataLen != 0){
            Log.writeLog("client ExComm Rs232Read ====> ret=0x03 ");
            return 3;
        }
        // The copy length is decoded from RecvDataLens by C.lArry2int, so OutData must be at least
        // as long as the reply.
        ByteUtils.memcpy(OutData, RecvDatas, C.lArry2int(RecvDataLens));
        RecvDataLen = RecvDatas[0];
        
        return RecvDataLen;
    }

    public static int PPWriteKey_Api(int mode, int keyIndex, byte[] pKeyData, int keyLen, int keyType, byte[] pCheck)
    {
        return JFun.PPWriteKey_jni( mode,keyIndex,pKeyData,keyLen,keyType,pCheck);
    }

    public static int PPWriteIcBcKey_Api(byte[] contek, int moke, int mainKeyIndex, int kType, int HardwareParam, int keyLen, byte[] cUniDmk)
    {
        return JFun.PPWriteIcBcKey_jni(contek, moke, mainKeyIndex, kType, HardwareParam, keyLen, cUniDmk);
    }

    public static int PPMac_Api(int MacContekMode, int MacWorkKeyIdx, byte[] InData, int InDataLen, byte[] OutMac, int MacContractType)
    {
        return JFun.PPMac_jni(MacContekMode, MacWorkKeyIdx, InData, InDataLen, OutMac, MacContractType);
    }
    
    /**
     * Reads a PIN block into a zeroed 12-byte buffer through PPGetExpress_Api. The block is passed
     * to EmvCallBackImpl.setOfflinePin only when the status is 0, and the status is returned in
     * either case.
     */
    public static int PPGetEMVOfflinePin_Api(int emvPinMode, int Timeout, int Parameter)
    {
        byte[] pinBlock = new byte[12];
        ByteUtils.memset(pinBlock, 0, 12);
        int result = PPGetExpress_Api( pinBlock);
        if(result == 0)
            EmvCallBackImpl.setOfflinePin(pinBlock);
        return result;
    }
    
    public static int PPGetExpress_Api(byte[] pinBlock)
    {
        
        return JFun.PPGetExpress_jni( pinBlock);
    }
    
    /*****************************************************************************
    Name        :PPDes_Api        
    Function    :DES encryption/decryption
    Parameter   :
    - Mode:      encryption or decryption
    - KeyID:     Keyid
    - MkType:    The type of the master key
    - input:     The buffer address of the input data
    - InputLen:  Length of input data
    - output:    Buffer address of output data
    *****************************************************************************/
    static public int PPDes_Api(int Mode, int KeyID, int MkType, byte[] input, int InputLen, byte[] output)
    {

        return JFun.PPDes_jni(Mode, KeyID, MkType, input, InputLen,output);
    }

    static public int PPWriteWKey_Api(int KeyID,int keyLen,int slot,byte[] key)
    {
        return JFun.PPWriteWKey_jni( KeyID, keyLen, slot, key);
    }

    static public int PPWriteMKey_Api(int ContekMode, int keyLen, byte[] MKeyIndex)
    {
        return JFun.PPWriteMKey_jni( ContekMode, keyLen,MKeyIndex);
    }
    
    public static int PPSetBaude_Api(int port)
    {
        return JFun.PPSetBaude_jni(port);
    }
    
    public static int PPGetVersion_Api(byte[] pVers,byte[] vers)
    {
		return JFun.PPGetVersion_jni(pVers,vers);
    }
    public static int PPSavePinPadSn_Api(byte[] sn) {
		return JFun.PPSavePinPadSn_jni(sn);
	}
	
	public static int PPReadPinPadSn_Api(byte[] sn) {
		return JFun.PPReadPinPadSn_jni(sn);
	}
 
    /**
     * This method and every port method after it forward to ps, so they depend on PPInitUpdate_Api
     * having run.
     */
    public static void PPSetConfigPort_Api(){
        ps.AlertDialogSetSingleChoiceItems();
    }
    
    public static String PPPortBaudSet_Api(){
        return ps.PortBaudSet();
    }
   
    public static void PPSetStopPort_Api(byte stopbit){
       
        ps.setStopPort(stopbit);
    }

    public static void PPSetDataPort_Api(byte data){
       
        ps.setDataPort(data);
    }
    
    public static void PPSetParityPort_Api(byte parity){
               
        ps.setParityPort(parity);
    }
    public static void PPSetFlowPort_Api(byte flow){
               
        ps.setFlowPort(flow);
    }
    public static int PPPortOpen_Api(){
       
        return ps.PortOpen();
    }

    public static void PPPortClose_Api(){
       
        ps.PortClose();
    }
    
    public static void PPSetBaudPort_Api(int Mode){
       
        ps.setBaudPort(Mode);
    }
    
    public static int PPGetBaudPort_Api(){
               
        return ps.getBaudPort();
    }
    public static int PPPortSend_Api(byte[] buff, int length)
    {
        return ps.uartPortSend(buff,length);
    }
    public static int PPPortRecv_Api(byte[] buff, int length){

        return ps.uartPortRecv(buff,length);
    }
    
    public static void PPInitUpdate_Api(Activity mactivity){
        ps = new UpdatePPWithUartDriver(mactivity);
    }

    /**
     * Runs the update through PPUpdate with the given port and display operations and asset
     * reader. It does not use ps directly.
     */
    public static int PPAutoUpdate_Api(PPUpdate.UpdateSerialPortAndShowOper oper, UpdateFileReader.AssetsFileReader.AssetsReader reader){
        return PPUpdate.PPAutoUpdate(oper, reader);
    }

    
    /**
     * Reads key appname from the section "APP0" followed by index+1. Index 0 reads APP01, while
     * index 9 reads APP010. A new IniReader is built from xml_path on every call.
     */
    public static String PPGetAppName_Api(String xml_path,int  index){
       
        String type=null;
        String value=null;
        type = "APP0"+(index+1);
        value = "appname";
        UpdateFileReader.IniReader iniReader = new UpdateFileReader.IniReader(xml_path);
        return iniReader.getValue(type, value);
    }


    /**
     * Reads key appnum from the APPNUM section and returns it as the raw string.
     */
    public static String PPGetAppNum_Api(String xml_path){
    
        String type=null;
        String value=null;
        type = "APPNUM";
        value = "appnum";
        UpdateFileReader.IniReader iniReader = new UpdateFileReader.IniReader(xml_path);
        return iniReader.getValue(type, value);
       
    }
  
  
    /**
     * Uses the same section naming as PPGetAppName_Api but reads key version.
     */
    public static String PPGetAppVersion_Api(String xml_path,int  index){
        
        String type=null;
        String value=null;
        type = "APP0"+(index+1);
        value = "version";
        UpdateFileReader.IniReader iniReader = new UpdateFileReader.IniReader(xml_path);
        return iniReader.getValue(type, value);
      
    }
   
    public static int PPGetFileSize_Api(String filePath){
       
        return UpdateFileReader.getFileSize(filePath);
    }


}
