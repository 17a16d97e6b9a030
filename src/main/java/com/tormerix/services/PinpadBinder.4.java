package com.tormerix.services;

import android.webkit.JavascriptInterface;

import app.emv2.ByteUtils2;
import app.emv2.HexUtils;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;
import app.i18n.LanguageHelper;
import app.log.Logger;
import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends ParamChecker
{
    private PedKeyWriter cryptoEngine = new PedKeyWriter();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    private PosSettings keyManager = PosSettings.getInstance();
    private PinEventListener eventListener = new PinEventListener();
    private int keyAreaCount = 1;
    private byte[] cachedKeyBytes = null;
    private PinpadBroadcastReceiver pinpadReceiver = null;
    private int failureCount = 0;
    private boolean busy = false;
    private boolean keyWriteInProgress = false;
    
    @JavascriptInterface
    public String encryptDataByindex(final int keyId, final String inputHex) throws Exception {
        if (inputHex == null) {
            throw new Exception("data不可为null");
        }
        byte[] srcData = new byte[(inputHex.length() / 2 + inputHex.length() % 2)];
        srcData = HexUtils.parseHex(inputHex, inputHex.length());
        Logger.logInfo(getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        this.cryptoEngine.calculateDes(keyId, srcData.length, srcData, dstData, 1);
        Logger.logInfo(getClass(), "加密后的数据:" + HexUtils.toHexSpaced(dstData, dstData.length));
        return HexUtils.toHexString(dstData, 0, dstData.length);
    }
    
    @JavascriptInterface
    public String encryptDataNew(final int areaIndex, final int keyMkIndex, final String inputHex) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(inputHex, "data");
        byte[] srcData = new byte[(inputHex.length() / 2 + inputHex.length() % 2)];
        srcData = HexUtils.parseHex(inputHex, inputHex.length());
        Logger.logInfo(getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        switch (keyMkIndex) {
            case 1: {
                this.cryptoEngine.calculateDes(1 + this.getKeyIndex(3, areaIndex), srcData.length, srcData, dstData, 1);
                break;
            }
            case 2: {
                this.cryptoEngine.calculateDes(1 + this.getKeyIndex(6, areaIndex), srcData.length, srcData, dstData, 1);
                break;
            }
            case 3: {
                this.cryptoEngine.calculateDes(1 + this.getKeyIndex(4, areaIndex), srcData.length, srcData, dstData, 1);
                break;
            }
            default: {
                throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
            }
        }
        Logger.logInfo(getClass(), "加密后的数据:" + HexUtils.toHexSpaced(dstData, dstData.length));
        return HexUtils.toHexString(dstData, 0, dstData.length);
    }
    
    @JavascriptInterface
    public String encryptDataSM4(final int keyId, final String inputHex) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(inputHex, "data");
        byte[] srcData = new byte[(inputHex.length() / 2 + inputHex.length() % 2)];
        srcData = HexUtils.parseHex(inputHex, inputHex.length());
        Logger.logInfo(getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        this.cryptoEngine.calculateDes(keyId, srcData.length, srcData, dstData, 1);
        Logger.logInfo(getClass(), "加密后的数据:" + HexUtils.toHexSpaced(dstData, dstData.length));
        return HexUtils.toHexString(dstData, 0, dstData.length);
    }
    
    @JavascriptInterface
    public String encryptDataSM4ByArea(final int updateKey, final int sourceKeyId, final int destKeyId, final String inputHex) throws Exception {
        this.checkNotNull(inputHex, "data");
        this.checkIntNotLess(updateKey, "area", 1);
        this.checkIntNotGreater(updateKey, "area", 60);
        this.checkIntNotLess(sourceKeyId, "mkid", 1);
        this.checkIntNotGreater(sourceKeyId, "mkid", 1000);
        if (!this.OwnerPermission(updateKey, sourceKeyId, destKeyId)) {
            Logger.logError(this.getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        byte[] srcData = new byte[(inputHex.length() / 2 + inputHex.length() % 2)];
        srcData = HexUtils.parseHex(inputHex, inputHex.length());
        Logger.logInfo(this.getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        switch (destKeyId) {
            case 1: {
                if (!this.loadTpkSm4OfArea(updateKey, sourceKeyId)) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("载入tpk失败", "Load TPK failure"));
                }
                this.cryptoEngine.calculateDes(63, srcData.length, srcData, dstData, 1);
                break;
            }
            case 2: {
                if (!this.loadTekOfAreaSM4(updateKey, sourceKeyId)) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("载入tek失败", "Failed to load tek"));
                }
                this.cryptoEngine.calculateDes(63, srcData.length, srcData, dstData, 1);
                break;
            }
            case 3: {
                if (!this.loadTakOfAreaSM4(updateKey, sourceKeyId)) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("载入tak失败", "Failed to load tak"));
                }
                this.cryptoEngine.calculateDes(63, srcData.length, srcData, dstData, 1);
                break;
            }
            default: {
                throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
            }
        }
        Logger.logInfo(this.getClass(), "加密后的数据:" + HexUtils.toHexSpaced(dstData, dstData.length));
        return HexUtils.toHexString(dstData, 0, dstData.length);
    }
    
    @JavascriptInterface
    public String encryptMagTrack(String trackJson) throws Exception {
        this.checkNotW9110();
        if (trackJson == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        }
        Logger.logInfo(this.getClass(), "TrackValue = " + new String(trackJson));
        final PedKeyWriter cryptoEngine = new PedKeyWriter();
        trackJson = trackJson.replace('=', 'D');
        Logger.logInfo(this.getClass(), "等号替换为D以后的数据srcData" + trackJson);
        int len = trackJson.length();
        final String realLen = String.valueOf(len);
        String dataLen = realLen;
        // Long tracks get a four-digit length prefix
        if (len > 50) {
            dataLen = ByteUtils2.padLeftZeros(realLen, 4);
            trackJson = dataLen + trackJson;
        }
        else {
            trackJson = realLen + trackJson;
        }
        Logger.logInfo(this.getClass(), "len:" + len);
        Logger.logInfo(this.getClass(), "加长度以后的数据srcData" + trackJson);
        len = trackJson.length() % 16;
        if (len != 0) {
            trackJson += "0000000000000000".substring(0, 16 - len);
        }
        Logger.logInfo(this.getClass(), "补0以后的数据srcData" + trackJson);
        trackJson.getBytes();
        byte[] srcData = new byte[(trackJson.length() / 2 + trackJson.length() % 2)];
        srcData = HexUtils.parseHex(trackJson, trackJson.length());
        Logger.logInfo(this.getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        len = srcData.length;
        final int keyIndex = 6;
        cryptoEngine.calculateDes(keyIndex, srcData.length, srcData, dstData, 1);
        Logger.logInfo(this.getClass(), "磁道加密后的数据:" + new String(dstData));
        Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(dstData, len));
        return HexUtils.toHexString(dstData, 0, len);
    }
    
    @JavascriptInterface
    public String encryptMagTrackByArea(final int areaIndex, final int mkIndex, String trackJson) throws Exception {
        if (areaIndex == 0) {
            return this.encryptMagTrackNew(mkIndex, trackJson);
        }
        this.checkNotNull(trackJson, "data");
        this.checkIntNotLess(areaIndex, "area", 1);
        this.checkIntNotGreater(areaIndex, "area", 60);
        this.checkIntNotLess(mkIndex, "mkid", 1);
        this.checkIntNotGreater(mkIndex, "mkid", 1000);
        if (!this.OwnerPermission(areaIndex, mkIndex, 6)) {
            Logger.logError(this.getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!this.loadTekOfArea(areaIndex, mkIndex)) {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TEK失败", "Failed to load TEK"));
        }
        Logger.logInfo(this.getClass(), "TrackValue = " + new String(trackJson));
        final PedKeyWriter cryptoEngine = new PedKeyWriter();
        trackJson = trackJson.replace('=', 'D');
        Logger.logInfo(this.getClass(), "等号替换为D以后的数据srcData" + trackJson);
        int len = trackJson.length();
        final String realLen = String.valueOf(len);
        String dataLen = realLen;
        if (len > 50) {
            dataLen = ByteUtils2.padLeftZeros(realLen, 4);
            trackJson = dataLen + trackJson;
        }
        else {
            trackJson = realLen + trackJson;
        }
        Logger.logInfo(this.getClass(), "len:" + len);
        Logger.logInfo(this.getClass(), "加长度以后的数据srcData" + trackJson);
        len = trackJson.length() % 16;
        if (len != 0) {
            trackJson += "0000000000000000".substring(0, 16 - len);
        }
        Logger.logInfo(this.getClass(), "补0以后的数据srcData" + trackJson);
        trackJson.getBytes();
        byte[] srcData = new byte[(trackJson.length() / 2 + trackJson.length() % 2)];
        srcData = HexUtils.parseHex(trackJson, trackJson.length());
        Logger.logInfo(this.getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        len = srcData.length;
        final int keyIndex = 63;
        cryptoEngine.calculateDes(keyIndex, srcData.length, srcData, dstData, 1);
        Logger.logInfo(this.getClass(), "磁道加密后的数据:" + new String(dstData));
        Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(dstData, len));
        return HexUtils.toHexString(dstData, 0, len);
    }
    
    @JavascriptInterface
    public String encryptMagTrackNew(final int trackKeyNo, String trackDataJson) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(trackDataJson, "data");
        Logger.logInfo(this.getClass(), "TrackValue = " + new String(trackDataJson));
        final PedKeyWriter cryptoEngine = new PedKeyWriter();
        trackDataJson = trackDataJson.replace('=', 'D');
        Logger.logInfo(this.getClass(), "等号替换为D以后的数据srcData" + trackDataJson);
        int len = trackDataJson.length();
        final String realLen = String.valueOf(len);
        String dataLen = realLen;
        if (len > 50) {
            dataLen = ByteUtils2.padLeftZeros(realLen, 4);
            trackDataJson = dataLen + trackDataJson;
        }
        else {
            trackDataJson = realLen + trackDataJson;
        }
        Logger.logInfo(this.getClass(), "len:" + len);
        Logger.logInfo(this.getClass(), "加长度以后的数据srcData" + trackDataJson);
        len = trackDataJson.length() % 16;
        if (len != 0) {
            trackDataJson += "0000000000000000".substring(0, 16 - len);
        }
        Logger.logInfo(this.getClass(), "补0以后的数据srcData" + trackDataJson);
        trackDataJson.getBytes();
        byte[] srcData = new byte[(trackDataJson.length() / 2 + trackDataJson.length() % 2)];
        srcData = HexUtils.parseHex(trackDataJson, trackDataJson.length());
        Logger.logInfo(this.getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        len = srcData.length;
        final int keyIndex = this.getKeyIndex(6, trackKeyNo);
        cryptoEngine.calculateDes(keyIndex, srcData.length, srcData, dstData, 1);
        Logger.logInfo(this.getClass(), "磁道加密后的数据:" + new String(dstData));
        Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(dstData, len));
        return HexUtils.toHexString(dstData, 0, len);
    }
    
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(final int updateKey, final int sourceKeyId, String trackDataJson) throws Exception {
        this.checkNotNull(trackDataJson, "data");
        this.checkIntNotLess(updateKey, "area", 1);
        this.checkIntNotGreater(updateKey, "area", 60);
        this.checkIntNotLess(sourceKeyId, "mkid", 1);
        this.checkIntNotGreater(sourceKeyId, "mkid", 1000);
        if (!this.OwnerPermission(updateKey, sourceKeyId, 6)) {
            Logger.logError(this.getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        if (!this.loadTekOfAreaSM4(updateKey, sourceKeyId)) {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TEK失败", "Failed to load TEK"));
        }
        Logger.logInfo(this.getClass(), "TrackValue = " + new String(trackDataJson));
        final PedKeyWriter cryptoEngine = new PedKeyWriter();
        trackDataJson = trackDataJson.replace('=', 'D');
        Logger.logInfo(this.getClass(), "等号替换为D以后的数据srcData" + trackDataJson);
        int len = trackDataJson.length();
        if (len % 2 != 0) {
            trackDataJson += "0";
            ++len;
        }
        Logger.logInfo(this.getClass(), "len:" + len);
        Logger.logInfo(this.getClass(), "补0以后的数据srcData" + trackDataJson);
        final byte[] srcData = HexUtils.parseHex(trackDataJson, trackDataJson.length());
        Logger.logInfo(this.getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] resultData = new byte[16];
        HexUtils.fillBytes(resultData, (byte)(-1), resultData.length);
        // Take the 16 bytes before the last byte of the track, or all but the last byte if shorter
        if (srcData.length >= resultData.length + 1) {
            System.arraycopy(srcData, srcData.length - 1 - resultData.length, resultData, 0, resultData.length);
        }
        else {
            System.arraycopy(srcData, 0, resultData, 0, srcData.length - 1);
        }
        final byte[] enCodeTrack = new byte[16];
        Logger.logInfo(this.getClass(), "enctrack " + HexUtils.toHexString(resultData, 0, resultData.length));
        cryptoEngine.calculateDes(63, len, resultData, enCodeTrack, 1);
        Logger.logInfo(this.getClass(), "enCodeTrack " + HexUtils.toHexString(enCodeTrack, 0, enCodeTrack.length));
        return HexUtils.toHexString(enCodeTrack, 0, enCodeTrack.length);
    }
    
    @JavascriptInterface
    public boolean format() throws Exception {
        final int result = this.cryptoEngine.eraseKeys();
        if (PosKeyManager.getKeyString(1, 16) != null) {
            try {
                this.checkSdkVersion("2.1.26_20170608");
                this.securityManager.PedSetWriteKeyResult(1, 0);
            }
            catch (Exception e) {}
        }
        try {
            PosKeyManager.deleteAllPersistFiles();
        }
        catch (Exception e2) {}
        if (result == 0) {
            Logger.logInfo(this.getClass(), "format() sucess");
            return true;
        }
        return false;
    }
    
    @JavascriptInterface
    public String getRandom(final int bytes) throws Exception {
        final PosByteArray randomData = this.cryptoEngine.generateRandom(bytes);
        Logger.logInfo(this.getClass(), "获取随机数byte为：" + HexUtils.toHexString(randomData.buffer, 0, randomData.buffer.length));
        return HexUtils.toHexString(randomData.buffer, 0, bytes);
    }
    
    @JavascriptInterface
    public void inputOfflinePin(final byte[] pinLengths, final int timeoutSec) throws Exception {
        this.securityManager.registerListener(this.eventListener);
        this.busy = false;
        this.keyWriteInProgress = false;
        String pinLengthStr = "";
        for (int i = 0; i < pinLengths.length; ++i) {
            pinLengthStr += pinLengths[i];
            if (i < pinLengths.length - 1) {
                pinLengthStr += ',';
            }
        }
        Logger.logInfo(this.getClass(), "设置长度为  " + pinLengthStr);
        Logger.logInfo(this.getClass(), "卡槽为  " + 1);
        Logger.logInfo(this.getClass(), "timeout " + timeoutSec);
        // Negative timeout means the default; values up to 1000 are seconds, larger ones milliseconds
        int timeout;
        if (timeoutSec < 0) {
            timeout = 300000;
        }
        else if (timeoutSec <= 1000) {
            timeout = timeoutSec * 1000;
        }
        else {
            timeout = timeoutSec;
        }
        final int iRet = this.securityManager.PedVerifyPlainPin(0, 0, timeout, pinLengthStr);
        Logger.logInfo(this.getClass(), "PedVerifyPlainPin iRet = " + iRet);
    }
    
    @JavascriptInterface
    public void inputOnlinePin(String panBlock, final byte[] pinLengths) throws Exception {
        Logger.logInfo(this.getClass(), "进入inputOnlinePin");
        Logger.logInfo(this.getClass(), "panBlock为 " + panBlock);
        this.checkNotW9110();
        this.busy = false;
        this.keyWriteInProgress = false;
        ByteUtils2.reset();
        this.securityManager.registerListener(this.eventListener);
        this.failureCount = 0;
        String pinLengthStr = "";
        for (int i = 0; i < pinLengths.length; ++i) {
            pinLengthStr += pinLengths[i];
            if (i < pinLengths.length - 1) {
                pinLengthStr += ',';
            }
        }
        Logger.logInfo(this.getClass(), "设置长度为 " + pinLengthStr);
        Logger.logInfo(this.getClass(), "设置卡号为 " + this.keyManager.cardReader.getCardNumber());
        if (panBlock == null) {
            panBlock = "0000000000000000";
        }
        else if (panBlock.length() < 13) {
            final String format = String.format("%%0%dd", 16 - panBlock.length());
            panBlock = String.format(format, 0) + panBlock;
        }
        // 12 digits of the PAN, excluding the check digit
        panBlock = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        final byte[] dataBuf = new byte[24];
        for (int padCount = 16 - panBlock.length(), i = 0; i < padCount; ++i) {
            panBlock = "0" + panBlock;
        }
        System.arraycopy(panBlock.getBytes(), 0, dataBuf, 0, 16);
        System.arraycopy(new byte[8], 0, dataBuf, 16, 8);
        final int iRet = this.securityManager.PedGetPinBlock(1, 1, 0, 60000, dataBuf, pinLengthStr);
        Logger.logInfo(this.getClass(), "setPinLengthLimit iRet = " + iRet);
    }
}
