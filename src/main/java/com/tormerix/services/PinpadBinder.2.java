package com.tormerix.services;

import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import app.emv2.DesHelper;
import app.emv2.HexUtils;
import app.emv2.KeySoundPlayer;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;
import app.emv2.Sm4Helper;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.TableConstants;

import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends ParamChecker {
    private PedKeyWriter pedKeyWriter = new PedKeyWriter();
    private PosSecurityManager keyManager = PosSecurityManager.getDefault();

    private PosSettings mgr = PosSettings.getInstance();
    private int areanum=1;
    private sensorBroadcastReceiver sensorReceiver = null;
    private int divisor = 6;
    private int dividend = 64;
    private int quotient = 64 / 6;

    private boolean loadTmkOfArea(int area, int mkid) throws Exception {
        Logger.logInfo(getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);
        if (area == 0) {
            return false;
        }
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(mkid, "mkid", 1);
        checkIntNotGreater(mkid, "mkid", 1000);
        String tmk = PosKeyManager.getKeyString(getKeyId(area, 2, mkid), 2);
        Logger.logInfo(getClass(), area + "区域TMK = " + (tmk == null ? "null" : "***"));
        if (tmk != null) {
            if (tmk.startsWith("havetlk")) {
                loadTlkOfArea(area);
                String[] tmkList = tmk.split("&");
                Logger.logInfo(getClass(), "tmklist.length = " + tmkList.length);
                Logger.logInfo(getClass(), "tmklist.toString = " + tmkList.toString());
                if (tmkList.length == 3) {
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    Logger.logInfo(getClass(), "tmklist[2] = " + tmkList[2]);
                    byte[] keyBytes = HexUtils.hex2byte(tmkList[1], tmkList[1].length());
                    byte[] checkBytes = HexUtils.hex2byte(tmkList[2], tmkList[2].length());
                    if (LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 1, checkBytes)) {
                        return true;
                    }
                } else {
                    if (tmkList.length != 2) {
                        return false;
                    }
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    byte[] keyBytes = HexUtils.hex2byte(tmkList[1], tmkList[1].length());
                    if (LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                        return true;
                    }
                }
            } else {
                byte[] keyBytes = HexUtils.hex2byte(tmk, tmk.length());
                if (LoadKey(0, 0, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean loadTmkSM4OfArea(int area, int mkid) throws Exception {
        Logger.logInfo(getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(mkid, "mkid", 1);
        checkIntNotGreater(mkid, "mkid", 1000);
        String tmk = PosKeyManager.getKeyString(getKeyId(area, 2, mkid), 2);
        Logger.logInfo(getClass(), area + "区域TMK = " + (tmk == null ? "null" : "***"));
        if (tmk != null) {
            if (tmk.startsWith("havetlk")) {
                loadTlkSM4OfArea(area);
                String[] tmkList = tmk.split("&");
                Logger.logInfo(getClass(), "tmklist.length = " + tmkList.length);
                Logger.logInfo(getClass(), "tmklist.toString = " + tmkList.toString());
                if (tmkList.length == 3) {
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    Logger.logInfo(getClass(), "tmklist[2] = " + tmkList[2]);
                    byte[] keyBytes = HexUtils.hex2byte(tmkList[1], tmkList[1].length());
                    byte[] checkBytes = HexUtils.hex2byte(tmkList[2], tmkList[2].length());
                    if (LoadKeySM4(2, 61, 2, 62, keyBytes.length, keyBytes, 1, checkBytes)) {
                        return true;
                    }
                } else {
                    if (tmkList.length != 2) {
                        return false;
                    }
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    byte[] keyBytes = HexUtils.hex2byte(tmkList[1], tmkList[1].length());
                    if (LoadKeySM4(2, 61, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                        return true;
                    }
                }
            } else {
                byte[] keyBytes = HexUtils.hex2byte(tmk, tmk.length());
                if (LoadKeySM4(0, 0, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean loadTpkOfArea(int area, int mkid) throws Exception {
        Logger.logInfo(getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);
        if (area == 0) {
            return false;
        }
        if (!loadTmkOfArea(area, mkid)) {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
        }
        Logger.logInfo(getClass(), "载入TMK成功");
        String tpk = PosKeyManager.getKeyString(getKeyId(area, 3, mkid), 3);
        byte[] keyBytes = HexUtils.hex2byte(tpk, tpk.length());
        Logger.logInfo(getClass(), "TPK = ***");
        LoadKey(2, 62, 5, 63, keyBytes.length, keyBytes, 0, new byte[5]);
        boolean ret = LoadKey(2, 62, 3, 62, keyBytes.length, keyBytes, 0, new byte[5]);
        Logger.logInfo(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    private boolean loadTpkSM4OfArea(int area, int mkid) throws Exception {
        Logger.logInfo(getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
        if (!loadTmkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
        }
        Logger.logInfo(getClass(), "载入TMK成功");
        String tpk = PosKeyManager.getKeyString(getKeyId(area, 3, mkid), 3);
        byte[] keyBytes = HexUtils.hex2byte(tpk, tpk.length());
        Logger.logInfo(getClass(), "TPK = ***");
        LoadKeySM4(2, 62, 5, 63, keyBytes.length, keyBytes, 0, new byte[5]);
        boolean ret = LoadKeySM4(2, 62, 3, 62, keyBytes.length, keyBytes, 0, new byte[5]);
        Logger.logInfo(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    private  void switchFixToRandomBytes(byte[] outBytes, byte[] inBytes,byte[] indexBytes) {
        Logger.logInfo(getClass(),"switchFixToRandomBytes");
        Logger.logInfo(getClass(),"random>>>" + HexUtils.byte2hex(indexBytes,indexBytes.length));
        System.arraycopy(inBytes, 0, outBytes, 0, inBytes.length);
        Logger.logInfo(getClass(),"step1>>>" + HexUtils.byte2hex(outBytes,outBytes.length));
        int pos = 0;
        for(int i=0;i<indexBytes.length;i++){
            if(i==9||i>10){
                continue;
            }
            Logger.logInfo(getClass(),"i = "+i+" random[i] = " + (int) indexBytes[i]);
            // ASCII digit '1'..'9' selects an 8-byte block; '0' selects the block at offset 80
            if((indexBytes[i]-0x30)!=0){
                pos=(indexBytes[i]-0x30-1)*8;
            }else{
                pos=10*8;
            }


            Logger.logInfo(getClass(),"pos = " + (indexBytes[i]-0x30-1)*8);
            System.arraycopy(inBytes, pos, outBytes, i*8, 8);
        }
    }

    @JavascriptInterface
    public void ClosePinpad(){
        keyManager.PedCancelPinBlock();
    }

    @JavascriptInterface
    public PosByteArray GM_RAW(byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = keyManager.GmTransmitData(aucDataIn,aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(byte[] aucKeyIn, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = keyManager.GmSM2Decrypt(aucKeyIn, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(byte[] aucKeyIn, byte[] aucPublicKey, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = keyManager.GmSM2Digest(aucKeyIn, aucPublicKey, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(byte[] aucKeyIn, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = keyManager.GmSM2Encrypt(aucKeyIn, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(byte[] aucKeyIn, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = keyManager.GmSM2Sign(aucKeyIn, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    @JavascriptInterface
    public boolean GM_SM2_Verify(byte[] aucPublicKey, byte[] aucDataIn, byte[] aucSignatureIn){
        int ret =-1;
        try {
            ret = keyManager.GmSM2Verify(aucPublicKey, aucDataIn, aucSignatureIn);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return false;
        }else{
            return true;
        }
    }

    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = keyManager.GmSM3Digest(aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    @JavascriptInterface
    public boolean LoadKey(int keyidFrom, int fromIndex, int keyidTo, int toIndex, int keyLen, byte[] bufIn, int kcv_off, byte[] aucCheckBufIn)
            throws Exception {
        byte[] aucCheckBufOut = new byte[5];

        Logger.logInfo(getClass(), "LoadKey:");
        Logger.logInfo(getClass(), "srcKeyType:" + keyidFrom + " srcKeyIdx:" + fromIndex + " dstKeyType:"
                + keyidTo + " dstKeyIdx:" + toIndex+" dstKeyLen:"+keyLen+" bufIn.length:" + bufIn.length);
        Logger.logInfo(getClass(), "mode:" + kcv_off);

        // 验证支持的秘钥类型
        int []key_type_end= TableConstants.SUPPORTED_CODES ;
          checkIntInArray(keyidFrom, "srcKeyType" ,key_type_end);
          checkIntInArray(keyidTo, "dstKeyType" ,key_type_end);


        if(aucCheckBufIn!=null){
            Logger.logInfo(getClass(),"aucCheckBufIn:" + HexUtils.byte2hex(aucCheckBufIn,aucCheckBufIn.length));
            aucCheckBufOut[0] = 0x04 ;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBufOut, 1, 4);

        }


        int ret = pedKeyWriter.writeKeyFull(keyidFrom, fromIndex, keyidTo, toIndex,0, keyLen, bufIn,
                kcv_off, aucCheckBufOut);

        if (ret == 0) {
            Logger.logInfo(getClass(), "LoadKey:true");
            return true;
        }
        Logger.logInfo(getClass(), "LoadKey:false " + ret);

        return false;
    }

    @JavascriptInterface
    public int LoadKeyI(int keyidFrom, int fromIndex, int keyidTo, int toIndex, int keyLen, byte[] bufIn, int kcv_off, byte[] aucCheckBufIn)
            throws Exception {
        byte[] aucCheckBufOut = new byte[5];

        Logger.logInfo(getClass(), "LoadKey:");
        Logger.logInfo(getClass(), "srcKeyType:" + keyidFrom + " srcKeyIdx:" + fromIndex + " dstKeyType:"
                + keyidTo + " dstKeyIdx:" + toIndex+" dstKeyLen:"+keyLen+" bufIn.length:" + bufIn.length);
        Logger.logInfo(getClass(), "mode:" + kcv_off);

        // 验证支持的秘钥类型
        int []key_type_end= TableConstants.SUPPORTED_CODES ;
        checkIntInArray(keyidFrom, "srcKeyType" ,key_type_end);
        checkIntInArray(keyidTo, "dstKeyType" ,key_type_end);


        if(aucCheckBufIn!=null){
            Logger.logInfo(getClass(),"aucCheckBufIn:" + HexUtils.byte2hex(aucCheckBufIn,aucCheckBufIn.length));
            aucCheckBufOut[0] = 0x04 ;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBufOut, 1, 4);

        }

        return pedKeyWriter.writeKeyFull(keyidFrom, fromIndex, keyidTo, toIndex,0, keyLen, bufIn,
                kcv_off, aucCheckBufOut);
    }

    @JavascriptInterface
    public boolean LoadKeySM4(int keyidFrom, int fromIndex, int keyidTo, int toIndex, int keyLen, byte[] bufIn, int kcv_off, byte[] aucCheckBufIn)
            throws Exception {
        byte[] aucCheckBufOut = new byte[5];

        Logger.logInfo(getClass(), "LoadKey:");
        Logger.logInfo(getClass(), "srcKeyType:" + keyidFrom + " srcKeyIdx:" + fromIndex + " dstKeyType:"
                + keyidTo + " dstKeyIdx:" + toIndex+" dstKeyLen:"+keyLen+" bufIn.length:" + bufIn.length);
        Logger.logInfo(getClass(), "mode:" + kcv_off);

        // 验证支持的秘钥类型
        int []key_type_end= TableConstants.SUPPORTED_CODES ;
        checkIntInArray(keyidFrom, "srcKeyType" ,key_type_end);
        checkIntInArray(keyidTo, "dstKeyType" ,key_type_end);


        if(aucCheckBufIn!=null){
            Logger.logInfo(getClass(),"aucCheckBufIn:" + HexUtils.byte2hex(aucCheckBufIn,aucCheckBufIn.length));
            aucCheckBufOut[0] = 0x04 ;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBufOut, 1, 4);

        }


        int ret = pedKeyWriter.writeKeyFull(keyidFrom, fromIndex, keyidTo, toIndex,32, keyLen, bufIn,
                kcv_off, aucCheckBufOut);

        if (ret == 0) {
            Logger.logInfo(getClass(), "LoadKey:true");
            return true;
        }
        Logger.logInfo(getClass(), "LoadKey:false " + ret);

        return false;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area,int mkid,int keyid)
            throws Exception{
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(mkid, "mkid", 1);
        checkIntNotGreater(mkid, "mkid", 1000);
        int []key_type_end= TableConstants.SUPPORTED_CODES ;
        checkIntInArray(keyid, "keyType" ,key_type_end);
        List<Object> list = PosKeyManager.getOwnerKeyList(getKeyId(area,keyid,mkid), keyid);
        if(list!=null&&list.size()>0&&!list.contains(PosSettings.getInstance().verifier.packageName)){
            Logger.logError(getClass(), "[area] " + area + " [mkid] " + mkid +" [keyType] "+keyid+ "密钥owner设置，不包含"+PosSettings.getInstance().verifier.packageName);
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public void PinBeepStart(){
        KeySoundPlayer.getInstance().playSound();
    }

    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area , int mkid , String key) throws Exception {
        Logger.logInfo(getClass(), "UpdateMainKeyByArea");
        checkNotNull(key, "key");

        String oldKey = PosKeyManager.getKeyString(getKeyId(area, 2, mkid), 2);
        if (oldKey == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("主密钥未载入,无法update,第一次写入明文请使用loadMainKeyByArea接口", "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        }
        Logger.logInfo(getClass(), "原tmk明文为 ***");
        Logger.logInfo(getClass(), "待更新key为  " + key);
        if(oldKey.startsWith("havetlk")){
            throw new Exception(LanguageHelper.getInstance().chooseText("此接口无法支持存在顶层TLK情况下的TMK更新", "This interface cannot support TMK updates with top-level TLK"));
        }
        String encryptKey = DesHelper.crypt(key, oldKey, 1);
        Logger.logInfo(getClass(), "解密完密钥为  ***");
        return this.loadMainKeyByArea(area, mkid, encryptKey);
    }

    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area ,int mkid, String key) throws Exception{
        Logger.logInfo(getClass(), "UpdateMainKeySM4ByArea");
        checkNotNull(key, "key");
        checkIntEquals(key.length(), "key.length()", 32);
        String oldKey = PosKeyManager.getKeyString(getKeyId(area, 2, mkid), 2);
        if (oldKey == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("主密钥未载入,无法update,第一次写入明文请使用loadMainKeyByArea接口", "The main key is unloaded, unable to update, and the first time it is written in clear, please use the loadMainKeyByArea interface"));
        }
        Logger.logInfo(getClass(), "原tmk明文为 ***");
        Logger.logInfo(getClass(), "待更新key为  " + key);
        if(oldKey.startsWith("havetlk")){
            throw new Exception(LanguageHelper.getInstance().chooseText("此接口无法支持存在顶层TLK情况下的TMK更新", "This interface cannot support TMK updates with top-level TLK"));
        }
        byte[] decryptKey = Sm4Helper.decrypt(HexUtils.hex2byte(key, key.length()), HexUtils.hex2byte(oldKey, oldKey.length()));
        Logger.logInfo(getClass(), "解密完密钥为  ***");
        return this.loadMainKeySM4ByArea(area, mkid, HexUtils.toHexString(decryptKey, 0,decryptKey.length));
    }

    @JavascriptInterface
    public boolean addKeyOwner(int area , int mkid ,int keyType , String ownerPackName )
            throws Exception {
        checkNotNull(ownerPackName, "ownerPackName");
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(mkid, "mkid", 1);
        checkIntNotGreater(mkid, "mkid", 1000);
        int []key_type_end= TableConstants.SUPPORTED_CODES ;
        checkIntInArray(keyType, "keyType" ,key_type_end);
        List<Object> list = PosKeyManager.getOwnerKeyList(getKeyId(area,keyType,mkid), keyType);
        if(list!=null){
            if(!list.contains(ownerPackName)){
                list.add(ownerPackName);
            }
        }else{
            list = new ArrayList<>();
            list.add(ownerPackName);
        }
        return PosKeyManager.saveOwnerKeyList(getKeyId(area,keyType,mkid), keyType,list);
    }
}
