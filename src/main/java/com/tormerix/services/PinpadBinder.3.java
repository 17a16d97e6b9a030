package com.tormerix.services;

import android.webkit.JavascriptInterface;

import app.emv2.BcdCodec;
import app.emv2.HexUtils;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.TableConstants;
import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.security.PosSecurityManager;
import java.util.List;

public class PinpadBinder extends ParamChecker {
    private PedKeyWriter ped = new PedKeyWriter();
    private PosSecurityManager posSecurityManager = PosSecurityManager.getDefault();

    private PosSettings posSettings = PosSettings.getInstance();
    private int supportAreaNum = 1;
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    private boolean isCrash = true;
    private int multipleIndex = 0;
    private boolean isLoadingKey = false;
    private boolean isLoadingKey_C = false;

    @JavascriptInterface
    public String calcMAC(String data, int keyType) throws Exception {
        this.checkNotW9110();
        if (data == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        } else if (keyType != 0 && keyType != 1 && keyType != 2 && keyType != 3) {
            throw new Exception(LanguageHelper.getInstance().chooseText("MAC加密模式错误", "MAC encryption mode error"));
        } else {
            if (keyType == 3) {
                byte[] MAC = this.mac(data);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(MAC, MAC.length));
                return HexUtils.toHexString(MAC, 0, MAC.length);
            } else {
                byte[] Mac = new byte[16];
                byte[] mac = new byte[8];
                byte[] input = new byte[data.length() / 2 + data.length() % 2];
                byte[] strbyte = data.toString().getBytes();
                byte[] bcdData = BcdCodec.hexToBytes(strbyte, 0, strbyte.length, false);
                this.ped.calculateMac(2, bcdData.length, bcdData, Mac, keyType);
                System.arraycopy(Mac, 0, mac, 0, 8);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                return HexUtils.toHexString(mac, 0, 8);
            }
        }
    }

    @JavascriptInterface
    public String calcMACByArea(int area, int mkId, String data, int keyType) throws Exception {
        if (area == 0) {
            return this.calcMACNew(mkId, data, keyType);
        } else {
            this.checkNotNull(data, "data");
            this.checkIntNotLess(area, "area", 1);
            this.checkIntNotGreater(area, "area", 60);
            this.checkIntNotLess(mkId, "mkid", 1);
            this.checkIntNotGreater(mkId, "mkid", 1000);
            if (keyType != 0 && keyType != 1 && keyType != 2 && keyType != 3) {
                Logger.logException(this.getClass(), new Exception("MAC加密模式错误"));
                throw new Exception(LanguageHelper.getInstance().chooseText("MAC加密模式错误", "MAC encryption mode error"));
            } else if (!this.OwnerPermission(area, mkId, 4)) {
                Logger.logError(this.getClass(), "用户非法，请添加owner列表");
                throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
            } else if (this.loadTakOfArea(area, mkId)) {
                if (keyType == 3) {
                    try {
                        byte[] MAC = this.mac(data, 63);
                        return HexUtils.toHexString(MAC, 0, MAC.length);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    byte[] Mac = new byte[16];
                    byte[] mac = new byte[8];
                    byte[] input = new byte[data.length() / 2 + data.length() % 2];
                    byte[] strbyte = data.toString().getBytes();
                    byte[] bcdData = BcdCodec.hexToBytes(strbyte, 0, strbyte.length, false);
                    this.ped.calculateMac(62, bcdData.length, bcdData, Mac, keyType);
                    System.arraycopy(Mac, 0, mac, 0, 8);
                    Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                    return HexUtils.toHexString(mac, 0, 8);
                }
            } else {
                throw new Exception(LanguageHelper.getInstance().chooseText("载入TAK失败", "Failed to load TAK"));
            }
        }
    }

    @JavascriptInterface
    public String calcMACNew(int mkId, String data, int keyType) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(data, "data");
        if (keyType != 0 && keyType != 1 && keyType != 2 && keyType != 3) {
            throw new Exception(LanguageHelper.getInstance().chooseText("MAC加密模式错误", "MAC encryption mode error"));
        } else {
            if (keyType == 3) {
                try {
                    byte[] MAC = this.mac(data, this.getKeyIndex(4, mkId) + 1);
                    return HexUtils.toHexString(MAC, 0, MAC.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                byte[] Mac = new byte[16];
                byte[] mac = new byte[8];
                byte[] input = new byte[data.length() / 2 + data.length() % 2];
                byte[] strbyte = data.toString().getBytes();
                byte[] bcdData = BcdCodec.hexToBytes(strbyte, 0, strbyte.length, false);
                this.ped.calculateMac(this.getKeyIndex(4, mkId), bcdData.length, bcdData, Mac, keyType);
                System.arraycopy(Mac, 0, mac, 0, 8);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                return HexUtils.toHexString(mac, 0, 8);
            }
        }
    }

    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int mkId, String data, int keyType) throws Exception {
        this.checkNotNull(data, "data");
        this.checkIntNotLess(area, "area", 1);
        this.checkIntNotGreater(area, "area", 60);
        this.checkIntNotLess(mkId, "mkid", 1);
        this.checkIntNotGreater(mkId, "mkid", 1000);
        if (keyType != 0 && keyType != 1 && keyType != 2 && keyType != 3) {
            Logger.logException(this.getClass(), new Exception("MAC加密模式错误"));
            throw new Exception(LanguageHelper.getInstance().chooseText("MAC加密模式错误", "MAC encryption mode error"));
        } else if (!this.OwnerPermission(area, mkId, 4)) {
            Logger.logError(this.getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        } else if (this.loadTakOfAreaSM4(area, mkId)) {
            if (keyType == 3) {
                try {
                    byte[] MAC = this.computeMacSm4(data, 63);
                    return HexUtils.toHexString(MAC, 0, MAC.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                byte[] Mac = new byte[16];
                byte[] mac = new byte[8];
                byte[] input = new byte[data.length() / 2 + data.length() % 2];
                byte[] strbyte = data.toString().getBytes();
                byte[] bcdData = BcdCodec.hexToBytes(strbyte, 0, strbyte.length, false);
                this.ped.calculateMac(62, bcdData.length, bcdData, Mac, keyType);
                System.arraycopy(Mac, 0, mac, 0, 8);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                return HexUtils.toHexString(mac, 0, 8);
            }
        } else {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TAK失败", "Failed to load TAK"));
        }
    }

    @JavascriptInterface
    public String decryptData(int keyType, String data) throws Exception {
        this.checkNotW9110();
        if (data == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        } else {
            byte[] input = new byte[data.length() / 2 + data.length() % 2];
            byte[] bcdData = HexUtils.parseHex(data, data.length());
            Logger.logInfo(this.getClass(), "bcdData[" + bcdData.length + "] :" + HexUtils.toHexSpaced(bcdData, bcdData.length));
            int outputLen = bcdData.length;
            byte[] output = new byte[outputLen];
            if (keyType == 1) {
                throw new Exception(LanguageHelper.getInstance().chooseText("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used to decrypt"));
            } else if (keyType == 2) {
                this.ped.calculateDes(6, bcdData.length, bcdData, output, 0);
            } else if (keyType == 3) {
                this.ped.calculateDes(11, bcdData.length, bcdData, output, 0);
            } else if (keyType == 4) {
                this.ped.calculateDes(9, bcdData.length, bcdData, output, 0);
            } else {
                if (keyType != 5) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                }

                this.ped.calculateDes(12, bcdData.length, bcdData, output, 0);
            }

            Logger.logInfo(this.getClass(), "解密后的数据:" + new String(output));
            Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(output, outputLen));
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }

    @JavascriptInterface
    public String decryptDataByArea(int area, int mkId, int keyType, String data) throws Exception {
        if (area == 0) {
            return this.decryptDataNew(mkId, keyType, data);
        } else {
            this.checkNotNull(data, "data");
            this.checkIntNotLess(area, "area", 1);
            this.checkIntNotGreater(area, "area", 60);
            this.checkIntNotLess(mkId, "mkid", 1);
            this.checkIntNotGreater(mkId, "mkid", 1000);
            if (!this.OwnerPermission(area, mkId, keyType)) {
                Logger.logError(this.getClass(), "用户非法，请添加owner列表");
                throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
            } else {
                byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
                byte[] plainText = HexUtils.parseHex(data, data.length());
                Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
                int outputLen = plainText.length;
                byte[] output = new byte[outputLen];
                if (keyType == 1) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
                } else if (keyType == 2) {
                    if (!this.loadTekOfArea(area, mkId)) {
                        return null;
                    }

                    this.ped.calculateDes(63, plainText.length, plainText, output, 0);
                } else {
                    if (keyType != 3) {
                        throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                    }

                    if (!this.loadTakOfArea(area, mkId)) {
                        return null;
                    }

                    this.ped.calculateDes(63, plainText.length, plainText, output, 0);
                }

                Logger.logInfo(this.getClass(), "解密后的数据:" + new String(output));
                Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(output, outputLen));
                return HexUtils.toHexString(output, 0, outputLen);
            }
        }
    }

    @JavascriptInterface
    public String decryptDataByindex(int index, String data) throws Exception {
        this.checkNotW9110();
        if (data == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        } else {
            byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
            byte[] plainText = HexUtils.parseHex(data, data.length());
            Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
            int outputLen = plainText.length;
            byte[] output = new byte[outputLen];
            this.ped.calculateDes(index, plainText.length, plainText, output, 0);
            Logger.logInfo(this.getClass(), "解密后的数据:" + new String(output));
            Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(output, outputLen));
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }


    @JavascriptInterface
    public String decryptDataNew(int mkId, int keyType, String data) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(data, "data");

        byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
        byte[] plainText = HexUtils.parseHex(data, data.length());
        Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
        int outputLen = plainText.length;
        byte[] output = new byte[outputLen];
        if (keyType == 1) {
            throw new Exception(LanguageHelper.getInstance().chooseText("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
        } else if (keyType == 2) {
            this.ped.calculateDes(getKeyIndex(6, mkId) + 1, plainText.length, plainText, output, 0);
        } else if (keyType == 3) {
            this.ped.calculateDes(getKeyIndex(4, mkId) + 1, plainText.length, plainText, output, 0);
        } else {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
        }

        Logger.logInfo(this.getClass(), "解密后的数据:" + new String(output));
        Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(output, outputLen));
        return HexUtils.toHexString(output, 0, outputLen);
    }

    @JavascriptInterface
    public String decryptDataSM4(int index, String data) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(data, "data");
        byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
        byte[] plainText = HexUtils.parseHex(data, data.length());
        Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
        int outputLen = plainText.length;
        byte[] output = new byte[outputLen];

        this.ped.calculateDes(index, plainText.length, plainText, output, 0);

        Logger.logInfo(this.getClass(), "解密后的数据:" + new String(output));
        Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(output, outputLen));
        return HexUtils.toHexString(output, 0, outputLen);
    }

    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int mkId, int keyType, String data) throws Exception {
        this.checkNotNull(data, "data");
        this.checkIntNotLess(area, "area", 1);
        this.checkIntNotGreater(area, "area", 60);
        this.checkIntNotLess(mkId, "mkid", 1);
        this.checkIntNotGreater(mkId, "mkid", 1000);
        if (!this.OwnerPermission(area, mkId, keyType)) {
            Logger.logError(this.getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        } else {
            byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
            byte[] plainText = HexUtils.parseHex(data, data.length());
            Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
            int outputLen = plainText.length;
            byte[] output = new byte[outputLen];
            if (keyType == 1) {
                throw new Exception(LanguageHelper.getInstance().chooseText("KeyType.PIN_KEY不能用于解密", "KeyType.PIN_KEY cannot be used for decryption"));
            } else if (keyType == 3) {
                if (!this.loadTakOfAreaSM4(area, mkId)) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("载入tak失败", "Failed to load tak"));
                }

                this.ped.calculateDes(63, plainText.length, plainText, output, 0);
            } else if (keyType == 2) {
                if (!this.loadTekOfAreaSM4(area, mkId)) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("载入tek失败", "Failed to load tek"));
                }

                this.ped.calculateDes(63, plainText.length, plainText, output, 0);
            } else {
                throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
            }

            Logger.logInfo(this.getClass(), "解密后的数据:" + new String(output));
            Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(output, outputLen));
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, String ownerPackName) throws Exception {
        this.checkNotNull(ownerPackName, "ownerPackName");
        this.checkIntNotLess(area, "area", 1);
        this.checkIntNotGreater(area, "area", 60);
        this.checkIntNotLess(mkid, "mkid", 1);
        this.checkIntNotGreater(mkid, "mkid", 1000);
        this.checkIntInArray(keyType, "keyType", TableConstants.SUPPORTED_CODES);
        int keyId = this.getKeyId(area, keyType, mkid);
        List<String> owners = PosKeyManager.getOwnerKeyList(keyId, keyType);
        if (owners != null) {
            Logger.logError(this.getClass(), "删除之前的owner " + owners.toString());
            owners.remove(ownerPackName);
            Logger.logError(this.getClass(), "删除之后的owner " + owners.toString());
        }

        return true;
    }

    @JavascriptInterface
    public String encryptData(int keyType, String data) throws Exception {
        this.checkNotW9110();
        if (data == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        } else {
            byte[] input = new byte[data.length() / 2 + data.length() % 2];
            byte[] bcdData = HexUtils.parseHex(data, data.length());
            Logger.logInfo(this.getClass(), "bcdData[" + bcdData.length + "] :" + HexUtils.toHexSpaced(bcdData, bcdData.length));
            int outputLen = bcdData.length;
            byte[] output = new byte[outputLen];
            if (keyType == 1) {
                this.ped.calculateDes(10, bcdData.length, bcdData, output, 1);
            } else if (keyType == 2) {
                this.ped.calculateDes(6, bcdData.length, bcdData, output, 1);
            } else if (keyType == 3) {
                this.ped.calculateDes(11, bcdData.length, bcdData, output, 1);
            } else if (keyType == 4) {
                this.ped.calculateDes(9, bcdData.length, bcdData, output, 1);
            } else {
                if (keyType != 5) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                }

                this.ped.calculateDes(12, bcdData.length, bcdData, output, 1);
            }

            Logger.logInfo(this.getClass(), "加密后的数据:" + HexUtils.toHexSpaced(output, outputLen));
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }

    @JavascriptInterface
    public String encryptDataByArea(int area, int mkId, int keyType, String data) throws Exception {
        if (area == 0) {
            return this.encryptDataNew(mkId, keyType, data);
        } else {
            this.checkNotNull(data, "data");
            this.checkIntNotLess(area, "area", 1);
            this.checkIntNotGreater(area, "area", 60);
            this.checkIntNotLess(mkId, "mkid", 1);
            this.checkIntNotGreater(mkId, "mkid", 1000);
            if (!this.OwnerPermission(area, mkId, keyType)) {
                Logger.logError(this.getClass(), "用户非法，请添加owner列表");
                throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
            } else {
                byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
                byte[] plainText = HexUtils.parseHex(data, data.length());
                Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
                int outputLen = plainText.length;
                byte[] output = new byte[outputLen];
                if (keyType == 1) {
                    if (!this.loadTpkOfArea(area, mkId)) {
                        return null;
                    }

                    this.ped.calculateDes(63, plainText.length, plainText, output, 1);
                } else if (keyType == 2) {
                    if (!this.loadTekOfArea(area, mkId)) {
                        return null;
                    }

                    this.ped.calculateDes(63, plainText.length, plainText, output, 1);
                } else {
                    if (keyType != 3) {
                        throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                    }

                    if (!this.loadTakOfArea(area, mkId)) {
                        return null;
                    }

                    this.ped.calculateDes(63, plainText.length, plainText, output, 1);
                }

                Logger.logInfo(this.getClass(), "加密后的数据:" + HexUtils.toHexSpaced(output, outputLen));
                return HexUtils.toHexString(output, 0, outputLen);
            }
        }
    }

}
