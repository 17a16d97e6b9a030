package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.ParamChecker;
import com.pos.sdk.security.PosSecurityManager;

import app.callback.DataCallback;
import app.i18n.LanguageHelper;
import app.log.Logger;
import app.terminal.TableConstants;
import app.emv2.HexUtil;
import app.emv2.HexUtils;
import app.emv2.KeySoundPlayer;
import app.emv2.PedKeyWriter;
import app.emv2.PosKeyManager;
import app.emv2.PosSettings;

public class PinpadBinder extends ParamChecker {

	private DataCallback keyHelper = null;
	private PedKeyWriter keyWriter = new PedKeyWriter();
	private PosSecurityManager securityManager = PosSecurityManager.getDefault();
	private PosSettings keyManager = PosSettings.getInstance();
	private PinEventListener eventListener = new PinEventListener();
	private int type = 1;
	private byte[] mKeyValue = null;
	private PinpadBroadcastReceiver pinpadReceiver = null;
	private boolean permit = true;
	private int count = 0;
	private boolean isRun = false;
	private boolean isstartKeyboard = false;
	private sensorBroadcastReceiver receiver = null;
	private int blockcount = 6;
	private int size = 64;
	/**
	 * Integer division makes this 10, so master key indexes run 1 to 10; with blockcount 6 the
	 * highest slot used is 6*9+5 = 59.
	 */
	private int length = 64 / 6;

	public PinpadBinder(Context context) {
		this.context = context;
		this.keyWriter.setIntervalTime(10);
		Logger.logError(getClass(), "获取PinpadBinder");
		this.type = PosSettings.getInstance().getPinpadMode();
		// A failure to create the Enc file is only logged, so construction goes on.
		try {
			PosKeyManager.createEncFile();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(getClass(), "创建Enc文件失败 " + e.getMessage());
		}
		this.receiver = new sensorBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
		this.context.registerReceiver(this.receiver, intentFilter);
		KeySoundPlayer.getInstance().initSound();
	}

	private int getKeyIndex(int keyPurpose, int areaIndex) {
		Logger.logInfo(getClass(), "getKeyIndex");
		int keyId = -1;
		if (keyPurpose != 4 && keyPurpose != 3 && keyPurpose != 6) {
			Logger.logError(getClass(), "工作密钥类型错误!");
			return -1;
		} else if (areaIndex < 1 || areaIndex > length) {
			Logger.logError(getClass(), "主密钥索引非法!");
			return -1;
		} else {
			// each master key owns a block of slots: TAK at +1, TPK at +3, TEK at +5
			switch (keyPurpose) {
				case 3:
					// Example: areaIndex 2 with purpose 3 gives 6*1+3 = 9. Purposes other than 3,
					// 4 and 6 were rejected above, so keyId never stays -1 here.
					keyId = blockcount * (areaIndex - 1) + 3;
					break;
				case 4:
					keyId = blockcount * (areaIndex - 1) + 1;
					break;
				case 6:
					keyId = blockcount * (areaIndex - 1) + 5;
					break;
			}
			Logger.logInfo(getClass(), "mkid:" + areaIndex + " keytype:" + keyPurpose + " keyid:" + keyId);
			return keyId;
		}
	}

	private int getKeyId(int keyPurpose, int keyType, int keyIndex) throws Exception {
		Logger.logInfo(getClass(), "getKeyIndex");
		checkIntInArray(keyType, "keyType", TableConstants.SUPPORTED_CODES);
		checkIntNotLess(keyPurpose, "area", 1);
		checkIntNotGreater(keyPurpose, "area", 60);
		checkIntNotLess(keyIndex, "mkid", 1);
		checkIntNotGreater(keyIndex, "mkid", 1000);
		// Area 1 is returned as is and keyIndex is ignored. Any other area maps to
		// (area-1)*1000+keyIndex, so area 3 with mkid 7 gives 2007.
		if (keyPurpose != 1) {
			keyPurpose--;
			keyPurpose = (keyPurpose * 1000) + keyIndex;
		}
		Logger.logInfo(getClass(), "keyid:" + keyPurpose);
		return keyPurpose;
	}

