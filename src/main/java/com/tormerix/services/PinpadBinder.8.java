package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.pos.sdk.security.PosSecurityManager;

import com.tormerix.base.application.ParamChecker;
import app.callback.DataCallback;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.emv.PbocFlow;
import app.emv2.BcdCodec;
import app.emv2.ByteUtils2;
import app.emv2.HexUtil;
import app.emv2.HexUtils;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;

public class PinpadBinder extends ParamChecker {
    private DataCallback keyHelper = null;//输入密码的回调
    private PedKeyWriter cryptoEngine = new PedKeyWriter();
    private PinEventListener eventListener = new PinEventListener();
    private int keyAreaCount = 1;//为0时把乱序键盘换成顺序按键回调
    private PinpadBroadcastReceiver pinpadReceiver = null;
    private boolean autoLoadEnabled = true;
    private int failureCount = 0;
    private boolean busy = false;
    private boolean keyWriteInProgress = false;

    //8字节分组异或，再经两次encryptData得出MAC
    @JavascriptInterface
    private byte[] mac(byte[] data) throws Exception {
        byte[] ek1 = null;
        byte[] edate = null;
        String tm = null;
        String das = null;
        byte[] out = null;

        int len = data.length;
        int num = 0;
        int m = 8;
        int n = (len + m - 1) / m;

        int offset = 0;

        for (int i = 0; i < n; i++) {
            edate = new byte[m];
            if (i != n - 1) {
                System.arraycopy(data, offset, edate, 0, m);
                offset += m;
            } else {
                num = len - offset;
                System.arraycopy(data, offset, edate, 0, num);
            }
            if (i != 0) {
                edate = HexUtil.xor(ek1, edate);
                ek1 = edate;
            } else {
                ek1 = edate;
            }
        }
        Logger.logInfo(getClass(), "TM2--edate:" + HexUtil.bytesToHex(ek1));
        out = HexUtil.bytesToHex(HexUtil.copyOfRange(ek1, ek1.length - 8, ek1.length)).getBytes();
        Logger.logInfo(getClass(), "TM2:" + HexUtil.bytesToHex(out));

        tm = HexUtil.bytesToHex(HexUtil.copyOfRange(out, 0, 8));
        Logger.logInfo(getClass(), "TM3:" + tm);

        das = encryptData(3, tm);
        Logger.logInfo(getClass(), "TM4--das:" + das);
        ek1 = HexUtil.hexToBytes(das);
        Logger.logInfo(getClass(), "TM4:" + HexUtil.bytesToHex(ek1));

        byte[] b = HexUtil.copyOfRange(out, 8, 16);
        ek1 = HexUtil.xor(ek1, b);
        tm = HexUtil.bytesToHex(ek1);

        das = encryptData(3, tm);
        Logger.logInfo(getClass(), "TM5:" + das);

        byte[] ret = HexUtil.copyOfRange(das.getBytes(), 0, 8);

        return ret;
    }

