package com.tormerix.services;

import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.security.PosSecurityManager;
import app.callback.DataCallback;
import app.emv2.ByteUtils2;
import app.emv2.HexUtils;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;
import app.i18n.LanguageHelper;
import app.log.Logger;

public class PinpadBinder extends ParamChecker {
    private DataCallback keyHelper = null;
    private int failureCount = 0;
    private PosSettings keyManager = PosSettings.getInstance();
    private byte[] cachedKeyBytes = null;
    private PedKeyWriter cryptoEngine = new PedKeyWriter();
    private int bufferSize = 64;
    private int defaultLength = 64 / 6;
    private PinpadBroadcastReceiver pinpadReceiver = null;
    private int keyAreaCount = 1; //0 pinpad 模式为本地模式，1 pinpad 模式为在线模式，默认在线模式
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();

    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area, int masterID, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyByArea");
        checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(masterID, "mkid", 1);
        checkIntNotGreater(masterID, "mkid", 1000);

        if (loadTmkSm4OfArea(area, masterID)) {
            if (checkValue != null) {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());

                byte[] keyCheck = HexUtils.parseHex(checkValue, checkValue.length());
                if (!LoadKeySM4(0x02, 0x3E, 0x03, 0x3E, keyData.length, keyData, 1, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x03, PosSettings.getInstance().verifier.ownerName);
                return PosKeyManager.saveKey(getKeyId(area, 0x03, masterID), 0x03, keyValue);
            } else {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());
                byte[] keyCheck = new byte[5];
                if (!LoadKeySM4(0x02, 0x3E, 0x03, 0x3E, keyData.length, keyData, 0, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x03, PosSettings.getInstance().verifier.ownerName);
                return PosKeyManager.saveKey(getKeyId(area, 0x03, masterID), 0x03, keyValue);
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean loadPinKeySM4New(int keyId, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKey");
        this.checkNotW9110();
        checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能被2整除", "KeyValue cannot be divisible by 2"));
        }
        if (null != checkValue) {
            return loadPinKeyBytesSM4New(keyId, HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(checkValue, checkValue.length()));
        } else {
            return loadPinKeyBytesSM4New(keyId, HexUtils.parseHex(keyValue, keyValue.length()), null);
        }
    }

    @JavascriptInterface
    public boolean loadProtectKey(String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKey");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }

        byte[] bufIn = new byte[keyValue.length() / 2 + keyValue.length() % 2];
        byte[] temp = HexUtils.parseHex(keyValue, keyValue.length());
        int iret = cryptoEngine.writeInitialKey(temp, temp.length);
        Logger.logInfo(getClass(), "loadProtectKey " + iret);
        if (iret == 0) {

            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {

            }

            return true;
        } else {
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {

            }
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKeyByArea");
        if (area == 0) {
            return loadProtectKeyNew2(keyValue);
        }

        checkNotNull(keyValue, "keyValue");
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);

        return loadTlk(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadProtectKeyNew(String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKeyNew");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        //存在SN密钥时不允许使用此接口
        String aa = null;
        try {
            aa = PosKeyManager.getKeyString(1, 16);
        } catch (Exception e) {
        }

        if (aa != null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!", "With the SN serial number key, this interface cannot be used. Please use the third set of ByArea key interface instead!"));
        }

        byte[] temp = HexUtils.parseHex(keyValue, keyValue.length());
        //第一步，写TLK主密钥
        int iret = LoadKeyI(0x00, 0x00, 0x01, 0x01,
                temp.length, temp, 0, null);

        Logger.logError(getClass(), "loadProtectKeyNew [ret] = " + iret);
        if (iret == 0) {
            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            return true;
        } else if (iret == 0x0000FEC7) {
            //说明TLK已存存在，需要强制清空，重新写密钥
            Logger.logError(getClass(), "原来设备存在TLK，准备执行format操作");
            this.format();
            return this.loadProtectKeyNew(keyValue);
        } else {
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKeyByArea");
        checkNotNull(keyValue, "keyValue");
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntEquals(keyValue.length(), "keyValue长度", 32);

        return loadTlkSM4(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4New(String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKeyNew");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        byte[] temp = HexUtils.parseHex(keyValue, keyValue.length());

        //第一步，写TLK主密钥, sm4
        boolean res = LoadKeySM4(0x00, 0x00, 0x01, 0x01,
                temp.length, temp, 0, null);

        if (res) {
            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }

            return true;

        } else {
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }

            return false;
        }
    }

    @JavascriptInterface
    public boolean loadSM4KeyWithoutEncrypt(int keyIdx, byte[] keyData) throws Exception {
        Logger.logInfo(getClass(), "loadSM4KeyWithoutEncrypt");
        this.checkNotW9110();
        checkNotNull(keyData, "keyValue");
        Logger.logInfo(this.getClass(), "loadSM4KeyWithoutEncrypt[bufIn] length:" + keyData.length);
        int iRet = cryptoEngine.writeKeyLength(keyIdx, keyData, keyData.length);
        Logger.logInfo(this.getClass(), "loadSM4KeyWithoutEncrypt[iRet]:" + iRet);

        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadTDKey(String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadEncKey");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));
        }
        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        if (null != checkValue) {
            return loadTDKeyBytes(HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(checkValue, checkValue.length()));
        } else {
            return loadTDKeyBytes(HexUtils.parseHex(keyValue, keyValue.length()), null);
        }
    }

    @JavascriptInterface
    public boolean loadTDKeyByArea(int area, int masterID, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadTDKeyByArea");
        if (area == 0) {
            return loadTDKeyNew(masterID, keyValue, checkValue);
        } else {
            checkNotNull(keyValue, "keyValue");
            if (keyValue.length() % 2 > 0) {
                throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
            }
            checkIntNotLess(area, "area", 1);
            checkIntNotGreater(area, "area", 60);
            checkIntNotLess(masterID, "mkid", 1);
            checkIntNotGreater(masterID, "mkid", 1000);

            if (loadTmkOfArea(area, masterID)) {
                if (checkValue != null) {
                    byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());

                    byte[] keyCheck = HexUtils.parseHex(checkValue, checkValue.length());
                    if (!LoadKey(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 1, keyCheck)) {
                        return false;
                    }
                    addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.ownerName);
                    return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
                } else {
                    byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());
                    byte[] keyCheck = new byte[5];
                    if (!LoadKey(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 0, keyCheck)) {
                        return false;
                    }
                    addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.ownerName);
                    return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
                }
            }
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadTDKeyBytes(byte[] keyValue, byte[] checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadTDKeyBytes");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        int iRet = 0;
        byte[] bufchk = new byte[5];
        if (null != checkValue) {
            bufchk[0] = 4;
            System.arraycopy(checkValue, 0, bufchk, 1, 4);
            Logger.logInfo(this.getClass(), "loadWorkKey[bufIn]:" + HexUtils.toHexSpaced(keyValue, keyValue.length));
            Logger.logInfo(this.getClass(), "loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufchk, bufchk.length));
            iRet = cryptoEngine.writePinKey(1, keyValue, keyValue.length, bufchk);
        } else {
            Logger.logInfo(this.getClass(), "loadWorkKey[bufIn]:" + HexUtils.toHexSpaced(keyValue, keyValue.length));
            iRet = cryptoEngine.writePinKey(1, keyValue, keyValue.length, null);
        }

        Logger.logInfo(this.getClass(), "loadTDKey[iRet]:" + iRet);

        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadTDKeyBytesNew(int keyId, byte[] keyValue, byte[] checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadTDKeyBytes");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        int iRet = 0;
        byte[] bufchk = new byte[5];
        if (null != checkValue) {
            bufchk[0] = 4;
            System.arraycopy(checkValue, 0, bufchk, 1, 4);
            Logger.logInfo(this.getClass(), "loadWorkKey[bufIn]:" + HexUtils.toHexSpaced(keyValue, keyValue.length));
            Logger.logInfo(this.getClass(), "loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufchk, bufchk.length));
            iRet = cryptoEngine.writeDerivedKeyThree(keyId, getKeyIndex(0x06, keyId), keyValue, keyValue.length, bufchk);
        } else {
            Logger.logInfo(this.getClass(), "loadWorkKey[bufIn]:" + HexUtils.toHexSpaced(keyValue, keyValue.length));
            iRet = cryptoEngine.writeDerivedKeyThree(keyId, getKeyIndex(0x06, keyId), keyValue, keyValue.length, null);
        }

        Logger.logInfo(this.getClass(), "loadTDKey[iRet]:" + iRet);

        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadTDKeyBytesSM4New(int keyId, byte[] keyValue, byte[] checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadTDKeyBytes");
        this.checkNotW9110();
        checkNotNull(keyValue, "keyValue");
        int iRet = 0;
        byte[] bufchk = new byte[5];
        if (null != checkValue) {
            bufchk[0] = 4;
            System.arraycopy(checkValue, 0, bufchk, 1, 4);
            Logger.logInfo(this.getClass(), "loadWorkKey[bufIn]:" + HexUtils.toHexSpaced(keyValue, keyValue.length));
            Logger.logInfo(this.getClass(), "loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufchk, bufchk.length));
            iRet = cryptoEngine.writeDerivedKey(keyId, getKeyIndex(0x06, keyId), keyValue, keyValue.length, bufchk);
        } else {
            Logger.logInfo(this.getClass(), "loadWorkKey[bufIn]:" + HexUtils.toHexSpaced(keyValue, keyValue.length));
            iRet = cryptoEngine.writeDerivedKey(keyId, getKeyIndex(0x06, keyId), keyValue, keyValue.length, null);
        }

        Logger.logInfo(this.getClass(), "loadTDKey[iRet]:" + iRet);

        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadTDKeyNew(int keyId, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadEncKey");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        if (null != checkValue) {
            return loadTDKeyBytesNew(keyId, HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(checkValue, checkValue.length()));
        } else {
            return loadTDKeyBytesNew(keyId, HexUtils.parseHex(keyValue, keyValue.length()), null);
        }
    }

    @JavascriptInterface
    public boolean loadTDKeySM4ByArea(int area, int masterID, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadTDKeyByArea");
        checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(masterID, "mkid", 1);
        checkIntNotGreater(masterID, "mkid", 1000);

        if (loadTmkSm4OfArea(area, masterID)) {
            if (checkValue != null) {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());

                byte[] keyCheck = HexUtils.parseHex(checkValue, checkValue.length());
                if (!LoadKeySM4(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 1, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.ownerName);
                return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
            } else {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());
                byte[] keyCheck = new byte[5];
                if (!LoadKeySM4(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 0, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.ownerName);
                return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean loadTDKeySM4New(int keyId, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadEncKey");
        this.checkNotW9110();
        checkNotNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能被2整除", "KeyValue cannot be divisible by 2"));
        }
        if (null != checkValue) {
            return loadTDKeyBytesSM4New(keyId, HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(checkValue, checkValue.length()));
        } else {
            return loadTDKeyBytesSM4New(keyId, HexUtils.parseHex(keyValue, keyValue.length()), null);
        }
    }

    @JavascriptInterface
    public boolean loadTDKeyWithoutEncrypt(byte[] keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadTDKeyWithoutEncrypt");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }

        Logger.logInfo(this.getClass(), "loadTDKeyWithoutEncrypt[bufIn] length:" + keyValue.length);
        int iRet = cryptoEngine.writeKeyAtIndex(6, keyValue, keyValue.length);
        Logger.logInfo(this.getClass(), "loadTDKey[iRet]:" + iRet);

        return iRet == 0 ? true : false;
    }

    @JavascriptInterface
    public boolean loadWorkKey(int masterId, int keyType, int keyId, String keyValue, String checkValue) throws Exception {
        Logger.logInfo(getClass(), "loadWorkKey tmkid = " + masterId
                + " keytype = " + keyType + " keyid = " + keyId
                + " keyValue = " + keyValue
                + " kcv = " + checkValue);
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));
        }
        if (keyValue.length() % 2 > 0) {
            return false;
        }
        if (null != checkValue) {
            return loadWorkKeyBytes(masterId, keyType, keyId, HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(checkValue, checkValue.length()));
        } else {
            return loadWorkKeyBytes(masterId, keyType, keyId, HexUtils.parseHex(keyValue, keyValue.length()), null);
        }
    }

    @JavascriptInterface
    public void setOnPinInputListener(DataCallback callback) throws Exception {
        Logger.logInfo(this.getClass(), "setOnPinInputListener---0");

        if (callback == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("OnPinInputListener不能为null", "The OnPinInputListener cannot be null"));
        } else {
            if (keyHelper == null) {

                Logger.logInfo(this.getClass(), "pinpad_listener为空");
                keyHelper = callback;

            } else {
                Logger.logInfo(this.getClass(), "pinpad_listener不为空");
                keyHelper = callback;
            }
        }
    }

    @JavascriptInterface
    public void setPinpadLayout(byte[] data) throws Exception {
        byte[] newKeyBytes = null;
        if (failureCount == 0) {
            if (ByteUtils2.isSpVersionOld(keyManager.lastError)) {
                newKeyBytes = new byte[96];

                if (data.length != 96) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
                }
            } else {
                newKeyBytes = new byte[104];

                if (data.length != 96 && data.length != 104) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
                }
            }
        } else if (failureCount == 12) {
            newKeyBytes = new byte[96];
            if (data.length != 96) {
                throw new Exception(LanguageHelper.getInstance().chooseText("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
            }
        } else if (failureCount == 13) {
            newKeyBytes = new byte[104];
            if (data.length != 96 && data.length != 104) {
                throw new Exception(LanguageHelper.getInstance().chooseText("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
            }
        } else {
            if (ByteUtils2.isSpVersionOld(keyManager.lastError)) {
                newKeyBytes = new byte[96];
                if (data.length != 96) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
                }
            } else {
                newKeyBytes = new byte[104];
                if (data.length != 96 && data.length != 104) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("setPinpadLayout下送键值长度错误", "SetPinpadLayout error of key-value length"));
                }
            }
        }
        System.arraycopy(data, 0, newKeyBytes, 0, data.length);
        int iNbrOfRoundKeypad = -1;
        if (keyAreaCount == 0) {
            //本地模式下先转换按键位置再设置
            byte[] exchangeOrginKeyBytes = new byte[newKeyBytes.length];
            switchFixToRandomBytes(exchangeOrginKeyBytes, newKeyBytes, cachedKeyBytes);
            Logger.logInfo(this.getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + HexUtils.toHexSpaced(exchangeOrginKeyBytes, exchangeOrginKeyBytes.length));

            iNbrOfRoundKeypad = securityManager.PedSetKeyLayout(exchangeOrginKeyBytes, 0);
        } else {
            iNbrOfRoundKeypad = securityManager.PedSetKeyLayout(newKeyBytes, 0);
        }
        Logger.logInfo(this.getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iNbrOfRoundKeypad);

    }

    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if (mode == 0 || mode == 1) {
            PosSettings.getInstance().setPinpadMode(mode);
            keyAreaCount = mode;
        } else {
            throw new Exception(LanguageHelper.getInstance().chooseText("pinpad模式出错", "The pinpad mode went wrong"));
        }
    }

}