	private boolean loadMainKey2(int slotIndex, String keyDataHex, String expectedCheck32Hex) throws Exception {
		Logger.logInfo(getClass(), "loadMainKeyNew");
		if (keyDataHex == null) {
			throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
		}
		// Slot 0 is accepted here, unlike getKeyIndex, which starts at 1.
		if (slotIndex < 0 || slotIndex > length) {
			throw new Exception(LanguageHelper.getInstance().chooseText("主密钥索引超限[1-" + length + "]:" + slotIndex, "Master key index overlimit [1-" + length + "]:" + slotIndex));
		}
		byte[] keybytes = new byte[((keyDataHex.length() / 2) + (keyDataHex.length() % 2))];
		byte[] chkbyte = null;
		byte[] check;
		if (expectedCheck32Hex != null) {
			chkbyte = HexUtils.parseHex(expectedCheck32Hex, expectedCheck32Hex.length());
			// The check buffer is a length byte of 4 followed by the first 4 check value bytes.
			// The check value must parse to at least 4 bytes, or arraycopy throws.
			check = new byte[5];
			check[0] = 4;
			System.arraycopy(chkbyte, 0, check, 1, 4);
		} else {
			check = null;
		}
		byte[] srctmkbyte = HexUtils.parseHex(keyDataHex, keyDataHex.length());
		Logger.logInfo(getClass(), "AIDL主密钥索引为:" + slotIndex);
		Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyDataHex.length());
		Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + srctmkbyte.length);
		Logger.logInfo(getClass(), "AIDL主密钥kcv为:" + expectedCheck32Hex);
		if (chkbyte != null) {
			Logger.logInfo(getClass(), "AIDL主密钥kcv byte为:" + HexUtils.toHexString(chkbyte, 0, chkbyte.length));
		}
		int writeResult = this.keyWriter.writeKeyWithDebug(srctmkbyte, slotIndex, srctmkbyte.length, check);
		// The security manager is told 2 on failure and 0 on success. Exceptions from that report
		// are swallowed, so the return value reflects only the key write.
		if (writeResult != 0) {
			Logger.logInfo(getClass(), "载入主密钥失败");
			try {
				this.securityManager.SysSetWriteKeyResult(2);
			} catch (Exception e) {
			}
			return false;
		}
		try {
			this.securityManager.SysSetWriteKeyResult(0);
		} catch (Exception e2) {
		}
		return true;
	}

	private boolean loadTlk(int tkIndex, String tkHex) throws Exception {
		Logger.logInfo(getClass(), "loadTlk");
		// Null key data returns false instead of throwing, unlike loadMainKey2.
		if (tkHex == null) {
			return false;
		} else {
			checkNotNull(tkHex, "key");
			byte[] keybytes = HexUtils.parseHex(tkHex, tkHex.length());
			Logger.logInfo(getClass(), "AIDLtlk索引为:" + tkIndex);
			Logger.logInfo(getClass(), "AIDLtlk长度为:" + tkHex.length());
			Logger.logInfo(getClass(), "AIDLtlkbyte长度为:" + keybytes.length);
			int writeResult = this.keyWriter.writeKeyTypeTwo(keybytes, 61, keybytes.length);
			if (writeResult != 0) {
				Logger.logInfo(getClass(), "载入主密钥失败 " + writeResult);
				try {
					this.securityManager.SysSetWriteKeyResult(2);
				} catch (Exception e) {
				}
				return false;
			} else {
				// The key is saved and broadcast only after a successful write, so a failed write
				// leaves the stored key file untouched.
				PosKeyManager.saveKey(tkIndex, 1, tkHex);
				try {
					this.securityManager.SysSetWriteKeyResult(0);
				} catch (Exception e2) {
				}
				sendTlkBroadcast(tkIndex);
				return true;
			}
		}
	}

	private boolean loadTlkSM4(int keyId, String strData) throws Exception {
		Logger.logInfo(getClass(), "loadTlkSM4");
		if (strData == null) {
			return false;
		} else {
			checkNotNull(strData, "key");
			byte[] keybytes = HexUtils.parseHex(strData, strData.length());
			Logger.logInfo(getClass(), "AIDLtlk索引为:" + keyId);
			Logger.logInfo(getClass(), "AIDLtlk长度为:" + strData.length());
			Logger.logInfo(getClass(), "AIDLtlkbyte长度为:" + keybytes.length);
			int writeResult = this.keyWriter.writeKeyNoTag(keybytes, 61, keybytes.length);
			if (writeResult != 0) {
				Logger.logInfo(getClass(), "载入主密钥失败 " + writeResult);
				try {
					this.securityManager.SysSetWriteKeyResult(2);
				} catch (Exception e) {
				}
				return false;
			} else {
				PosKeyManager.saveKey(keyId, 1, strData);
				try {
					this.securityManager.SysSetWriteKeyResult(0);
				} catch (Exception e2) {
				}
				sendTlkBroadcast(keyId);
				return true;
			}
		}
	}

	private byte[] computeMacSm4(String hexez, int keyCode) throws Exception {
		String data = hexez;
		// An odd hex length gets a trailing '0' nibble, so "ABC" is parsed as "ABC0".
		if (data.length() % 2 != 0) {
			Logger.logInfo(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
			data = new StringBuilder(String.valueOf(data)).append('0').toString();
		}
		return computeMacSm4Bytes(HexUtils.parseHex(data, data.length()), keyCode);
	}

	private byte[] computeMacSm4Bytes(byte[] writeStrs, int keyCode) throws Exception {
		int i;
		Logger.logInfo(getClass(), "唯一标识计算数据bytes  " + HexUtils.toHexString(writeStrs, 0, writeStrs.length));
		// Rounds up: 20 bytes give 2 blocks, the second holding 4 data bytes and 12 zero bytes.
		// The input must hold at least one byte, or actuallyntak stays null.
		int blkCount = (writeStrs.length + 15) / 16;
		int i2 = 0;
		byte[] actuallyntak = null;
		// XOR all 16-byte blocks together, the last one zero-padded
		for (int j = 0; j < blkCount; j++) {
			byte[] inblk = new byte[16];
			if (j != blkCount - 1) {
				System.arraycopy(writeStrs, i2, inblk, 0, 16);
				i = i2 + 16;
			} else {
				System.arraycopy(writeStrs, i2, inblk, 0, writeStrs.length - i2);
				i = i2;
			}
			if (j != 0) {
				byte[] xored = HexUtil.xor(actuallyntak, inblk);
				actuallyntak = xored;
				i2 = i;
			} else {
				actuallyntak = inblk;
				i2 = i;
			}
		}
		Logger.logInfo(getClass(), "TM2--edate:" + HexUtil.bytesToHex(actuallyntak));
		// TM2 holds the 16-byte XOR result as 32 ASCII hex characters. The first 16 go through the
		// first encryption; the last 16 are XORed with that result before the second.
		byte[] TM2 = HexUtil.bytesToHex(HexUtil.copyOfRange(actuallyntak, 0, 16)).getBytes();
		Logger.logInfo(getClass(), "TM2:" + HexUtil.bytesToHex(TM2));
		String TM3 = HexUtil.bytesToHex(HexUtil.copyOfRange(TM2, 0, 16));
		Logger.logInfo(getClass(), "TM3:" + TM3);
		String TM4 = encryptDataByindex(keyCode, TM3);
		Logger.logInfo(getClass(), "TM4--das:" + TM4);
		byte[] xored2 = HexUtil.hexToBytes(TM4);
		Logger.logInfo(getClass(), "TM4:" + HexUtil.bytesToHex(xored2));
		String das = encryptDataByindex(keyCode, HexUtil.bytesToHex(HexUtil.xor(xored2, HexUtil.copyOfRange(TM2, 16, 32))));
		Logger.logInfo(getClass(), "TM5:" + das);
		// Only the first 8 bytes of the second encryption form the MAC.
		return HexUtil.copyOfRange(HexUtils.parseHex(das, das.length()), 0, 8);
	}

	private void sendTlkBroadcast(int index) {
		Logger.logInfo(getClass(), "sTlk");
		Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
		intent.putExtra("i", new StringBuilder(String.valueOf(index)).toString());
		intent.putExtra("s", PosKeyManager.getKeyFileName(index, 1));
		this.context.sendBroadcast(intent);
	}

	private boolean loadTakOfArea(int area, int Index) throws Exception {
		Logger.logInfo(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + Index);
		// Area 0 returns false before any TMK is loaded.
		if (area == 0) {
			return false;
		}
		// The TMK must be in place first. A failed load throws rather than returning false.
		if (!loadTmkOfArea(area, Index)) {
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
		}
		Logger.logInfo(getClass(), "载入TMK成功");
		String tak = PosKeyManager.getKeyString(getKeyId(area, 4, Index), 4);
		byte[] takValue = HexUtils.parseHex(tak, tak.length());
		Logger.logInfo(getClass(), "TAK length = " + tak.length());
		// The result of this first write is ignored; only the second LoadKey decides the return
		// value.
		LoadKey(2, 62, 5, 63, takValue.length, takValue, 0, new byte[5]);
		boolean ret = LoadKey(2, 62, 4, 62, takValue.length, takValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	@JavascriptInterface
	private boolean judgePhysicalKeyBoard() {
		Logger.logInfo(getClass(), "judgePhysicalKeyBoard1");
		PackageManager localPackageManager = this.context.getPackageManager();
		Logger.logInfo(getClass(), "judgePhysicalKeyBoard2");
		// A device counts as having a physical keypad only when it declares this system feature.
		if (localPackageManager.hasSystemFeature("com.pos.service.keypad")) {
			Logger.logInfo(getClass(), "judgePhysicalKeyBoard--physical");
			return true;
		}
		Logger.logInfo(getClass(), "judgePhysicalKeyBoard--virtual");
		return false;
	}

	/**
	 * Unlike loadTakOfArea, there is no area 0 guard here.
	 */
	private boolean loadTakOfAreaSM4(int index1, int index2) throws Exception {
		Logger.logInfo(getClass(), "LoadTakOfArea [area] = " + index1 + " [mkid] = " + index2);
		if (!loadTmkSm4OfArea(index1, index2)) {
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
		}
		Logger.logInfo(getClass(), "载入TMK成功");
		String tak = PosKeyManager.getKeyString(getKeyId(index1, 4, index2), 4);
		byte[] takValue = HexUtils.parseHex(tak, tak.length());
		Logger.logInfo(getClass(), "TAK length = " + tak.length());
		// The result of this first write is ignored; only the second call decides the return
		// value.
		LoadKeySM4(2, 62, 5, 63, takValue.length, takValue, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 4, 62, takValue.length, takValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	private boolean loadTekOfArea(int index1, int index2) throws Exception {
		Logger.logInfo(getClass(), "LoadTekOfArea [area] = " + index1 + " [mkid] = " + index2);
		if (index1 == 0) {
			return false;
		}
		if (!loadTmkOfArea(index1, index2)) {
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
		}
		Logger.logInfo(getClass(), "载入TMK成功");
		String tek = PosKeyManager.getKeyString(getKeyId(index1, 6, index2), 6);
		byte[] tekValue = HexUtils.parseHex(tek, tek.length());
		Logger.logInfo(getClass(), "TEK length = " + tek.length());
		// The result of this first write is ignored; only the second LoadKey decides the return
		// value.
		LoadKey(2, 62, 5, 63, tekValue.length, tekValue, 0, new byte[5]);
		boolean ret = LoadKey(2, 62, 6, 62, tekValue.length, tekValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	@JavascriptInterface
	private boolean loadKey(String encryptedPinKey) throws Exception {
		checkNotW9110();
		// At least one full 54-char record is needed; any string this short is refused before
		// parsing.
		if (encryptedPinKey.length() < 55) {
			return false;
		}
		Logger.logInfo(getClass(), "需要载入的密钥数据长度为 :" + encryptedPinKey.length());
		String writeStrs = encryptedPinKey;

		int i = 0;
		int iRet = 0;
		// each record is 54 chars: 2-char tag, key data at +4 (32 chars), check value at +38 (16 chars)
		while (i < encryptedPinKey.length()) {
			String strData = encryptedPinKey.substring(i + 4, i + 4 + 32);
			String strChk = encryptedPinKey.substring(i + 38, i + 38 + 16);
			byte[] bIn = HexUtils.parseHex(strData, strData.length());

			byte[] bChk = HexUtils.parseHex(strChk, strChk.length());
			Logger.logInfo(getClass(), "strData length :" + strData.length());
			Logger.logInfo(getClass(), "strChk :" + strChk);
			if (writeStrs.startsWith("97")) {
				Logger.logInfo(getClass(), " 准备载入97密钥");

				iRet = this.keyWriter.writePinKey(1, bIn, 16, bChk);

				Logger.logInfo(getClass(), " iRet97>>>>>>>>>" + iRet);
			}
			if (writeStrs.startsWith("98")) {
				Logger.logInfo(getClass(), " 准备载入98密钥");

				iRet = this.keyWriter.writePinKeyTen(1, bIn, 16, bChk);
				Logger.logInfo(getClass(), "iRet98>>>>>>>>>" + iRet);
			}
			if (writeStrs.startsWith("99")) {
				Logger.logInfo(getClass(), " 准备载入99密钥");
				iRet = this.keyWriter.writePinKeyAlt(1, bIn, 16, bChk);
				Logger.logInfo(getClass(), "iRet99>>>>>>>>>" + iRet);
			}
			if (iRet != 0) {
				return false;
			}
			i += 54;
			writeStrs = encryptedPinKey.substring(i, encryptedPinKey.length());
		}
		return true;
	}

	@JavascriptInterface
	private boolean loadProtectKeyNew2(String hex_tmk) throws Exception {
		Logger.logInfo(getClass(), "loadProtectKeyNew");
		// Null input returns false without reporting a write result.
		if (hex_tmk == null) {
			return false;
		}
		byte[] hex_tmk_byte_key = HexUtils.parseHex(hex_tmk, hex_tmk.length());

		int ret = LoadKeyI(0, 0, 2, 64, hex_tmk_byte_key.length, hex_tmk_byte_key, 0, null);
		Logger.logError(getClass(), "loadProtectKeyNewTMK [ret] = " + ret);
		if (ret == 0) {
			try {
				this.securityManager.SysSetWriteKeyResult(0);
			} catch (Exception e) {
			}
			return true;
		}
		try {
			this.securityManager.SysSetWriteKeyResult(2);
		} catch (Exception e2) {
		}
		return false;
	}

	@JavascriptInterface
	private boolean loadWorkKeyBytes(int keyIndex, int purposeId, int algId, byte[] encKeyBytes, byte[] kcvBytes) throws Exception {
		Logger.logInfo(getClass(), "loadWorkKeyBytes tmkid = " + keyIndex + " keytype = " + purposeId + " keyid = " + algId);
		checkNotW9110();
		byte[] bIn = encKeyBytes;
		if (bIn == null) {
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));
		}

		byte[] bChk = new byte[5];
		int iRet;
		byte[] bChk2;
		if (kcvBytes != null) {
			bChk2 = kcvBytes;
			// Same check layout as loadMainKey2: length byte 4, then the first 4 KCV bytes. The
			// KCV must hold at least 4 bytes.
			bChk[0] = 4;
			System.arraycopy(bChk2, 0, bChk, 1, 4);
			Logger.logInfo(getClass(), "loadWorkKeyBytes[bufIn]:" + HexUtils.toHexSpaced(bIn, bIn.length));
			Logger.logInfo(getClass(), "loadWorkKeyBytes[bufchk]:" + HexUtils.toHexSpaced(bChk, 5));
			iRet = this.keyWriter.writeKeyWithIndex(purposeId, algId, keyIndex, bIn, 1, bChk);
		} else {
			Logger.logInfo(getClass(), "loadWorkKeyBytes[bufIn]:" + HexUtils.toHexSpaced(bIn, bIn.length));
			// Without a KCV, mode 0 is passed and the check buffer stays null.
			iRet = this.keyWriter.writeKeyWithIndex(purposeId, algId, keyIndex, bIn, 0, kcvBytes);
		}

		Logger.logInfo(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
		if (iRet == 0) {
			return true;
		}
		return false;
	}

	private boolean loadTekOfAreaSM4(int index1, int index2) throws Exception {
		Logger.logInfo(getClass(), "LoadTekOfArea [area] = " + index1 + " [mkid] = " + index2);
		if (!loadTmkSm4OfArea(index1, index2)) {
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
		}
		Logger.logInfo(getClass(), "载入TMK成功");
		String tek = PosKeyManager.getKeyString(getKeyId(index1, 6, index2), 6);
		byte[] tekValue = HexUtils.parseHex(tek, tek.length());
		Logger.logInfo(getClass(), "TEK length = " + tek.length());
		LoadKeySM4(2, 62, 5, 63, tekValue.length, tekValue, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 6, 62, tekValue.length, tekValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	@JavascriptInterface
	private byte[] mac(String hexdata) throws Exception {
		String writeStr = hexdata;
		// Same padding as computeMacSm4: an odd-length hex string gets a trailing '0' before
		// parsing.
		if (writeStr.length() % 2 != 0) {
			Logger.logInfo(getClass(), "传入计算mac的数据长度为 " + writeStr.length() + "非整数，需要补齐");
			writeStr = new StringBuilder(String.valueOf(writeStr)).append('0').toString();
		}
		Logger.logInfo(getClass(), "传入计算mac的数据为 " + writeStr);
		return mac(HexUtils.parseHex(writeStr, writeStr.length()));
	}

	private boolean loadTlkOfArea(int index) throws Exception {
		Logger.logInfo(getClass(), "LoadTlkOfArea [area] = " + index);
		if (index == 0) {
			return false;
		}
		checkIntNotLess(index, "area", 1);
		checkIntNotGreater(index, "area", 60);
		String tlk = PosKeyManager.getKeyString(index, 1);
		Logger.logInfo(getClass(), index + "区域TLK长度 = " + (tlk != null ? tlk.length() : 0));
		// If no TLK is stored for the area, nothing is written and false is returned.
		if (tlk != null) {
			byte[] tlkValue = HexUtils.parseHex(tlk, tlk.length());
			if (LoadKey(0, 0, 2, 61, tlkValue.length, tlkValue, 0, new byte[5])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Has no area 0 guard, so 0 fails checkIntNotLess and throws instead of returning false.
	 */
	private boolean loadTlkOfAreaSM4(int index) throws Exception {
		Logger.logInfo(getClass(), "LoadTlkOfArea [area] = " + index);
		checkIntNotLess(index, "area", 1);
		checkIntNotGreater(index, "area", 60);
		String tlk = PosKeyManager.getKeyString(index, 1);
		Logger.logInfo(getClass(), index + "区域TLK长度 = " + (tlk != null ? tlk.length() : 0));
		if (tlk != null) {
			byte[] tlkValue = HexUtils.parseHex(tlk, tlk.length());
			if (LoadKeySM4(0, 0, 2, 61, tlkValue.length, tlkValue, 0, new byte[5])) {
				return true;
			}
		}
		return false;
	}

	public class sensorBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(getClass(), "进入sensorBroadcastReceiver");
			// Only state 1 clears keys. If checkSdkVersion or the result report throws, the catch
			// also skips deleteAllPersistFiles.
			if (intent.getIntExtra("state", -1) == 1) {
				try {
					String AesVer = PosKeyManager.getKeyString(1, 16);
					if (AesVer != null) {
						PinpadBinder.this.checkSdkVersion("2.1.26_20170608");
						PinpadBinder.this.securityManager.PedSetWriteKeyResult(1, 0);
					}
					// Runs whether or not an AES key was found.
					PosKeyManager.deleteAllPersistFiles();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