    /**
     * 载入工作密钥
     *
     * @param encryptData 需要写入的密钥数据
     * @return 写入完成后返回 true
     * @throws Exception encryptData 为 null 时
     */
    @JavascriptInterface
    public boolean loadWorkKey(String encryptData) throws Exception {
        Logger.logInfo(getClass(), "loadWorkKey");
        checkReady();
        if (encryptData == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));
        } else {
            loadKey(encryptData);
            return true;
        }
    }

    //把主密钥写入指定索引
    @JavascriptInterface
    public boolean loadMainKey(int keyMode, String key) throws Exception {
        Logger.logInfo(this.getClass(), "loadMainKey");
        checkReady();
        if (key == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不能为null", "The key cannot be null"));
        }
        int ret = 0;
        byte[] bytekey = new byte[key.length() / 2 + key.length() % 2];
        bytekey = HexUtils.parseHex(key, key.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + keyMode);
        ret = cryptoEngine.writeKeyTypeTwo(bytekey, keyMode, bytekey.length);
        if (ret != 0) {
            Logger.logInfo(getClass(), "载入主密钥失败");
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        try {
            securityManager.SysSetWriteKeyResult(0);
        } catch (Exception localRemoteException) {
        }
        return true;
    }

    /**
     * @param data    数据
     * @param macMode MAC模式 0~3
     * @return MAC的十六进制字符串
     * @throws Exception
     */
    @JavascriptInterface
    public String calcMAC(byte[] data, int macMode) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));

        } else if (macMode != 0 && macMode != 1 && macMode != 2 && macMode != 3) {
            throw new Exception(LanguageHelper.getInstance().chooseText("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (macMode == 3) {
            byte[] outDataPadded = mac(data);
            Logger.logInfo(getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(outDataPadded, outDataPadded.length));
            return HexUtils.toHexString(outDataPadded, 0, outDataPadded.length);
        } else {
            byte[] outData = new byte[16];
            byte[] outDataPadded = new byte[8];
            cryptoEngine.calculateMac(2, data.length, data, outData, macMode);
            System.arraycopy(outData, 0, outDataPadded, 0, 8);
            Logger.logInfo(getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(outDataPadded, outDataPadded.length));
            return HexUtils.toHexString(outDataPadded, 0, outDataPadded.length);
        }
    }

    /**
     * @param data    数据16进制字符串
     * @param macMode MAC模式 0~3
     * @param keyMode 密钥索引
     * @return MAC的十六进制字符串
     */
    @JavascriptInterface
    public String calcMAC(String data, int macMode, int keyMode) throws Exception {
        checkReady();
        if (data == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));

        } else if (macMode != 0 && macMode != 1 && macMode != 2 && macMode != 3) {
            throw new Exception(LanguageHelper.getInstance().chooseText("MAC加密模式错误", "MAC encryption mode error"));
        }
        if (macMode == 3) {
            try {
                byte[] outDataPadded1 = mac(data, keyMode);
                return HexUtils.toHexString(outDataPadded1, 0, outDataPadded1.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        } else {
            byte[] outData = new byte[16];
            byte[] outDataPadded = new byte[8];
            byte[] tempData = new byte[data.length() / 2 + data.length() % 2];
            byte[] temp = data.toString().getBytes();
            tempData = BcdCodec.hexToBytes(temp, 0, temp.length, false);
            cryptoEngine.calculateMac(keyMode, tempData.length, tempData, outData, macMode);
            System.arraycopy(outData, 0, outDataPadded, 0, 8);
            Logger.logInfo(getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(outDataPadded, outDataPadded.length));
            return HexUtils.toHexString(outDataPadded, 0, outDataPadded.length);
        }
    }

    @JavascriptInterface
    private byte[] mac(String d, int macIndex) throws Exception {
        if (d.length() % 2 == 1) {
            Logger.logInfo(getClass(), "传入计算mac的数据长度为 " + d.length() + "非整数，需要补齐");
            d = d + '0';
        }
        byte[] de = HexUtils.parseHex(d, d.length());
        de = mac(de, macIndex);
        return de;
    }

    /**
     * 磁道加密
     *
     * @param trackValue 数据
     * @param keyIndex   密钥索引
     * @return 加密后的十六进制字符串
     * @throws Exception
     */
    @JavascriptInterface
    public String encryptMagTrack(String trackValue, int keyIndex) throws Exception {
        checkReady();
        if ((trackValue == null)) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        }
        Logger.logInfo(getClass(), "TrackValue = " + new String(trackValue));
        PedKeyWriter pedKeyWriter = new PedKeyWriter();
        String srcData = trackValue.replace('=', 'D');
        Logger.logInfo(getClass(), "等号替换为D以后的数据srcData" + srcData);
        int len = srcData.length();
        if (len > 50) {
            srcData = ByteUtils2.padLeftZeros(len + "", 4) + srcData;
        } else {
            srcData = len + srcData;
        }
        Logger.logInfo(getClass(), "len:" + len);
        Logger.logInfo(getClass(), "加长度以后的数据srcData" + srcData);
        int diff = srcData.length() % 16;
        if (diff != 0) {
            srcData = srcData + "0000000000000000".substring(0, 16 - diff);
        }
        Logger.logInfo(getClass(), "补0以后的数据srcData" + srcData);

        byte[] tempData = new byte[srcData.length() / 2 + srcData.length() % 2];
        byte[] temp = srcData.getBytes();
        tempData = HexUtils.parseHex(srcData, srcData.length());
        Logger.logInfo(getClass(), "bcdData[" + tempData.length + "] :" + HexUtils.toHexSpaced(tempData, tempData.length));
        byte[] outData = new byte[tempData.length];
        pedKeyWriter.calculateDes(keyIndex, tempData.length, tempData, outData, 1);
        Logger.logInfo(getClass(), "磁道加密后的数据:" + new String(outData));
        Logger.logInfo(getClass(), HexUtils.toHexSpaced(outData, outData.length));

        return HexUtils.toHexString(outData, 0, outData.length);
    }

    private PosSettings keyManager = PosSettings.getInstance();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();

    /**
     * 支持限制组PIN输入的接口
     *
     * @param cardNo          卡号
     * @param pinLimitArray   允许的PIN长度
     * @param pinMaxInputTime 传给PedGetPinBlock的参数
     * @throws Exception
     */
    @JavascriptInterface
    public void inputOnlinePin(String cardNo, byte[] pinLimitArray, int pinMaxInputTime) throws Exception {
        Logger.logInfo(getClass(), "进入inputOnlinePin");
        Logger.logInfo(getClass(), "panBlock为 " + cardNo);
        checkReady();
        busy = false;
        keyWriteInProgress = false;
        securityManager.registerListener(eventListener);

        String str = "";
        for (int j = 0; j < pinLimitArray.length; j++) {
            str += pinLimitArray[j];
            if (j < pinLimitArray.length - 1) {
                str += ',';
            }
        }
        Logger.logInfo(getClass(), "设置长度为 " + str);
        Logger.logInfo(getClass(), "设置卡号为 " + keyManager.cardReader.getCardNo());
        if (cardNo == null) {
            cardNo = "0000000000000000";
        } else if (cardNo.length() < 13) {
            String str1 = String.format("%%0%dd", 16 - cardNo.length());
            cardNo = String.format(str1, 0) + cardNo;
        }
        cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);

        byte[] p_panBlock = new byte[24];
        int padLen = 16 - cardNo.length();
        for (int j = 0; j < padLen; j++) {
            cardNo = "0" + cardNo;
        }

        System.arraycopy(cardNo.getBytes(), 0, p_panBlock, 0, 16);
        System.arraycopy(new byte[8], 0, p_panBlock, 16, 8);
        int iret = 0;
        iret = securityManager.PedGetPinBlock(1, pinMaxInputTime, 0, 60 * 1000, p_panBlock, str);
        Logger.logInfo(getClass(), "setPinLengthLimit iRet = " + iret);
    }

    private byte[] cachedKeyBytes = null; //乱序键盘的按键布局

    @JavascriptInterface
    private byte[] mac(byte[] data, int macIndex) throws Exception {
        byte[] ek1 = null;
        byte[] edate = null;
        String tm = null;
        String das = null;
        byte[] out = null;

        int len = data.length;
        int num = 0;
        int m = 8;
        int n = (len + m - 1) / m;

        int offset = 0;

        for (int i = 0; i < n; i++) {
            edate = new byte[m];
            if (i != n - 1) {
                System.arraycopy(data, offset, edate, 0, m);
                offset += m;
            } else {
                num = len - offset;
                System.arraycopy(data, offset, edate, 0, num);
            }
            if (i != 0) {
                edate = HexUtil.xor(ek1, edate);
                ek1 = edate;
            } else {
                ek1 = edate;
            }
        }
        Logger.logInfo(getClass(), "TM2--edate:" + HexUtil.bytesToHex(ek1));
        out = HexUtil.bytesToHex(HexUtil.copyOfRange(ek1, ek1.length - 8, ek1.length)).getBytes();
        Logger.logInfo(getClass(), "TM2:" + HexUtil.bytesToHex(out));

        tm = HexUtil.bytesToHex(HexUtil.copyOfRange(out, 0, 8));
        Logger.logInfo(getClass(), "TM3:" + tm);

        Logger.logInfo(getClass(), "encryptDataByindex:[index] = " + macIndex + " [data] = " + tm);
        das = encryptDataByindex(macIndex, tm);
        Logger.logInfo(getClass(), "TM4--das:" + das);
        ek1 = HexUtil.hexToBytes(das);
        Logger.logInfo(getClass(), "TM4:" + HexUtil.bytesToHex(ek1));

        byte[] b = HexUtil.copyOfRange(out, 8, 16);
        ek1 = HexUtil.xor(ek1, b);
        tm = HexUtil.bytesToHex(ek1);
        das = encryptDataByindex(macIndex, tm);
        Logger.logInfo(getClass(), "TM5:" + das);

        byte[] ret = HexUtil.copyOfRange(das.getBytes(), 0, 8);

        return ret;
    }

    public class sensorBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(this.getClass(), "进入sensorBroadcastReceiver");
            int sdCardState = intent.getIntExtra("state", -1);

            if (sdCardState == 1) {
                try {
                    String str = PosKeyManager.getKeyString(1, 16);
                    if (str != null) {
                        setVersionInfo("2.1.26_20170608");
                        securityManager.PedSetWriteKeyResult(1, 0);//通知成功

                    }
                    PosKeyManager.deleteAllPersistFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private sensorBroadcastReceiver sensorReceiver = null;

    private class PinEventListener implements PosSecurityManager.EventListener {
        @Override
        public void onError(PosSecurityManager manager, int errorType, int errorCode) {
            Logger.logInfo(this.getClass(), "onError:" + errorType + " " + errorCode);
            if (errorType == 131) {
                try {
                    securityManager.unregisterListener(eventListener);
                    ByteUtils2.logTransEnd();
                    if (errorCode == 65231) {
                        PinBeepStart();
                        keyHelper.onChunk(null, true);
                    } else if (errorCode == 64524) {
                        PinBeepStart();
                        keyHelper.onCancel();
                    } else {
                        keyHelper.onError(errorCode);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    securityManager.unregisterListener(eventListener);
                    ByteUtils2.logTransEnd();
                }
            }
        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager manager, int result, int extra) {
            Logger.logInfo(this.getClass(), "onHwSelfCheckRet:" + result);
        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] firstData, byte[] secondData) {
            Logger.logInfo(this.getClass(), "onHwSensorTriggered:" + sensor);
        }

        @Override
        public void onInfo(PosSecurityManager manager, int what, int extra) {
            Logger.logInfo(this.getClass(), "onKeyboardonInfo:" + what + " " + extra);
        }

        @Override
        public void onKeyboardInput(PosSecurityManager manager, int key) {
            Logger.logInfo(this.getClass(), "onKeyboardInput:" + key);
            if ((key >= 0) && (key <= 36)) {
                try {
                    PinBeepStart();
                    keyHelper.onInput(key, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout) {
            int length = keys.length;
            String str = HexUtils.toHexSpaced(keys, keys.length);
            Logger.logInfo(this.getClass(), "onKeyboardShow: length = " + length + " data = " + str);
            Logger.logInfo(this.getClass(), "onKeyboardShow: timeout = " + timeout);
            if (!busy) {
                busy = true;
                try {
                    failureCount = keys.length;
                    if (keyAreaCount == 0) {


                        cachedKeyBytes = new byte[keys.length];
                        byte[] tempKeyBytesOrder = new byte[length];
                        System.arraycopy(keys, 0, cachedKeyBytes, 0, keys.length);
                        System.arraycopy(keys, 0, tempKeyBytesOrder, 0, keys.length);
                        tempKeyBytesOrder[0] = '1';
                        tempKeyBytesOrder[1] = '2';
                        tempKeyBytesOrder[2] = '3';
                        tempKeyBytesOrder[3] = '4';
                        tempKeyBytesOrder[4] = '5';
                        tempKeyBytesOrder[5] = '6';
                        tempKeyBytesOrder[6] = '7';
                        tempKeyBytesOrder[7] = '8';
                        tempKeyBytesOrder[8] = '9';
                        tempKeyBytesOrder[10] = '0';
                        Logger.logInfo(this.getClass(), "onKeyboardShow: 乱序按键 " + HexUtils.toHexSpaced(cachedKeyBytes, cachedKeyBytes.length));
                        Logger.logInfo(this.getClass(), "onKeyboardShow: 顺序按键" + HexUtils.toHexSpaced(tempKeyBytesOrder, length));
                        keyHelper.onData(tempKeyBytesOrder);


                    } else {
                        keyHelper.onData(keys);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager manager, int result) {
            Logger.logInfo(this.getClass(), "onPedKeyManageRet:" + result);
        }

        @Override
        public void onPedPinBlockRet(PosSecurityManager manager, int result, byte[] data) {
            String hex = HexUtils.toHexSpaced(data, data.length);
            Logger.logInfo(this.getClass(), "onPedPinBlockRet:" + hex);
            if (!keyWriteInProgress) {
                byte[] pinBlock;
                int pinLen;
                pinLen = data[0];
                pinBlock = new byte[pinLen];
                System.arraycopy(data, 1, pinBlock, 0, pinLen);
                PbocFlow.emvCore.EmvSetOnlinePinResult(0);
                keyManager.capkRecords[52].loaded = true;
                keyManager.capkRecords[52].data = new byte[pinLen];
                System.arraycopy(pinBlock, 0, keyManager.capkRecords[52].data, 0, pinLen);
                keyManager.capkRecords[52].length = pinLen;
                String strCipherPin = HexUtils.toHexString(keyManager.capkRecords[52].data, 0, pinLen);
                try {
                    securityManager.unregisterListener(eventListener);
                    ByteUtils2.logTransEnd();
                    PinBeepStart();
                    keyHelper.onChunk(strCipherPin.getBytes(), false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    securityManager.unregisterListener(eventListener);
                    ByteUtils2.logTransEnd();
                }
            } else {
                try {
                    securityManager.unregisterListener(eventListener);
                    ByteUtils2.logTransEnd();
                    PinBeepStart();
                    keyHelper.onChunk(data, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    securityManager.unregisterListener(eventListener);
                    ByteUtils2.logTransEnd();
                }
            }
        }

        @Override
        public void onPedVerifyPin(PosSecurityManager manager, int result, byte[] data) {
        }
    }
}
