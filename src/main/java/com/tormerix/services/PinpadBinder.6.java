package com.tormerix.services;

import android.webkit.JavascriptInterface;

import app.emv2.HexUtils;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;
import app.i18n.LanguageHelper;
import app.log.Logger;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends com.tormerix.base.application.BaseBinder {

    private PedKeyWriter cryptoEngine = new PedKeyWriter();
    private PosSecurityManager securityManager = PosSecurityManager.getDefault();
    private PosSettings posSettings = PosSettings.getInstance();
    private int mode = 1;
    private PinpadBroadcastReceiver pinpadReceiver = null;
    private sensorBroadcastReceiver sensorReceiver = null;
    private int partCount = 6;
    private int bufferSize = 64;
    private int defaultLength = 64 / 6; //主密钥索引上限


    @JavascriptInterface
    public boolean loadMainKeyNew(int keyIndex, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkReady();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
        }

        byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + keyIndex);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        int iRet = cryptoEngine.writeKeyTypeTwo(keyInByte, keyIndex, keyInByte.length);
        if (iRet != 0) {
            Logger.logInfo(getClass(), "载入主密钥失败 " + iRet);
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        try {
            securityManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int tmkID, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeySM4ByArea");
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(tmkID, "index", 1);
        checkIntNotGreater(tmkID, "index", 1000);
        checkIntEquals(keyValue.length(), "key.length()", 32);
        byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + tmkID);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        if (LoadKeySM4(0, 0, 2, 62, keyInByte.length, keyInByte, 0, new byte[5])) {
            try {
                securityManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            return PosKeyManager.saveKey(getKeyId(area, 2, tmkID), 2, keyValue);
        }
        return false;
    }
    @JavascriptInterface
    public boolean loadMainKeySM4New(int keyIndex, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkReady();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
        }

        byte[] loadKey = new byte[keyValue.length() / 2 + keyValue.length() % 2];
        byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + keyIndex);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        int iRet = cryptoEngine.writeKeyTagged(keyInByte, keyIndex, keyInByte.length);
        if (iRet != 0) {
            Logger.logInfo(getClass(), "载入主密钥失败");
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        try {
            securityManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcv(String mkProtectKey, String mkValueCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyWithKcv: kcv = " + mkValueCheckValue);
        checkReady();

        if (mkProtectKey == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
        }
        String mainKey = decryptData(4, mkProtectKey);
        Logger.logInfo(getClass(), "已使用protect密钥解密主密钥");

        if (mkValueCheckValue != null) {
            byte[] loadKey = new byte[mainKey.length() / 2 + mainKey.length() % 2];
            byte[] mainKeyByte = HexUtils.parseHex(mainKey, mainKey.length());
            cryptoEngine.writeMasterKey(mainKeyByte, mainKeyByte.length);

            Logger.logInfo(getClass(), "将主密钥明文写入tmp密钥");
            String res = encryptData(5, "0000000000000000");
            Logger.logInfo(getClass(), "tmp密钥计算kcv为 = " + res);

            if (res.startsWith(mkValueCheckValue)) {
                Logger.logInfo(getClass(), "kcv比对正确");
                return loadMainKey(mainKey);
            } else {
                Logger.logInfo(getClass(), "kcv比对错误");
                return false;
            }

        } else {
            Logger.logInfo(getClass(), "kcv 为null,直接写入主密钥");
            return loadMainKey(mainKey);
        }
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkID, String tmkValue, String tmkKcv) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyWithKcvByArea");
        if (0 == area) {
            return loadMainKey2(tmkID, tmkValue, tmkKcv);
        } else {
            checkNotNull(tmkValue, "key");
            checkIntNotLess(area, "area", 1);
            checkIntNotGreater(area, "area", 60);
            checkIntNotLess(tmkID, "tmkid", 1);
            checkIntNotGreater(tmkID, "tmkid", 1000);

            loadTlkOfArea(area);

            byte[] loadKey = new byte[tmkValue.length() / 2 + tmkValue.length() % 2];

            byte[] kcvBytes = null;

            byte[] mainKeyTmp = null;
            if (tmkKcv != null) {
                kcvBytes = HexUtils.parseHex(tmkKcv, tmkKcv.length());
                mainKeyTmp = new byte[5];
                mainKeyTmp[0] = 0x04;
                System.arraycopy(kcvBytes, 0, mainKeyTmp, 1, 4);
            }

            byte[] keyInByte = HexUtils.parseHex(tmkValue, tmkValue.length());
            Logger.logInfo(getClass(), "AIDL主密钥索引为:" + tmkID);
            Logger.logInfo(getClass(), "AIDL主密钥长度为:" + tmkValue.length());
            Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
            Logger.logInfo(getClass(), "AIDL主密钥kcv为:" + tmkKcv);

            if (kcvBytes != null) {
                Logger.logInfo(getClass(), "AIDL主密钥kcv byte为:" + HexUtils.toHexString(kcvBytes, 0, kcvBytes.length));
            }

            if (kcvBytes != null) {
                Logger.logInfo(getClass(), "kcv不为null");
                if (LoadKey(2, 61,
                        2, 62,
                        keyInByte.length,
                        keyInByte,
                        1,
                        kcvBytes)) {
                    return PosKeyManager.saveKey(getKeyId(area, 2, tmkID), 2, "havetlk&" + tmkValue + "&" + tmkKcv);
                } else {
                    return false;
                }

            } else {
                Logger.logInfo(getClass(), "kcv为null");
                if (LoadKey(2, 61,
                        2, 62,
                        keyInByte.length,
                        keyInByte,
                        0,
                        new byte[5])) {
                    return PosKeyManager.saveKey(getKeyId(area, 2, tmkID), 2, "havetlk&" + tmkValue);
                } else {
                    return false;
                }
            }
        }
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvNew(final int keyIndex, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkReady();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
        }

        if (keyIndex < 0 || keyIndex > defaultLength) {
            throw new Exception(LanguageHelper.getInstance().chooseText("主密钥索引超限[1-" + defaultLength + "]:" + keyIndex,
                    "Master key index overlimit [1-" + defaultLength + "]:" + keyIndex));
        }

        byte[] loadKey = new byte[keyValue.length() / 2 + keyValue.length() % 2];
        byte[] kcvBytes = null;

        byte[] mainKeyTmp = null;
        if (keyCheckValue != null) {
            kcvBytes = HexUtils.parseHex(keyCheckValue, keyCheckValue.length());
            mainKeyTmp = new byte[5];
            mainKeyTmp[0] = 0x04;
            System.arraycopy(kcvBytes, 0, mainKeyTmp, 1, 4);
        }

        byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + keyIndex);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        Logger.logInfo(getClass(), "AIDL主密钥kcv为:" + keyCheckValue);

        if (kcvBytes != null) {
            Logger.logInfo(getClass(), "AIDL主密钥kcv byte为:" + HexUtils.toHexString(kcvBytes, 0, kcvBytes.length));
        }
        int isOk = cryptoEngine.writeKeyNoTag(keyInByte, keyIndex, keyInByte.length, mainKeyTmp);
        if (isOk != 0) {
            Logger.logInfo(getClass(), "载入主密钥失败");
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        try {
            securityManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkID, String tmkValue, String tmkKcv) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyWithKcvByArea");
        checkNotNull(tmkValue, "key");
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntNotLess(tmkID, "tmkid", 1);
        checkIntNotGreater(tmkID, "tmkid", 1000);
        checkIntEquals(tmkValue.length(), "key.length()", 32);

        loadTlkOfAreaSM4(area);

        byte[] loadKey = new byte[tmkValue.length() / 2 + tmkValue.length() % 2];
        byte[] kcvBytes = null;
        byte[] mainKeyTmp = null;
        if (tmkKcv != null) {
            kcvBytes = HexUtils.parseHex(tmkKcv, tmkKcv.length());
            mainKeyTmp = new byte[5];
            mainKeyTmp[0] = 0x04;
            System.arraycopy(kcvBytes, 0, mainKeyTmp, 1, 4);
        }

        byte[] keyInByte = HexUtils.parseHex(tmkValue, tmkValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + tmkID);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + tmkValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        Logger.logInfo(getClass(), "AIDL主密钥kcv为:" + tmkKcv);

        if (kcvBytes != null) {
            Logger.logInfo(getClass(), "AIDL主密钥kcv byte为:" + HexUtils.toHexString(kcvBytes, 0, kcvBytes.length));
        }

        if (kcvBytes != null) {
            Logger.logInfo(getClass(), "kcv不为null");
            if (LoadKeySM4(2, 61,
                    2, 62,
                    keyInByte.length,
                    keyInByte,
                    1,
                    kcvBytes)) {
                return PosKeyManager.saveKey(getKeyId(area, 2, tmkID), 2, "havetlk&" + tmkValue + "&" + tmkKcv);
            } else {
                return false;
            }

        } else {
            Logger.logInfo(getClass(), "kcv为null");
            if (LoadKeySM4(2, 61,
                    2, 62,
                    keyInByte.length,
                    keyInByte,
                    0,
                    new byte[5])) {
                return PosKeyManager.saveKey(getKeyId(area, 2, tmkID), 2, "havetlk&" + tmkValue);
            } else {
                return false;
            }
        }
    }
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4New(final int keyIndex, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkReady();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
        }

        if (keyIndex < 0 || keyIndex > defaultLength) {
            throw new Exception(LanguageHelper.getInstance().chooseText("主密钥索引超限[1-" + defaultLength + "]:" + keyIndex,
                    "Master key index overlimit [1-" + defaultLength + "]:" + keyIndex));
        }

        byte[] loadKey = new byte[keyValue.length() / 2 + keyValue.length() % 2];
        byte[] kcvBytes = null;
        byte[] mainKeyTmp = null;
        if (keyCheckValue != null) {
            kcvBytes = HexUtils.parseHex(keyCheckValue, keyCheckValue.length());
            mainKeyTmp = new byte[5];
            mainKeyTmp[0] = 0x04;
            System.arraycopy(kcvBytes, 0, mainKeyTmp, 1, 4);
        }

        byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + keyIndex);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        Logger.logInfo(getClass(), "AIDL主密钥kcv为:" + keyCheckValue);

        if (kcvBytes != null) {
            Logger.logInfo(getClass(), "AIDL主密钥kcv byte为:" + HexUtils.toHexString(kcvBytes, 0, kcvBytes.length));
        }
        int isOk = cryptoEngine.writeKeyWithDebug(keyInByte, keyIndex, keyInByte.length, mainKeyTmp);
        if (isOk != 0) {
            Logger.logInfo(getClass(), "载入主密钥失败");
            try {
                securityManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
        try {
            securityManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        return true;
    }

    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKey");
        checkReady();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));
        }

        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }

        if (keyCheckValue != null) {
            return loadPinKeyBytes(HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(keyCheckValue, keyCheckValue.length()));
        }

        return loadPinKeyBytes(HexUtils.parseHex(keyValue, keyValue.length()), null);
    }

    @JavascriptInterface
    public boolean loadPinKeyByArea(int area, int tmkID, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyByArea");
        if (0 == area) {
            return loadPinKeyNew(tmkID, keyValue, keyCheckValue);
        } else {
            checkNotNull(keyValue, "keyValue");

            if (keyValue.length() % 2 > 0) {
                throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
            }

            checkIntNotLess(area, "area", 1);
            checkIntNotGreater(area, "area", 60);
            checkIntNotLess(tmkID, "mkid", 1);
            checkIntNotGreater(tmkID, "mkid", 1000);

            if (loadTmkOfArea(area, tmkID)) {
                if (keyCheckValue != null) {
                    byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
                    byte[] keyCV = HexUtils.parseHex(keyCheckValue, keyCheckValue.length());
                    if (LoadKey(2, 62,
                            3, 62,
                            keyInByte.length,
                            keyInByte,
                            1,
                            keyCV)) {
                        //根据区域和索引添加权限
                        addKeyOwner(area, tmkID, 3, PosSettings.getInstance().appInfo.applicationID);

                        return PosKeyManager.saveKey(getKeyId(area, 3, tmkID), 3, keyValue);
                    } else {
                        return false;
                    }
                } else {
                    byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
                    if (LoadKey(2, 62,
                            3, 62,
                            keyInByte.length,
                            keyInByte,
                            0,
                            new byte[5])) {
                        //根据区域和索引添加权限
                        addKeyOwner(area, tmkID, 3, PosSettings.getInstance().appInfo.applicationID);

                        return PosKeyManager.saveKey(getKeyId(area, 3, tmkID), 3, keyValue);
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadPinKeyBytes(byte[] keyBytes, byte[] keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyBytes");
        checkReady();

        if (keyBytes == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        int ret;
        byte[] bufChk = new byte[5];
        if (keyCheckValue != null) {
            bufChk[0] = 0x04;
            System.arraycopy(keyCheckValue, 0, bufChk, 1, 4);
            Logger.logInfo(getClass(), "loadWorkKey[bufIn length]:" + keyBytes.length);
            Logger.logInfo(getClass(), "loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufChk, 5));
            ret = cryptoEngine.writePinKeyTen(1, keyBytes, keyBytes.length, bufChk);
        } else {
            Logger.logInfo(getClass(), "loadWorkKey[bufIn length]:" + keyBytes.length);
            ret = cryptoEngine.writePinKeyTen(1, keyBytes, keyBytes.length, null);
        }

        Logger.logInfo(getClass(), "loadPinKey[iRet]:" + ret);
        return ret == 0;
    }
    @JavascriptInterface
    public boolean loadPinKeyBytesNew(int loadIndex, byte[] keyBytes, byte[] keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyBytes");
        checkReady();

        if (keyBytes == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        int ret;
        byte[] bufChk = new byte[5];
        if (keyCheckValue != null) {
            bufChk[0] = 0x04;
            System.arraycopy(keyCheckValue, 0, bufChk, 1, 4);
            Logger.logInfo(getClass(), "loadWorkKey[bufIn length]:" + keyBytes.length);
            Logger.logInfo(getClass(), "loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufChk, 5));
            ret = cryptoEngine.writeKeyAltDebug(loadIndex, getKeyIndex(3, loadIndex), keyBytes, keyBytes.length, bufChk);
        } else {
            Logger.logInfo(getClass(), "loadWorkKey[bufIn length]:" + keyBytes.length);
            ret = cryptoEngine.writeKeyAltDebug(loadIndex, getKeyIndex(3, loadIndex), keyBytes, keyBytes.length, null);
        }

        Logger.logInfo(getClass(), "loadPinKey[iRet]:" + ret);
        return ret == 0;
    }

    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New(int loadIndex, byte[] keyBytes, byte[] keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyBytes");
        checkReady();

        checkNotNull(keyBytes, "keyValue");
        int ret;
        byte[] bufChk = new byte[5];
        if (keyCheckValue != null) {
            bufChk[0] = 0x04;
            System.arraycopy(keyCheckValue, 0, bufChk, 1, 4);
            Logger.logInfo(getClass(), "loadWorkKey[bufIn length]:" + keyBytes.length);
            Logger.logInfo(getClass(), "loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufChk, 5));
            ret = cryptoEngine.writeDerivedKeyFive(loadIndex, getKeyIndex(3, loadIndex), keyBytes, keyBytes.length, bufChk);
        } else {
            Logger.logInfo(getClass(), "loadWorkKey[bufIn length]:" + keyBytes.length);
            ret = cryptoEngine.writeDerivedKeyFive(loadIndex, getKeyIndex(3, loadIndex), keyBytes, keyBytes.length, null);
        }

        Logger.logInfo(getClass(), "loadPinKey[iRet]:" + ret);
        return ret == 0;
    }

    @JavascriptInterface
    public boolean loadPinKeyNew(int keyIndex, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKey");
        checkReady();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }

        if (keyValue.length() % 2 > 0) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
        }

        if (keyCheckValue != null) {
            return loadPinKeyBytesNew(keyIndex, HexUtils.parseHex(keyValue, keyValue.length()), HexUtils.parseHex(keyCheckValue, keyCheckValue.length()));
        }

        return loadPinKeyBytesNew(keyIndex, HexUtils.parseHex(keyValue, keyValue.length()), null);
    }

}
