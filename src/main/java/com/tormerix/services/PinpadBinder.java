/*
 * Exposes PIN pad key loading, encryption, MAC and PIN entry to JavaScript on a POS terminal,
 * driving the secure key store through PedKeyWriter and PosSecurityManager. Keys live in three
 * families: plain fixed indexes, master-key-relative slots computed by getKeyIndex, and area keys
 * whose hex values are persisted through PosKeyManager under ids from getKeyId and reloaded on
 * every use. For an area key, the TLK goes into type-2 slot 61 and the TMK into type-2 slot 62,
 * then the needed work key into slot 62 with a type-5 copy in slot 63, where the MAC, data and PIN
 * calls read them. Owner lists saved beside each area key decide which package may use it, and the
 * area work-key loaders add an owner entry. PIN entry registers the shared PinEventListener, which
 * reports keys, layouts and the PIN block to the DataCallback from setOnPinInputListener, so that
 * callback must be set first; busy, failureCount and cachedKeyBytes carry state from
 * onKeyboardShow to setPinpadLayout.
 */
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
import com.pos.sdk.utils.PosByteArray;
import app.emv2.DesHelper;
import app.emv2.Sm4Helper;
import java.util.ArrayList;
import java.util.List;
import app.emv2.BcdCodec;
import app.emv2.ByteUtils2;
import android.os.RemoteException;
import app.emv.PbocFlow;

public class PinpadBinder extends ParamChecker {

	/**
	 * Receives key presses, keyboard layouts, cancel, error and PIN block results from
	 * PinEventListener, and is handed to PinpadBroadcastReceiver on the system-service path. The
	 * listener calls it without a null check, so setOnPinInputListener has to run before any PIN
	 * entry starts.
	 */
	private DataCallback keyHelper = null;
	/**
	 * Shared engine for key writes, DES/SM4 operations, MAC and random numbers; the constructor
	 * sets its interval time to 10. The track encryption methods create their own local
	 * PedKeyWriter instead of using this field.
	 */
	private PedKeyWriter cryptoEngine = new PedKeyWriter();
	/**
	 * Device security service used for PIN entry, key layout, the Gm* algorithm calls, and for
	 * reporting each key write's outcome through SysSetWriteKeyResult, with 0 after success and 2
	 * after failure.
	 */
	private PosSecurityManager securityManager = PosSecurityManager.getDefault();
	/**
	 * Settings singleton. Its lastError decides the layout buffer size in setPinpadLayout, and
	 * record 52 of its capkRecords receives the online PIN block in onPedPinBlockRet.
	 */
	private PosSettings keyManager = PosSettings.getInstance();
	/**
	 * One listener instance, registered by the PIN input methods before each entry and
	 * unregistered by the listener itself once a PIN block or an error of type 131 arrives.
	 */
	private PinEventListener eventListener = new PinEventListener();
	/**
	 * Pinpad mode, 0 or 1, read from PosSettings at construction and changed by setPinpadMode. In
	 * mode 0 onKeyboardShow gives the callback an ordered keypad and setPinpadLayout maps the
	 * caller's layout back to the device order; in mode 1 both pass their data through unchanged.
	 */
	private int keyAreaCount = 1;
	/**
	 * Copy of the device key order from the last onKeyboardShow in mode 0, used as the index bytes
	 * for switchFixToRandomBytes. It is filled only there, so a mode-0 setPinpadLayout depends on
	 * a keyboard show having happened first in that entry.
	 */
	private byte[] cachedKeyBytes = null;
	/**
	 * Receiver for the system pinpad service's recvpinblock broadcast, created anew on each
	 * inputOnlinePinByArea call that takes the system-service path.
	 */
	private PinpadBroadcastReceiver pinpadReceiver = null;
	/**
	 * Sent as the beep extra on the system-service PIN path; this class assigns it only in this
	 * declaration.
	 */
	private boolean autoLoadEnabled = true;
	/**
	 * Holds the key count from the last onKeyboardShow and is reset to 0 by the two-argument
	 * inputOnlinePin. setPinpadLayout reads it: 12 forces a 96-byte layout, 13 allows a 104-byte
	 * one, and any other value defers to the SP version check.
	 */
	private int failureCount = 0;
	/**
	 * Lets onKeyboardShow act only once per PIN entry; the PIN input methods reset it to false on
	 * their local paths before starting.
	 */
	private boolean busy = false;
	/**
	 * Chooses how onPedPinBlockRet treats the result: when false, the length-prefixed block is
	 * unpacked, stored for the EMV flow and sent as hex text; otherwise the raw data goes to the
	 * callback. The PIN input methods reset it to false.
	 */
	private boolean keyWriteInProgress = false;
	/**
	 * Registered in the constructor for the hardware sensor action; sensorBroadcastReceiver clears
	 * persisted keys when it fires with state 1.
	 */
	private sensorBroadcastReceiver sensorReceiver = null;
	/**
	 * Number of slots reserved for each master key in getKeyIndex; the TAK, TPK and TEK offsets 1,
	 * 3 and 5 all fall inside one block.
	 */
	private int blockcount = 6;
	private int bufferSize = 64;
	/**
	 * Integer division gives 10: the highest master key index accepted by getKeyIndex and the KCV
	 * main key loaders. With 6 slots per master key, index 10 reaches slot 6*9+5 = 59.
	 */
	private int defaultLength = 64 / 6;

	/**
	 * Stores the context first because the receiver registration below goes through it. A failure
	 * to create the enc file is only logged, so construction continues without it. The key sound
	 * is prepared here for PinBeepStart.
	 */
	public PinpadBinder(Context context) {
		this.context = context;
		this.cryptoEngine.setIntervalTime(10);
		Logger.logError(getClass(), "获取PinpadBinder");
		// Mode 0 or 1 as last persisted by setPinpadMode, so the mode survives a new instance.
		this.keyAreaCount = PosSettings.getInstance().getPinpadMode();
		try {
			PosKeyManager.createEncFile();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(getClass(), "创建Enc文件失败 " + e.getMessage());
		}
		this.sensorReceiver = new sensorBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
		this.context.registerReceiver(this.sensorReceiver, intentFilter);
		KeySoundPlayer.getInstance().initSound();
	}

	/**
	 * Maps a work key kind (3, 4 or 6) and a master key index 1..10 to a slot number; any other
	 * kind or index logs and returns -1. Example: kind 3 with index 2 gives 6*1+3 = 9, kind 6 with
	 * index 10 gives 59. Several callers add 1 to the result, so an invalid input reaches the
	 * engine as slot 0 there, while callers without the +1 pass -1.
	 */
	private int getKeyIndex(int keyPurpose, int areaIndex) {
		Logger.logInfo(getClass(), "getKeyIndex");
		int keyId = -1;
		if (keyPurpose != 4 && keyPurpose != 3 && keyPurpose != 6) {
			Logger.logError(getClass(), "工作密钥类型错误!");
			return -1;
		} else if (areaIndex < 1 || areaIndex > defaultLength) {
			Logger.logError(getClass(), "主密钥索引非法!");
			return -1;
		} else {
			// each master key owns a block of slots: TAK at +1, TPK at +3, TEK at +5
			switch (keyPurpose) {
				case 3:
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

	/**
	 * Validates keyType against SUPPORTED_CODES but leaves it out of the result, so the TMK, TPK,
	 * TAK and TEK of one area and mkid share one id and are told apart only by the type argument
	 * given to PosKeyManager. The parameter named keyPurpose carries the area, 1..60, and mkid
	 * runs 1..1000, so ids run from 1 to 60000. The range checks throw, which is why callers that
	 * reach this before their own checks still reject bad input.
	 */
	private int getKeyId(int keyPurpose, int keyType, int keyIndex) throws Exception {
		Logger.logInfo(getClass(), "getKeyIndex");
		checkIntInArray(keyType, "keyType", TableConstants.SUPPORTED_CODES);
		checkIntNotLess(keyPurpose, "area", 1);
		checkIntNotGreater(keyPurpose, "area", 60);
		checkIntNotLess(keyIndex, "mkid", 1);
		checkIntNotGreater(keyIndex, "mkid", 1000);
		// Each area maps to (area-1)*1000+keyIndex, so area 1 with mkid 7 gives 7 and area 3
		// with mkid 7 gives 2007.
		keyPurpose--;
		keyPurpose = (keyPurpose * 1000) + keyIndex;
		Logger.logInfo(getClass(), "keyid:" + keyPurpose);
		return keyPurpose;
	}

	/**
	 * Writes a master key straight into slot slotIndex through writeKeyWithDebug; it serves the
	 * area-0 branch of loadMainKeyWithKcvByArea. The slot bound accepts 0 through 10. A KCV, when
	 * given, must hold at least 4 bytes (8 hex digits) and is sent as a 5-byte buffer whose first
	 * byte is the length 4. Exceptions from SysSetWriteKeyResult are swallowed, so only the write
	 * result decides the return.
	 */
	private boolean loadMainKey2(int slotIndex, String keyDataHex, String expectedCheck32Hex) throws Exception {
		Logger.logInfo(getClass(), "loadMainKeyNew");
		if (keyDataHex == null) {
			throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
		}
		if (slotIndex < 0 || slotIndex > defaultLength) {
			throw new Exception(LanguageHelper.getInstance().chooseText("主密钥索引超限[1-" + defaultLength + "]:" + slotIndex, "Master key index overlimit [1-" + defaultLength + "]:" + slotIndex));
		}
		byte[] keybytes = new byte[((keyDataHex.length() / 2) + (keyDataHex.length() % 2))];
		byte[] chkbyte = null;
		byte[] check;
		if (expectedCheck32Hex != null) {
			chkbyte = HexUtils.parseHex(expectedCheck32Hex, expectedCheck32Hex.length());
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
		// The check buffer is null when no KCV was given; the engine receives key bytes, target
		// slot, byte length and that buffer.
		int writeResult = this.cryptoEngine.writeKeyWithDebug(srctmkbyte, slotIndex, srctmkbyte.length, check);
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

	/**
	 * Stores an area TLK: writes it to slot 61 with writeKeyTypeTwo, saves the hex under index
	 * tkIndex and type 1 so loadTlkOfArea can reload it, and broadcasts a backup notice. A null
	 * key returns false before checkNotNull is reached. Nothing is persisted or broadcast when the
	 * write fails, and the failure is reported with SysSetWriteKeyResult(2).
	 */
	private boolean loadTlk(int tkIndex, String tkHex) throws Exception {
		Logger.logInfo(getClass(), "loadTlk");
		if (tkHex == null) {
			return false;
		} else {
			checkNotNull(tkHex, "key");
			byte[] keybytes = HexUtils.parseHex(tkHex, tkHex.length());
			Logger.logInfo(getClass(), "AIDLtlk索引为:" + tkIndex);
			Logger.logInfo(getClass(), "AIDLtlk长度为:" + tkHex.length());
			Logger.logInfo(getClass(), "AIDLtlkbyte长度为:" + keybytes.length);
			// Slot 61 is fixed for every area, so this overwrites whatever TLK slot 61 held;
			// loadTlkOfArea puts the right area's TLK back before each use.
			int writeResult = this.cryptoEngine.writeKeyTypeTwo(keybytes, 61, keybytes.length);
			if (writeResult != 0) {
				Logger.logInfo(getClass(), "载入主密钥失败 " + writeResult);
				try {
					this.securityManager.SysSetWriteKeyResult(2);
				} catch (Exception e) {
				}
				return false;
			} else {
				// Persisted only after the write succeeds; loadTlkOfArea reads this entry back by
				// area with type 1, and sendTlkBroadcast names the same file.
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

	/**
	 * SM4 twin of loadTlk: the same slot 61, persistence under type 1 and backup broadcast, but
	 * the write goes through writeKeyNoTag.
	 */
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
			int writeResult = this.cryptoEngine.writeKeyNoTag(keybytes, 61, keybytes.length);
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

	/**
	 * Pads odd-length hex with a trailing 0 nibble so every digit pairs into a byte, for example
	 * ABC becomes ABC0, then hands the bytes to computeMacSm4Bytes.
	 */
	private byte[] computeMacSm4(String hexez, int keyCode) throws Exception {
		String data = hexez;
		if (data.length() % 2 != 0) {
			Logger.logInfo(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
			data = new StringBuilder(String.valueOf(data)).append('0').toString();
		}
		return computeMacSm4Bytes(HexUtils.parseHex(data, data.length()), keyCode);
	}

	/**
	 * Software MAC over 16-byte blocks with the engine key at keyCode, reached from
	 * calcMACSM4ByArea with slot 63. The XOR of all blocks is turned into 32 ASCII hex characters;
	 * the first 16 characters are encrypted (passed on as hex), that result is XORed with the last
	 * 16 characters and encrypted again, and the first 8 bytes of the parsed result are returned.
	 * Example: 20 data bytes give two blocks, bytes 0..15, and bytes 16..19 followed by 12 zero
	 * bytes.
	 */
	private byte[] computeMacSm4Bytes(byte[] writeStrs, int keyCode) throws Exception {
		int nextOffset;
		Logger.logInfo(getClass(), "唯一标识计算数据bytes  " + HexUtils.toHexString(writeStrs, 0, writeStrs.length));
		int blkCount = (writeStrs.length + 15) / 16;
		int offset = 0;
		byte[] actuallyntak = null;
		// XOR all 16-byte blocks together, the last one zero-padded
		for (int j = 0; j < blkCount; j++) {
			byte[] inblk = new byte[16];
			if (j != blkCount - 1) {
				System.arraycopy(writeStrs, offset, inblk, 0, 16);
				nextOffset = offset + 16;
			} else {
				System.arraycopy(writeStrs, offset, inblk, 0, writeStrs.length - offset);
				// The last block is copied into the fresh zero-filled array, which pads it; its
				// offset is not advanced because no block follows.
				nextOffset = offset;
			}
			if (j != 0) {
				actuallyntak = HexUtil.xor(actuallyntak, inblk);
				offset = nextOffset;
			} else {
				actuallyntak = inblk;
				offset = nextOffset;
			}
		}
		Logger.logInfo(getClass(), "TM2--edate:" + HexUtil.bytesToHex(actuallyntak));
		// The 16-byte XOR becomes its hex text as ASCII bytes, 32 bytes in all; the first half
		// feeds the first round and the second half the second.
		byte[] TM2 = HexUtil.bytesToHex(HexUtil.copyOfRange(actuallyntak, 0, 16)).getBytes();
		Logger.logInfo(getClass(), "TM2:" + HexUtil.bytesToHex(TM2));
		String TM3 = HexUtil.bytesToHex(HexUtil.copyOfRange(TM2, 0, 16));
		Logger.logInfo(getClass(), "TM3:" + TM3);
		String TM4 = encryptDataByindex(keyCode, TM3);
		Logger.logInfo(getClass(), "TM4--das:" + TM4);
		byte[] xored2 = HexUtil.hexToBytes(TM4);
		Logger.logInfo(getClass(), "TM4:" + HexUtil.bytesToHex(xored2));
		// Second round: first-round output XOR the ASCII bytes 16..31, encrypted with the same key
		// index.
		String das = encryptDataByindex(keyCode, HexUtil.bytesToHex(HexUtil.xor(xored2, HexUtil.copyOfRange(TM2, 16, 32))));
		Logger.logInfo(getClass(), "TM5:" + das);
		// Unlike mac(byte[]), the final hex is parsed before cutting, so the 8 bytes returned are
		// binary and calcMACSM4ByArea prints them as 16 hex digits.
		return HexUtil.copyOfRange(HexUtils.parseHex(das, das.length()), 0, 8);
	}

	/**
	 * Announces a newly stored TLK so its backup can be uploaded; the extras carry the index as
	 * decimal text and the file name PosKeyManager uses for that index and type 1.
	 */
	private void sendTlkBroadcast(int index) {
		Logger.logInfo(getClass(), "sTlk");
		Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
		intent.putExtra("i", new StringBuilder(String.valueOf(index)).toString());
		intent.putExtra("s", PosKeyManager.getKeyFileName(index, 1));
		this.context.sendBroadcast(intent);
	}

	/**
	 * Prepares the area TAK for use: returns false for area 0, reloads the area TMK into slot 62
	 * (throwing if that fails), reads the saved TAK hex and loads it under type-2 slot 62 twice.
	 * Only the second write decides the return. A TAK that was never saved yields a null string,
	 * and its length call throws before any write.
	 */
	private boolean loadTakOfArea(int area, int Index) throws Exception {
		Logger.logInfo(getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + Index);
		if (area == 0) {
			return false;
		}
		if (!loadTmkOfArea(area, Index)) {
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
		}
		Logger.logInfo(getClass(), "载入TMK成功");
		String tak = PosKeyManager.getKeyString(getKeyId(area, 4, Index), 4);
		byte[] takValue = HexUtils.parseHex(tak, tak.length());
		Logger.logInfo(getClass(), "TAK length = " + tak.length());
		// The first write places a type-5 copy in slot 63, which mac(data, 63) and the
		// calculateDes(63, ...) calls use; its result is ignored. The second writes the TAK as
		// type 4 into slot 62 for calculateMac(62, ...).
		LoadKey(2, 62, 5, 63, takValue.length, takValue, 0, new byte[5]);
		boolean ret = LoadKey(2, 62, 4, 62, takValue.length, takValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the package manager reports the keypad system feature; the logs label
	 * that case physical and the other virtual.
	 */
	@JavascriptInterface
	private boolean judgePhysicalKeyBoard() {
		Logger.logInfo(getClass(), "judgePhysicalKeyBoard1");
		PackageManager packageManager = this.context.getPackageManager();
		Logger.logInfo(getClass(), "judgePhysicalKeyBoard2");
		if (packageManager.hasSystemFeature("com.pos.service.keypad")) {
			Logger.logInfo(getClass(), "judgePhysicalKeyBoard--physical");
			return true;
		}
		Logger.logInfo(getClass(), "judgePhysicalKeyBoard--virtual");
		return false;
	}

	/**
	 * SM4 twin of loadTakOfArea with no area-0 shortcut; area 0 is rejected by the range checks in
	 * loadTmkSM4OfArea, which throw.
	 */
	private boolean loadTakOfAreaSM4(int index1, int index2) throws Exception {
		Logger.logInfo(getClass(), "LoadTakOfArea [area] = " + index1 + " [mkid] = " + index2);
		if (!loadTmkSM4OfArea(index1, index2)) {
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
		}
		Logger.logInfo(getClass(), "载入TMK成功");
		String tak = PosKeyManager.getKeyString(getKeyId(index1, 4, index2), 4);
		byte[] takValue = HexUtils.parseHex(tak, tak.length());
		Logger.logInfo(getClass(), "TAK length = " + tak.length());
		// Same two-step load as the DES path: the type-5 copy in slot 63 first with its result
		// ignored, then type 4 in slot 62, whose result is returned.
		LoadKeySM4(2, 62, 5, 63, takValue.length, takValue, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 4, 62, takValue.length, takValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	/**
	 * Same flow as loadTakOfArea for the area TEK saved under type 6: TMK into slot 62, then the
	 * TEK as type 5 into slot 63 and as type 6 into slot 62. The data encryption, decryption and
	 * track methods read slot 63 afterwards.
	 */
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
		LoadKey(2, 62, 5, 63, tekValue.length, tekValue, 0, new byte[5]);
		boolean ret = LoadKey(2, 62, 6, 62, tekValue.length, tekValue, 0, new byte[5]);
		Logger.logInfo(getClass(), "ret = " + ret);
		if (ret) {
			return true;
		}
		return false;
	}

	/**
	 * Parses a run of fixed-size key records and writes each with the writer its tag selects,
	 * stopping with false at the first failing write; records already written stay in the engine.
	 * Input shorter than one record returns false, and a trailing fragment shorter than 54
	 * characters is ignored. A tag other than 97, 98 or 99 writes nothing and keeps the previous
	 * result, which is 0 at that point, so such a record passes silently. Reached through
	 * loadWorkKey(String).
	 */
	@JavascriptInterface
	private boolean loadKey(String encryptedPinKey) throws Exception {
		checkNotW9110();
		if (encryptedPinKey.length() < 54) {
			return false;
		}
		Logger.logInfo(getClass(), "需要载入的密钥数据长度为 :" + encryptedPinKey.length());
		String writeStrs = encryptedPinKey;

		int i = 0;
		int iRet = 0;
		// each record is 54 chars: 2-char tag, key data at +4 (32 chars), check value at +38 (16 chars)
		while (i + 54 <= encryptedPinKey.length()) {
			// Example: a 108-character string runs the loop at i = 0 and i = 54, taking key data
			// from characters 4..35 and 58..89 and check values from 38..53 and 92..107.
			String strData = encryptedPinKey.substring(i + 4, i + 4 + 32);
			String strChk = encryptedPinKey.substring(i + 38, i + 38 + 16);
			byte[] bIn = HexUtils.parseHex(strData, strData.length());

			byte[] bChk = HexUtils.parseHex(strChk, strChk.length());
			Logger.logInfo(getClass(), "strData length :" + strData.length());
			Logger.logInfo(getClass(), "strChk :" + strChk);
			// writeStrs always begins at the current record, so its first two characters are this
			// record's tag.
			if (writeStrs.startsWith("97")) {
				Logger.logInfo(getClass(), " 准备载入97密钥");

				// Tag 97 uses writePinKey, the writer loadTDKeyBytes also uses; tag 98 below uses
				// writePinKeyTen like loadPinKeyBytes, and tag 99 writePinKeyAlt like
				// loadMacKeyBytes. Each passes index 1 and a 16-byte key.
				iRet = this.cryptoEngine.writePinKey(1, bIn, 16, bChk);

				Logger.logInfo(getClass(), " iRet97>>>>>>>>>" + iRet);
			}
			if (writeStrs.startsWith("98")) {
				Logger.logInfo(getClass(), " 准备载入98密钥");

				iRet = this.cryptoEngine.writePinKeyTen(1, bIn, 16, bChk);
				Logger.logInfo(getClass(), "iRet98>>>>>>>>>" + iRet);
			}
			if (writeStrs.startsWith("99")) {
				Logger.logInfo(getClass(), " 准备载入99密钥");
				iRet = this.cryptoEngine.writePinKeyAlt(1, bIn, 16, bChk);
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

	/**
	 * Area-0 branch of loadProtectKeyByArea: loads the key from source type 0, index 0 into type
	 * 2, index 64 through LoadKeyI, which sends an all-zero check buffer for the null argument,
	 * and reports the result with SysSetWriteKeyResult. A null key returns false without reporting
	 * anything.
	 */
	@JavascriptInterface
	private boolean loadProtectKeyNew2(String hex_tmk) throws Exception {
		Logger.logInfo(getClass(), "loadProtectKeyNew");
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

	/**
	 * Writes a work key under a master key through writeKeyWithIndex, serving loadWorkKey(int,
	 * int, int, String, String). With a KCV the call uses mode 1 and a 5-byte buffer holding the
	 * length 4 and then the first 4 KCV bytes, so at least 4 are required; without one it uses
	 * mode 0 and passes null.
	 */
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
			bChk[0] = 4;
			System.arraycopy(bChk2, 0, bChk, 1, 4);
			Logger.logInfo(getClass(), "loadWorkKeyBytes[bufIn]:" + HexUtils.toHexSpaced(bIn, bIn.length));
			Logger.logInfo(getClass(), "loadWorkKeyBytes[bufchk]:" + HexUtils.toHexSpaced(bChk, 5));
			iRet = this.cryptoEngine.writeKeyWithIndex(purposeId, algId, keyIndex, bIn, 1, bChk);
		} else {
			Logger.logInfo(getClass(), "loadWorkKeyBytes[bufIn]:" + HexUtils.toHexSpaced(bIn, bIn.length));
			iRet = this.cryptoEngine.writeKeyWithIndex(purposeId, algId, keyIndex, bIn, 0, kcvBytes);
		}

		Logger.logInfo(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
		if (iRet == 0) {
			return true;
		}
		return false;
	}

	/**
	 * SM4 twin of loadTekOfArea; area 0 fails the range checks in loadTmkSM4OfArea and throws
	 * instead of returning false.
	 */
	private boolean loadTekOfAreaSM4(int index1, int index2) throws Exception {
		Logger.logInfo(getClass(), "LoadTekOfArea [area] = " + index1 + " [mkid] = " + index2);
		if (!loadTmkSM4OfArea(index1, index2)) {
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

	/**
	 * Pads odd-length hex with a trailing 0 nibble and runs the software MAC of mac(byte[]), which
	 * encrypts with encryptData type 3 (engine index 11). Used by calcMAC(String, int) in mode 3.
	 */
	@JavascriptInterface
	private byte[] mac(String hexdata) throws Exception {
		String writeStr = hexdata;
		if (writeStr.length() % 2 != 0) {
			Logger.logInfo(getClass(), "传入计算mac的数据长度为 " + writeStr.length() + "非整数，需要补齐");
			writeStr = new StringBuilder(String.valueOf(writeStr)).append('0').toString();
		}
		Logger.logInfo(getClass(), "传入计算mac的数据为 " + writeStr);
		return mac(HexUtils.parseHex(writeStr, writeStr.length()));
	}

	/**
	 * Reloads the TLK saved by loadTlk for this area into type-2 slot 61, loading from source type
	 * 0, index 0. Area 0 and an area with no saved TLK both return false; loadTmkOfArea and
	 * loadMainKeyWithKcvByArea call it but do not check the result.
	 */
	private boolean loadTlkOfArea(int index) throws Exception {
		Logger.logInfo(getClass(), "LoadTlkOfArea [area] = " + index);
		if (index == 0) {
			return false;
		}
		checkIntNotLess(index, "area", 1);
		checkIntNotGreater(index, "area", 60);
		String tlk = PosKeyManager.getKeyString(index, 1);
		Logger.logInfo(getClass(), index + "区域TLK长度 = " + (tlk != null ? tlk.length() : 0));
		if (tlk != null) {
			byte[] tlkValue = HexUtils.parseHex(tlk, tlk.length());
			if (LoadKey(0, 0, 2, 61, tlkValue.length, tlkValue, 0, new byte[5])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * SM4 twin of loadTlkOfArea without the area-0 shortcut; area 0 throws in the range check.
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

	/**
	 * Handles the hardware sensor broadcast registered in the constructor. Only a state extra of 1
	 * acts; a missing extra reads as -1 and does nothing. When the persisted key at index 1, type
	 * 16 exists, the SDK version is checked and PedSetWriteKeyResult(1, 0) is sent; then all
	 * persisted key files are deleted. Exceptions are only printed, so a failed version check also
	 * skips the deletion. Unlike format(), the engine keys are not erased here.
	 */
	public class sensorBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logInfo(getClass(), "进入sensorBroadcastReceiver");
			if (intent.getIntExtra("state", -1) == 1) {
				try {
					String AesVer = PosKeyManager.getKeyString(1, 16);
					if (AesVer != null) {
						PinpadBinder.this.checkSdkVersion("2.1.26_20170608");
						PinpadBinder.this.securityManager.PedSetWriteKeyResult(1, 0);
					}
					PosKeyManager.deleteAllPersistFiles();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Reloads an area TMK into type-2 slot 62 from the string saved by loadMainKeyByArea (plain
     * hex) or loadMainKeyWithKcvByArea (havetlk&key or havetlk&key&kcv). A plain key is loaded
     * from source 0, 0; a havetlk key is loaded under the TLK, which is put back into slot 61
     * first. Area 0 returns false before validation, and an area with no saved TMK returns false.
     */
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
            // The TLK reload result is not checked; the TMK write below runs under whatever slot
            // 61 holds after it.
            if (tmk.startsWith("havetlk")) {
                loadTlkOfArea(area);
                String[] tmkList = tmk.split("&");
                Logger.logInfo(getClass(), "tmklist.length = " + tmkList.length);
                Logger.logInfo(getClass(), "tmklist.toString = " + tmkList.toString());
                // Three parts means a saved KCV: the load runs with KCV mode 1 and those check
                // bytes. Two parts means no KCV and mode 0; any other count returns false.
                if (tmkList.length == 3) {
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    Logger.logInfo(getClass(), "tmklist[2] = " + tmkList[2]);
                    byte[] keyBytes = HexUtils.parseHex(tmkList[1], tmkList[1].length());
                    byte[] checkBytes = HexUtils.parseHex(tmkList[2], tmkList[2].length());
                    if (LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 1, checkBytes)) {
                        return true;
                    }
                } else {
                    if (tmkList.length != 2) {
                        return false;
                    }
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    byte[] keyBytes = HexUtils.parseHex(tmkList[1], tmkList[1].length());
                    if (LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                        return true;
                    }
                }
            } else {
                // No prefix: the whole string is the TMK hex saved by loadMainKeyByArea, loaded
                // from source 0, 0.
                byte[] keyBytes = HexUtils.parseHex(tmk, tmk.length());
                if (LoadKey(0, 0, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * SM4 twin of loadTmkOfArea with the same three saved formats, loading through LoadKeySM4 and
     * loadTlkOfAreaSM4; it has no area-0 shortcut, so area 0 throws in the range check.
     */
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
                loadTlkOfAreaSM4(area);
                String[] tmkList = tmk.split("&");
                Logger.logInfo(getClass(), "tmklist.length = " + tmkList.length);
                Logger.logInfo(getClass(), "tmklist.toString = " + tmkList.toString());
                if (tmkList.length == 3) {
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    Logger.logInfo(getClass(), "tmklist[2] = " + tmkList[2]);
                    byte[] keyBytes = HexUtils.parseHex(tmkList[1], tmkList[1].length());
                    byte[] checkBytes = HexUtils.parseHex(tmkList[2], tmkList[2].length());
                    if (LoadKeySM4(2, 61, 2, 62, keyBytes.length, keyBytes, 1, checkBytes)) {
                        return true;
                    }
                } else {
                    if (tmkList.length != 2) {
                        return false;
                    }
                    Logger.logInfo(getClass(), "tmklist[0] = " + tmkList[0]);
                    Logger.logInfo(getClass(), "tmklist[1] = ***");
                    byte[] keyBytes = HexUtils.parseHex(tmkList[1], tmkList[1].length());
                    if (LoadKeySM4(2, 61, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                        return true;
                    }
                }
            } else {
                byte[] keyBytes = HexUtils.parseHex(tmk, tmk.length());
                if (LoadKeySM4(0, 0, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same flow as loadTakOfArea for the TPK saved under type 3: TMK into slot 62, a type-5 copy
     * into slot 63 and type 3 into slot 62. inputOnlinePinByArea takes the PIN block with slot 62,
     * and encryptDataByArea key type 1 encrypts with slot 63.
     */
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
        byte[] keyBytes = HexUtils.parseHex(tpk, tpk.length());
        Logger.logInfo(getClass(), "TPK = ***");
        LoadKey(2, 62, 5, 63, keyBytes.length, keyBytes, 0, new byte[5]);
        boolean ret = LoadKey(2, 62, 3, 62, keyBytes.length, keyBytes, 0, new byte[5]);
        Logger.logInfo(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    /**
     * SM4 twin of loadTpkOfArea, feeding inputOnlinePinSM4ByArea and encryptDataSM4ByArea key type
     * 1; area 0 throws in loadTmkSM4OfArea.
     */
    private boolean loadTpkSM4OfArea(int area, int mkid) throws Exception {
        Logger.logInfo(getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
        if (!loadTmkSM4OfArea(area, mkid)) {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TMK失败", "Failed to load TMK"));
        }
        Logger.logInfo(getClass(), "载入TMK成功");
        String tpk = PosKeyManager.getKeyString(getKeyId(area, 3, mkid), 3);
        byte[] keyBytes = HexUtils.parseHex(tpk, tpk.length());
        Logger.logInfo(getClass(), "TPK = ***");
        LoadKeySM4(2, 62, 5, 63, keyBytes.length, keyBytes, 0, new byte[5]);
        boolean ret = LoadKeySM4(2, 62, 3, 62, keyBytes.length, keyBytes, 0, new byte[5]);
        Logger.logInfo(getClass(), "ret = " + ret);
        if (ret) {
            return true;
        }
        return false;
    }

    /**
     * Rearranges 8-byte key blocks from the ordered keypad shown to the caller into the device's
     * own key order. outBytes starts as a copy of inBytes, so position 9 and positions past 10
     * keep their input blocks; for positions 0..8 and 10 the digit the device placed there picks
     * the source block, matching the order onKeyboardShow sends (1..9 at 0..8, 0 at 10). Example:
     * indexBytes[0] = '5' copies input bytes 32..39 to output bytes 0..7. Both arrays need at
     * least 88 bytes.
     */
    @JavascriptInterface
    private  void switchFixToRandomBytes(byte[] outBytes, byte[] inBytes,byte[] indexBytes) {
        Logger.logInfo(getClass(),"switchFixToRandomBytes");
        Logger.logInfo(getClass(),"random>>>" + HexUtils.toHexSpaced(indexBytes,indexBytes.length));
        System.arraycopy(inBytes, 0, outBytes, 0, inBytes.length);
        Logger.logInfo(getClass(),"step1>>>" + HexUtils.toHexSpaced(outBytes,outBytes.length));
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

    /**
     * Cancels the PIN block request started by the online PIN methods through the security
     * manager.
     */
    @JavascriptInterface
    public void ClosePinpad(){
        securityManager.PedCancelPinBlock();
    }

    /**
     * Passes raw data to GmTransmitData. Any exception is logged and leaves ret at -1, so an
     * unsupported interface and a failing call both come back as null; the output array is
     * returned only for result 0.
     */
    @JavascriptInterface
    public PosByteArray GM_RAW(byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = securityManager.GmTransmitData(aucDataIn,aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    /**
     * Same handling as GM_RAW: null unless GmSM2Decrypt returns 0, including when it throws.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(byte[] aucKeyIn, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = securityManager.GmSM2Decrypt(aucKeyIn, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    /**
     * Same handling as GM_RAW: the digest is returned only when GmSM2Digest returns 0.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(byte[] aucKeyIn, byte[] aucPublicKey, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = securityManager.GmSM2Digest(aucKeyIn, aucPublicKey, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    /**
     * Same handling as GM_RAW: null unless GmSM2Encrypt returns 0.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(byte[] aucKeyIn, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = securityManager.GmSM2Encrypt(aucKeyIn, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    /**
     * Same handling as GM_RAW: the signature is returned only when GmSM2Sign returns 0.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(byte[] aucKeyIn, byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = securityManager.GmSM2Sign(aucKeyIn, aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    /**
     * True only when GmSM2Verify returns 0; an exception and any nonzero code both give false.
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(byte[] aucPublicKey, byte[] aucDataIn, byte[] aucSignatureIn){
        int ret =-1;
        try {
            ret = securityManager.GmSM2Verify(aucPublicKey, aucDataIn, aucSignatureIn);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Same handling as GM_RAW: the SM3 output is returned only for result 0.
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(byte[] aucDataIn){
        PosByteArray aucDataOut = new PosByteArray();
        int ret =-1;
        try {
            ret = securityManager.GmSM3Digest(aucDataIn, aucDataOut);
        }catch (Exception e){
            Logger.logError(getClass(),"GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
        }
        if(ret!=0){
            return null;
        }else{
            return aucDataOut;
        }
    }

    /**
     * Core key write used by every area loader: writes bufIn into the destination (type, index)
     * through writeKeyFull, loaded under the source (type, index); callers use 0, 0 where no
     * parent key applies. Both types must be in SUPPORTED_CODES or checkIntInArray throws. Returns
     * true only for result 0, logging the code otherwise.
     */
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
            Logger.logInfo(getClass(),"aucCheckBufIn:" + HexUtils.toHexSpaced(aucCheckBufIn,aucCheckBufIn.length));
            // Byte 0 is the KCV length 4 and only the first 4 KCV bytes are copied, so a shorter
            // KCV throws. Callers passing new byte[5] therefore send 4,0,0,0,0, while null leaves
            // all five bytes zero.
            aucCheckBufOut[0] = 0x04 ;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBufOut, 1, 4);

        }


        // The 0 in this position is the only difference from LoadKeySM4, which passes 32 here.
        int ret = cryptoEngine.writeKeyFull(keyidFrom, fromIndex, keyidTo, toIndex,0, keyLen, bufIn,
                kcv_off, aucCheckBufOut);

        if (ret == 0) {
            Logger.logInfo(getClass(), "LoadKey:true");
            return true;
        }
        Logger.logInfo(getClass(), "LoadKey:false " + ret);

        return false;
    }

    /**
     * Same checks and check buffer as LoadKey, but returns writeKeyFull's raw code instead of a
     * boolean, so loadProtectKeyNew can react to one specific value. A null aucCheckBufIn leaves
     * the check buffer zero-filled.
     */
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
            Logger.logInfo(getClass(),"aucCheckBufIn:" + HexUtils.toHexSpaced(aucCheckBufIn,aucCheckBufIn.length));
            aucCheckBufOut[0] = 0x04 ;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBufOut, 1, 4);

        }

        return cryptoEngine.writeKeyFull(keyidFrom, fromIndex, keyidTo, toIndex,0, keyLen, bufIn,
                kcv_off, aucCheckBufOut);
    }

    /**
     * SM4 form of LoadKey: identical type checks and check buffer, with 32 instead of 0 in the
     * writeKeyFull call; the area SM4 loaders all write through it.
     */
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
            Logger.logInfo(getClass(),"aucCheckBufIn:" + HexUtils.toHexSpaced(aucCheckBufIn,aucCheckBufIn.length));
            aucCheckBufOut[0] = 0x04 ;
            System.arraycopy(aucCheckBufIn, 0, aucCheckBufOut, 1, 4);

        }


        int ret = cryptoEngine.writeKeyFull(keyidFrom, fromIndex, keyidTo, toIndex,32, keyLen, bufIn,
                kcv_off, aucCheckBufOut);

        if (ret == 0) {
            Logger.logInfo(getClass(), "LoadKey:true");
            return true;
        }
        Logger.logInfo(getClass(), "LoadKey:false " + ret);

        return false;
    }

    /**
     * Checks whether this app's package may use an area key. The owner list saved for (area, mkid,
     * key type keyid) allows everyone when missing or empty; otherwise it must contain
     * PosSettings' verifier.appPackageName. The third argument is a key type, for example 4 for
     * the TAK checked by calcMACByArea and 3 for the TPK checked before PIN entry.
     */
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
        if(list!=null&&list.size()>0&&!list.contains(PosSettings.getInstance().verifier.appPackageName)){
            Logger.logError(getClass(), "[area] " + area + " [mkid] " + mkid +" [keyType] "+keyid+ "密钥owner设置，不包含"+PosSettings.getInstance().verifier.appPackageName);
            return false;
        }
        return true;
    }

    // The owner list of a key is kept under its key kind: a PIN key (1) under 3, a data key (2) under
    // 6 and a MAC key (3) under 4, the kinds that the online PIN, track and MAC methods pass.
    private static int ownerKeyType(int keyType) {
        return keyType == 1 ? 3 : (keyType == 2 ? 6 : 4);
    }

    /**
     * Plays the key sound prepared in the constructor; the listener calls it on each accepted key
     * press, on PIN completion and on cancel.
     */
    @JavascriptInterface
    public void PinBeepStart(){
        KeySoundPlayer.getInstance().playSound();
    }

    /**
     * Replaces an area TMK that was saved as plain hex: the new value and the old TMK hex go
     * through DesHelper.crypt in mode 1, and the result is loaded and saved by loadMainKeyByArea.
     * It throws when no TMK is saved or the saved one sits under a TLK. Area and mkid are
     * validated inside getKeyId, which throws, so area 0 fails here as well.
     */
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

    /**
     * SM4 form of UpdateMainKeyByArea: the new value must be 32 hex characters; it and the old TMK
     * bytes go to Sm4Helper.decrypt, and the result, hex-encoded, is loaded and saved by
     * loadMainKeySM4ByArea. The same missing-key and TLK rules throw.
     */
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
        byte[] decryptKey = Sm4Helper.decrypt(HexUtils.parseHex(key, key.length()), HexUtils.parseHex(oldKey, oldKey.length()));
        Logger.logInfo(getClass(), "解密完密钥为  ***");
        return this.loadMainKeySM4ByArea(area, mkid, HexUtils.toHexString(decryptKey, 0,decryptKey.length));
    }

    /**
     * Adds a package to the owner list of an area key and saves the list; a name already present
     * is not added twice, and a missing list is started with this single name. Returns whatever
     * saveOwnerKeyList reports.
     */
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

    /**
     * MAC over hex data with the fixed engine keys. Mode 3 runs the software XOR MAC of
     * mac(String), whose result is 8 ASCII hex digits; modes 0..2 send the bytes to calculateMac
     * with key 2 and the mode, and the first 8 of its 16 output bytes are returned as hex. Any
     * other mode throws.
     */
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
                this.cryptoEngine.calculateMac(2, bcdData.length, bcdData, Mac, keyType);
                System.arraycopy(Mac, 0, mac, 0, 8);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                return HexUtils.toHexString(mac, 0, 8);
            }
        }
    }

    /**
     * Area 0 goes to calcMACNew. Otherwise, after range checks and the TAK owner check (type 4),
     * the TMK and TAK are reloaded: mode 3 runs the software MAC with slot 63 and returns null if
     * that throws, while modes 0..2 use calculateMac on slot 62. A failed TAK write throws here; a
     * failed TMK reload throws inside loadTakOfArea.
     */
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
                    this.cryptoEngine.calculateMac(62, bcdData.length, bcdData, Mac, keyType);
                    System.arraycopy(Mac, 0, mac, 0, 8);
                    Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                    return HexUtils.toHexString(mac, 0, 8);
                }
            } else {
                throw new Exception(LanguageHelper.getInstance().chooseText("载入TAK失败", "Failed to load TAK"));
            }
        }
    }

    /**
     * Master-key form: slots come from getKeyIndex(4, mkId). Mode 3 uses that slot plus 1 for the
     * software MAC, while modes 0..2 pass the slot itself to calculateMac; for mkId 1 that is slot
     * 2 and slot 1. Errors in mode 3 are printed and give null.
     */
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
                this.cryptoEngine.calculateMac(this.getKeyIndex(4, mkId), bcdData.length, bcdData, Mac, keyType);
                System.arraycopy(Mac, 0, mac, 0, 8);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                return HexUtils.toHexString(mac, 0, 8);
            }
        }
    }

    /**
     * SM4 form of calcMACByArea without the area-0 branch: mode 3 uses computeMacSm4 with slot 63
     * and returns 8 binary bytes as hex, other modes use calculateMac on slot 62. Null comes back
     * only when mode 3 throws.
     */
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
                this.cryptoEngine.calculateMac(62, bcdData.length, bcdData, Mac, keyType);
                System.arraycopy(Mac, 0, mac, 0, 8);
                Logger.logInfo(this.getClass(), "计算MAC后的数据：" + HexUtils.toHexSpaced(mac, 8));
                return HexUtils.toHexString(mac, 0, 8);
            }
        } else {
            throw new Exception(LanguageHelper.getInstance().chooseText("载入TAK失败", "Failed to load TAK"));
        }
    }

    /**
     * Decrypts hex with a fixed engine index per key type: 2 uses 6, 3 uses 11, 4 uses 9 and 5
     * uses 12, passing 0 as the last calculateDes argument where encryptData passes 1. Type 1 is
     * refused and any other type throws. The output has the input's byte length.
     * loadMainKeyWithKcv relies on type 4.
     */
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
                this.cryptoEngine.calculateDes(6, bcdData.length, bcdData, output, 0);
            } else if (keyType == 3) {
                this.cryptoEngine.calculateDes(11, bcdData.length, bcdData, output, 0);
            } else if (keyType == 4) {
                this.cryptoEngine.calculateDes(9, bcdData.length, bcdData, output, 0);
            } else {
                if (keyType != 5) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                }

                this.cryptoEngine.calculateDes(12, bcdData.length, bcdData, output, 0);
            }

            Logger.logInfo(this.getClass(), "解密后的数据长度:" + outputLen);
            Logger.logInfo(this.getClass(), "解密后的数据: ***");
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }

    /**
     * Area 0 goes to decryptDataNew. Otherwise the owner list for the matching key kind is
     * checked, the TEK (type 2) or TAK (type 3) is reloaded, and the data is processed with slot
     * 63, where those loaders put the type-5 copy. A failed work-key write returns null; a failed
     * TMK reload throws inside the loader. Type 1 is refused only after its owner check.
     */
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
            if (!this.OwnerPermission(area, mkId, ownerKeyType(keyType))) {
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

                    this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 0);
                } else {
                    if (keyType != 3) {
                        throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                    }

                    if (!this.loadTakOfArea(area, mkId)) {
                        return null;
                    }

                    this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 0);
                }

                Logger.logInfo(this.getClass(), "解密后的数据长度:" + outputLen);
                Logger.logInfo(this.getClass(), "解密后的数据: ***");
                return HexUtils.toHexString(output, 0, outputLen);
            }
        }
    }

    /**
     * Uses a caller-given engine index directly, with no range, owner or key-type check.
     */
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
            this.cryptoEngine.calculateDes(index, plainText.length, plainText, output, 0);
            Logger.logInfo(this.getClass(), "解密后的数据长度:" + outputLen);
            Logger.logInfo(this.getClass(), "解密后的数据: ***");
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }


    /**
     * Master-key form: type 2 uses the TEK at getKeyIndex(6, mkId) + 1 and type 3 the TAK at
     * getKeyIndex(4, mkId) + 1. Example: mkId 2 gives slot 6+5+1 = 12 for the TEK and 6+1+1 = 8
     * for the TAK. Type 1 is refused and other types throw.
     */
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
            this.cryptoEngine.calculateDes(getKeyIndex(6, mkId) + 1, plainText.length, plainText, output, 0);
        } else if (keyType == 3) {
            this.cryptoEngine.calculateDes(getKeyIndex(4, mkId) + 1, plainText.length, plainText, output, 0);
        } else {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
        }

        Logger.logInfo(this.getClass(), "解密后的数据长度:" + outputLen);
        Logger.logInfo(this.getClass(), "解密后的数据: ***");
        return HexUtils.toHexString(output, 0, outputLen);
    }

    /**
     * Same as decryptDataByindex, except the null check goes through checkNotNull.
     */
    @JavascriptInterface
    public String decryptDataSM4(int index, String data) throws Exception {
        this.checkNotW9110();
        this.checkNotNull(data, "data");
        byte[] cipherText = new byte[data.length() / 2 + data.length() % 2];
        byte[] plainText = HexUtils.parseHex(data, data.length());
        Logger.logInfo(this.getClass(), "bcdData[" + plainText.length + "] :" + HexUtils.toHexSpaced(plainText, plainText.length));
        int outputLen = plainText.length;
        byte[] output = new byte[outputLen];

        this.cryptoEngine.calculateDes(index, plainText.length, plainText, output, 0);

        Logger.logInfo(this.getClass(), "解密后的数据长度:" + outputLen);
        Logger.logInfo(this.getClass(), "解密后的数据: ***");
        return HexUtils.toHexString(output, 0, outputLen);
    }

    /**
     * SM4 form of decryptDataByArea without the area-0 branch; a failed TAK or TEK load throws
     * instead of returning null, and slot 63 is used for both.
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int mkId, int keyType, String data) throws Exception {
        this.checkNotNull(data, "data");
        this.checkIntNotLess(area, "area", 1);
        this.checkIntNotGreater(area, "area", 60);
        this.checkIntNotLess(mkId, "mkid", 1);
        this.checkIntNotGreater(mkId, "mkid", 1000);
        if (!this.OwnerPermission(area, mkId, ownerKeyType(keyType))) {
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

                this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 0);
            } else if (keyType == 2) {
                if (!this.loadTekOfAreaSM4(area, mkId)) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("载入tek失败", "Failed to load tek"));
                }

                this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 0);
            } else {
                throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
            }

            Logger.logInfo(this.getClass(), "解密后的数据长度:" + outputLen);
            Logger.logInfo(this.getClass(), "解密后的数据: ***");
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }

    /**
     * Removes a package from an area key's owner list and saves the result. A missing list is left
     * alone, and true comes back whether or not the name was present.
     */
    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, String ownerPackName) throws Exception {
        this.checkNotNull(ownerPackName, "ownerPackName");
        this.checkIntNotLess(area, "area", 1);
        this.checkIntNotGreater(area, "area", 60);
        this.checkIntNotLess(mkid, "mkid", 1);
        this.checkIntNotGreater(mkid, "mkid", 1000);
        this.checkIntInArray(keyType, "keyType", TableConstants.SUPPORTED_CODES);
        int keyId = this.getKeyId(area, keyType, mkid);
        List<Object> owners = PosKeyManager.getOwnerKeyList(keyId, keyType);
        if (owners != null) {
            Logger.logError(this.getClass(), "删除之前的owner " + owners.toString());
            owners.remove(ownerPackName);
            Logger.logError(this.getClass(), "删除之后的owner " + owners.toString());
            PosKeyManager.saveOwnerKeyList(keyId, keyType, owners);
        }

        return true;
    }

    /**
     * Encrypts hex with a fixed engine index per key type: 1 uses 10, 2 uses 6, 3 uses 11, 4 uses
     * 9 and 5 uses 12. mac(byte[]) relies on type 3 for both rounds, and loadMainKeyWithKcv on
     * type 5 for its check value.
     */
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
                this.cryptoEngine.calculateDes(10, bcdData.length, bcdData, output, 1);
            } else if (keyType == 2) {
                this.cryptoEngine.calculateDes(6, bcdData.length, bcdData, output, 1);
            } else if (keyType == 3) {
                this.cryptoEngine.calculateDes(11, bcdData.length, bcdData, output, 1);
            } else if (keyType == 4) {
                this.cryptoEngine.calculateDes(9, bcdData.length, bcdData, output, 1);
            } else {
                if (keyType != 5) {
                    throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                }

                this.cryptoEngine.calculateDes(12, bcdData.length, bcdData, output, 1);
            }

            Logger.logInfo(this.getClass(), "加密后的数据:" + HexUtils.toHexSpaced(output, outputLen));
            return HexUtils.toHexString(output, 0, outputLen);
        }
    }

    /**
     * Area 0 goes to encryptDataNew. Otherwise, after the owner check for the matching kind, the
     * TPK (1), TEK (2) or TAK (3) is reloaded for the area and the data encrypted with slot 63. A
     * failed work-key write returns null; other key types throw.
     */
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
            if (!this.OwnerPermission(area, mkId, ownerKeyType(keyType))) {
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

                    this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 1);
                } else if (keyType == 2) {
                    if (!this.loadTekOfArea(area, mkId)) {
                        return null;
                    }

                    this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 1);
                } else {
                    if (keyType != 3) {
                        throw new Exception(LanguageHelper.getInstance().chooseText("keyType不存在", "KeyType does not exist"));
                    }

                    if (!this.loadTakOfArea(area, mkId)) {
                        return null;
                    }

                    this.cryptoEngine.calculateDes(63, plainText.length, plainText, output, 1);
                }

                Logger.logInfo(this.getClass(), "加密后的数据:" + HexUtils.toHexSpaced(output, outputLen));
                return HexUtils.toHexString(output, 0, outputLen);
            }
        }
    }

    
    /**
     * Encrypts with a raw engine index. Both software MAC paths, mac(byte[], int) and
     * computeMacSm4Bytes, call it once per round with the hex of a single block.
     */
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
    
    /**
     * Master-key form: areaIndex goes to getKeyIndex as the master key index and keyMkIndex picks
     * the kind, 1 TPK, 2 TEK, 3 TAK, each at its slot plus 1. Example: areaIndex 1 with keyMkIndex
     * 1 uses slot 3 + 1 = 4.
     */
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
    
    /**
     * Raw-index encryption with the same checks as decryptDataSM4.
     */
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
    
    /**
     * SM4 form of encryptDataByArea: updateKey is the area, sourceKeyId the mkid and destKeyId the
     * key kind (1 TPK, 2 TEK, 3 TAK). A failed load throws, and the data is encrypted with slot
     * 63.
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(final int updateKey, final int sourceKeyId, final int destKeyId, final String inputHex) throws Exception {
        this.checkNotNull(inputHex, "data");
        this.checkIntNotLess(updateKey, "area", 1);
        this.checkIntNotGreater(updateKey, "area", 60);
        this.checkIntNotLess(sourceKeyId, "mkid", 1);
        this.checkIntNotGreater(sourceKeyId, "mkid", 1000);
        if (!this.OwnerPermission(updateKey, sourceKeyId, ownerKeyType(destKeyId))) {
            Logger.logError(this.getClass(), "用户非法，请添加owner列表");
            throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
        }
        byte[] srcData = new byte[(inputHex.length() / 2 + inputHex.length() % 2)];
        srcData = HexUtils.parseHex(inputHex, inputHex.length());
        Logger.logInfo(this.getClass(), "bcdData[" + srcData.length + "] :" + HexUtils.toHexSpaced(srcData, srcData.length));
        final byte[] dstData = new byte[srcData.length];
        switch (destKeyId) {
            case 1: {
                if (!this.loadTpkSM4OfArea(updateKey, sourceKeyId)) {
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
    
    /**
     * Encrypts a track with the fixed index 6 after formatting it: '=' becomes the hex digit D,
     * the decimal length is prefixed, and zeros pad the text to a multiple of 16 hex digits before
     * it is parsed as hex. Example: a 37-character track becomes 37 followed by the track (39
     * digits) plus 9 zeros, 48 digits or 24 bytes.
     */
    @JavascriptInterface
    public String encryptMagTrack(String trackJson) throws Exception {
        this.checkNotW9110();
        if (trackJson == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("data不可为null", "Data cannot be null"));
        }
        Logger.logInfo(this.getClass(), "TrackValue = " + new String(trackJson));
        // A fresh local PedKeyWriter does the encryption instead of the cryptoEngine field set up
        // in the constructor.
        final PedKeyWriter cryptoEngine = new PedKeyWriter();
        trackJson = trackJson.replace('=', 'D');
        Logger.logInfo(this.getClass(), "等号替换为D以后的数据srcData" + trackJson);
        int len = trackJson.length();
        final String realLen = String.valueOf(len);
        String dataLen = realLen;
        // Long tracks get a four-digit length prefix
        if (len > 50) {
            // For a 60-character track the prefix is 0060; tracks of 50 or fewer get their length
            // unpadded, so a 9-character track gets the single digit 9.
            dataLen = ByteUtils2.padLeftZeros(realLen, 4);
            trackJson = dataLen + trackJson;
        }
        else {
            trackJson = realLen + trackJson;
        }
        Logger.logInfo(this.getClass(), "len:" + len);
        Logger.logInfo(this.getClass(), "加长度以后的数据srcData" + trackJson);
        // len is reused for the remainder; 16 - len zeros complete the last 8-byte block.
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
    
    /**
     * Area 0 goes to encryptMagTrackNew. Otherwise, after the TEK owner check and a TEK reload
     * that throws on failure, the track is formatted as in encryptMagTrack(String) and encrypted
     * with slot 63.
     */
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
    
    /**
     * Same formatting as encryptMagTrack(String), encrypted with the TEK slot getKeyIndex(6,
     * trackKeyNo) + 1, for example slot 6 for key 1.
     */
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
        final int keyIndex = this.getKeyIndex(6, trackKeyNo) + 1;
        cryptoEngine.calculateDes(keyIndex, srcData.length, srcData, dstData, 1);
        Logger.logInfo(this.getClass(), "磁道加密后的数据:" + new String(dstData));
        Logger.logInfo(this.getClass(), HexUtils.toHexSpaced(dstData, len));
        return HexUtils.toHexString(dstData, 0, len);
    }
    
    /**
     * SM4 track encryption with its own format: no length prefix, '=' replaced by D, an odd digit
     * count padded with one 0, and a single 16-byte block encrypted with slot 63 after a TEK owner
     * check and a reload that throws on failure.
     */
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
            // Example: 38 digits give 19 bytes, so bytes 2..17 are taken; 20 digits give 10 bytes,
            // the first 9 are copied and the last 7 result bytes keep the 0xFF fill.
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
    
    /**
     * Erases all engine keys, notifies the security manager when the persisted key at index 1,
     * type 16 exists, and deletes all persisted key files. Errors from the notification and the
     * deletion are ignored; only the erase result decides the return, so persisted files are
     * removed even when the erase fails. loadProtectKeyNew calls it before retrying.
     */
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
    
    /**
     * The engine buffer is logged whole, but only its first bytes entries are returned, as 2 hex
     * characters each.
     */
    @JavascriptInterface
    public String getRandom(final int bytes) throws Exception {
        final PosByteArray randomData = this.cryptoEngine.generateRandom(bytes);
        Logger.logInfo(this.getClass(), "获取随机数byte为：" + HexUtils.toHexString(randomData.buffer, 0, randomData.buffer.length));
        return HexUtils.toHexString(randomData.buffer, 0, bytes);
    }
    
    /**
     * Starts offline PIN entry: registers the listener, resets busy and keyWriteInProgress, joins
     * the allowed lengths into a comma list and calls PedVerifyPlainPin. Its return code is only
     * logged; onPedVerifyPin in the listener is empty, so the callback hears of this entry only
     * through key, keyboard and error events.
     */
    @JavascriptInterface
    public void inputOfflinePin(final byte[] pinLengths, final int timeoutSec) throws Exception {
        this.securityManager.registerListener(this.eventListener);
        this.busy = false;
        this.keyWriteInProgress = false;
        String pinLengthStr = "";
        // Joins the lengths with commas, e.g. {4, 6} gives 4,6; an empty array adds nothing.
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
        // Examples: -1 gives 300000, 30 gives 30000 and 5000 stays 5000.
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
    
    /**
     * Starts online PIN entry with key index 1 and a 60-second timeout. It resets busy,
     * keyWriteInProgress and failureCount, starts the transaction log that the listener later
     * ends, registers the listener and builds the 24-byte PAN buffer; the PIN block arrives
     * afterwards in onPedPinBlockRet.
     */
    @JavascriptInterface
    public void inputOnlinePin(String panBlock, final byte[] pinLengths) throws Exception {
        Logger.logInfo(this.getClass(), "进入inputOnlinePin");
        Logger.logInfo(this.getClass(), "panBlock为 ***");
        this.checkNotW9110();
        this.busy = false;
        this.keyWriteInProgress = false;
        ByteUtils2.logTransStart();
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
        Logger.logInfo(this.getClass(), "设置卡号为 ***");
        // A null PAN becomes 16 zeros; one shorter than 13 digits is left-padded with zeros to 16,
        // e.g. 12345 becomes 0000000000012345, so the 12-digit cut below always fits.
        if (panBlock == null) {
            panBlock = "0000000000000000";
        }
        else if (panBlock.length() < 13) {
            // Builds a pattern such as %011d for a 5-digit PAN, which prints 0 as 11 zeros.
            final String format = String.format("%%0%dd", 16 - panBlock.length());
            panBlock = String.format(format, 0) + panBlock;
        }
        // 12 digits of the PAN, excluding the check digit
        panBlock = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        final byte[] dataBuf = new byte[24];
        // The cut is always 12 characters, so 4 zeros are added: 1234567890123456 is cut to
        // 456789012345 and padded to 0000456789012345.
        for (int padCount = 16 - panBlock.length(), i = 0; i < padCount; ++i) {
            panBlock = "0" + panBlock;
        }
        // Bytes 0..15 hold the ASCII digits and bytes 16..23 stay zero.
        System.arraycopy(panBlock.getBytes(), 0, dataBuf, 0, 16);
        System.arraycopy(new byte[8], 0, dataBuf, 16, 8);
        final int iRet = this.securityManager.PedGetPinBlock(1, 1, 0, 60000, dataBuf, pinLengthStr);
        Logger.logInfo(this.getClass(), "setPinLengthLimit iRet = " + iRet);
    }

	







	
	







    /**
     * Area 0 goes to inputOnlinePinNew. Otherwise the TPK owner list is checked and the TPK
     * reloaded into slot 62, then PIN entry runs either through the system pinpad service by
     * broadcast or locally through PedGetPinBlock on slot 62.
     */
    @JavascriptInterface
	public void inputOnlinePinByArea(int areaIndex, int masterKeyId, String panData, byte[] lengths) throws Exception {
	    if(areaIndex == 0){
			inputOnlinePinNew(masterKeyId, panData, lengths);
			return;
		}
		checkIntNotLess(areaIndex, "area", 1);
		checkIntNotGreater(areaIndex, "area", 60);
		checkIntNotLess(masterKeyId, "mkid", 1);
		checkIntNotGreater(masterKeyId, "mkid", 1000);
	    //区域、主密钥权限验证
	  	if(!OwnerPermission(areaIndex, masterKeyId, 3)){
	  		Logger.logError(getClass(),"用户非法，请添加owner列表"); 
	  		throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
	  	}
		if (!loadTpkOfArea(areaIndex, masterKeyId))
		  throw new Exception(LanguageHelper.getInstance().chooseText("载入TPK失败", "Load TPK failure"));
		Logger.logInfo(getClass(), "进入inputOnlinePin");
        Logger.logInfo(getClass(), "panBlock为 ***");
        String str = "";
        for (int i = 0; i < lengths.length; i++) {
        	str += lengths[i];
        	if (i < lengths.length - 1) {
        		str += ',';
        	}
        }

		// 获取系统属性ro.scan.ifpinpadservicesupport，如果取值是true，则存在系统pinpad服务，调用pinpad服务的输密接口，否则调用应用层的输密接口
		if (ByteUtils2.getSystemProperty("ro.scan.ifpinpadservicesupport", "false").equals("true")) {
			Logger.logInfo(getClass(), "存在系统pinpad服务！！使用系统服务");
			// The receiver gets the current callback, so setOnPinInputListener must come first; a
			// new receiver is registered on each call of this path. This path neither registers
			// eventListener nor resets busy and keyWriteInProgress.
			pinpadReceiver = new PinpadBroadcastReceiver(keyHelper, context);
			IntentFilter filter = new IntentFilter("recvpinblock");
			context.registerReceiver(pinpadReceiver, filter);
			Intent intent = new Intent("startgetpinblock");
			// 待加密金额
			intent.putExtra("amount", PosSettings.getInstance().verifier.amt);
			// 待加密卡号
			intent.putExtra("panblock", panData);
			// 60S超时时间
			intent.putExtra("timeout", "60000");
			// 密钥索引
			intent.putExtra("tpkindex", String.valueOf(63));
			// 允许输入密码的长度限制
			intent.putExtra("lenlimit", str);
			// 卡号模式
			intent.putExtra("format",  "0");
			// 是否使用按键音
			intent.putExtra("beep",  autoLoadEnabled);
			context.sendBroadcast(intent);
		} else {
			// 应用层调用
			busy = false;
            keyWriteInProgress = false;
			securityManager.registerListener(eventListener);
			
			Logger.logInfo(getClass(), "设置长度为 " + str);
			Logger.logInfo(getClass(), "设置卡号为 ***");
			// Unlike inputOnlinePin, a PAN of 13 or more digits is copied as is; the cut below
			// still yields the 12 digits before the last.
			String pan = "";
			if (panData == null) {
				pan = "0000000000000000";
			} else if (panData.length() < 13) {
				String s = String.format("%%0%dd", 16 - panData.length());
				pan = String.format(s, 0);
				pan += panData;
			} else {
				pan = panData;
			}
			String accountNumber = pan.substring(pan.length() - 12 - 1, pan.length() - 1);
			byte[] pinBlock = new byte[24];
			int fillzero = 16 - accountNumber.length();
			for (int i = 0; i < fillzero; i++) {
				accountNumber = "0" + accountNumber;
			}
			System.arraycopy(accountNumber.getBytes(), 0, pinBlock, 0, 16);
			System.arraycopy(new byte[8], 0, pinBlock, 16, 8);

			// Slot 62 is where loadTpkOfArea just placed the TPK.
			int pinKeyIndex =  62;
			Logger.logInfo(getClass(), "pinkeyindex = " + pinKeyIndex);
			int iRet = securityManager.PedGetPinBlock(1, pinKeyIndex, 0, 60 * 1000, pinBlock, str);
			Logger.logInfo(getClass(), "setPinLengthLimit iRet = " + iRet);
		}
	}
	
	/**
	 * Master-key form of online PIN entry: same flags, listener and PAN buffer as inputOnlinePin,
	 * using slot getKeyIndex(3, mkId) without the +1 the encrypt and decrypt paths add; mkId 1
	 * gives slot 3, and an invalid mkId passes -1.
	 */
	@JavascriptInterface
	public void inputOnlinePinNew(int mkId, String panData, byte[] lengths) throws Exception{
		Logger.logInfo(getClass(), "进入inputOnlinePin");
		Logger.logInfo(getClass(), "panBlock为 ***");
		checkNotW9110();
		busy = false;
        keyWriteInProgress = false;
		securityManager.registerListener(eventListener);
		String str = "";
		for (int i = 0; i < lengths.length; i++) {
			str += lengths[i];
			if (i < lengths.length - 1) {
				str += ',';
			}
		}
		Logger.logInfo(getClass(), "设置长度为 " + str);
		Logger.logInfo(getClass(), "设置卡号为 ***");
		String pan = "";
		if (panData == null) {
			pan = "0000000000000000";
		} else if (panData.length() < 13) {
			String s = String.format("%%0%dd", 16 - panData.length());
			pan = String.format(s, 0);
			pan += panData;
		} else {
			pan = panData;
		}
		String accountNumber = pan.substring(pan.length() - 12 - 1, pan.length() - 1);
		byte[] pinBlock = new byte[24];
		int fillzero = 16 - accountNumber.length();
		for (int i = 0; i < fillzero; i++) {
			accountNumber = "0" + accountNumber;
		}
		System.arraycopy(accountNumber.getBytes(), 0, pinBlock, 0, 16);
		System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
		
	    int pinKeyIndex = getKeyIndex(3, mkId); 
		Logger.logInfo(getClass(), "pinkeyindex = " + pinKeyIndex);
		int iRet = securityManager.PedGetPinBlock(1, pinKeyIndex, 0, 60 * 1000, pinBlock, str);
		Logger.logInfo(getClass(), "setPinLengthLimit iRet = " + iRet);
	}
	
	
	/**
	 * SM4 form of the local path of inputOnlinePinByArea: owner check, TPK reload through
	 * loadTpkSM4OfArea, then PedGetPinBlock on slot 62. There is no area-0 shortcut and no
	 * system-service path.
	 */
	@JavascriptInterface
	public void inputOnlinePinSM4ByArea(int areaIndex, int masterKeyId, String pan ,byte[] lengths) throws Exception {
		checkIntNotLess(areaIndex, "area", 1);
		checkIntNotGreater(areaIndex, "area", 60);
		checkIntNotLess(masterKeyId, "mkid", 1);
		checkIntNotGreater(masterKeyId, "mkid", 1000);
	    //区域、主密钥权限验证
	  	if(!OwnerPermission(areaIndex, masterKeyId, 3)){
	  		Logger.logError(getClass(),"用户非法，请添加owner列表"); 
	  		throw new Exception(LanguageHelper.getInstance().chooseText("用户非法，请添加owner列表", "User is illegal, please add owner list"));
	  	}
		if (!loadTpkSM4OfArea(areaIndex, masterKeyId))
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TPK失败", "Load TPK failure"));
		Logger.logInfo(getClass(), "进入inputOnlinePinSM4ByArea");
		Logger.logInfo(getClass(), "panBlock为 ***");
        busy = false;
        keyWriteInProgress = false;
		securityManager.registerListener(eventListener);
		String str = "";
		for (int i = 0; i < lengths.length; i++) {
			str += lengths[i];
			if (i < lengths.length - 1) {
				str += ',';
			}
		}
		Logger.logInfo(getClass(), "设置长度为 " + str);
		Logger.logInfo(getClass(), "设置卡号为 ***");
		String panData = "";
		if (pan == null) {
			panData = "0000000000000000";
		} else if (pan.length() < 13) {
			String s = String.format("%%0%dd", 16 - pan.length());
			panData = String.format(s, 0);
			panData += pan;
		} else {
			panData = pan;
		}
		String accountNumber = panData.substring(panData.length() - 12 - 1, panData.length() - 1);
		byte[] pinBlock = new byte[24];
		int fillzero = 16 - accountNumber.length();
		for (int i = 0; i < fillzero; i++) {
			accountNumber = "0" + accountNumber;
		}
		System.arraycopy(accountNumber.getBytes(), 0, pinBlock, 0, 16);
		System.arraycopy(new byte[8], 0, pinBlock, 16, 8);

		int pinKeyIndex =  62;
		Logger.logInfo(getClass(), "pinkeyindex = " + pinKeyIndex);
		int iRet = securityManager.PedGetPinBlock(1, pinKeyIndex, 0, 60 * 1000, pinBlock, str);
		Logger.logInfo(getClass(), "setPinLengthLimit iRet = " + iRet);
	}

	/**
	 * Loads a MAC key into the fixed index through loadMacKeyBytes. The value must have an even
	 * hex length; a KCV is optional.
	 */
	@JavascriptInterface
	public boolean loadMacKey(String keyStr, String check) throws Exception {
		Logger.logInfo(getClass(), "loadWorkKey");
		checkNotW9110();
		boolean result = false;
		if (keyStr == null)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));

		if (keyStr.length() % 2 > 0)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));

		if (check != null) {
			result = loadMacKeyBytes(HexUtils.parseHex(keyStr, keyStr.length()), HexUtils.parseHex(check, check.length()));
		} else {
			result = loadMacKeyBytes(HexUtils.parseHex(keyStr, keyStr.length()), null);
		}
		return result;
	}
	
	/**
	 * Area 0 goes to loadMacKeyNew. Otherwise the area TMK is reloaded and the MAC key loaded
	 * under it into type 4, slot 62, with a KCV check when check is given. On success an owner
	 * entry for this app is added and the hex saved under type 4, where loadTakOfArea reads it
	 * back. A failed TMK reload or write returns false without saving.
	 */
	@JavascriptInterface
	public boolean loadMacKeyByArea(int areaIndex, int masterKeyId, String keyStr, String check) throws Exception {
		Logger.logInfo(getClass(), "loadWorkKey");
		if(areaIndex == 0) return loadMacKeyNew(masterKeyId, keyStr, check);
		checkNotNull(keyStr, "keyValue");
		if (keyStr.length() % 2 > 0)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
		checkIntNotLess(areaIndex, "area", 1);
		checkIntNotGreater(areaIndex, "area", 60);
		checkIntNotLess(masterKeyId, "mkid", 1);
		checkIntNotGreater(masterKeyId, "mkid", 1000);
		if(!loadTmkOfArea(areaIndex, masterKeyId))
			return false;
		if (check != null) {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			byte[] chk = HexUtils.parseHex(check, check.length());;
		    if(!LoadKey(2, 62, 4, 62, data.length, data,
					  1, chk))
				return false;
			// The saved hex is what later TAK reloads load again under the TMK, so it is stored
			// exactly as received.
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.appPackageName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		} 
		else {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			if(!LoadKey(2, 62, 4, 62, data.length, data, 0,
					new byte[5]))
				return false;
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.appPackageName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		}
	}

	/**
	 * Writes the MAC key through writePinKeyAlt with index 1, the same writer record tag 99 uses
	 * in loadKey. A KCV needs at least 4 bytes and is sent as 4 followed by those bytes; without
	 * one null is passed.
	 */
	@JavascriptInterface
	public boolean loadMacKeyBytes(byte[] bufIn, byte[] bufchk) throws Exception {
		Logger.logInfo(getClass(),"loadMacKeyBytes");
		checkNotW9110();
		if (bufIn == null)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be nul"));
	    int iRet=-1;
	    byte []bufTmpchk = new byte[5];
	    if (bufchk != null) {
	    	bufTmpchk[0]=4;
	    	System.arraycopy(bufchk, 0, bufTmpchk, 1, 4);
	      Logger.logInfo(getClass(),"loadWorkKey[bufIn] length:" + bufIn.length);
	      Logger.logInfo(getClass(),"loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufTmpchk, bufTmpchk.length));
	      iRet = this.cryptoEngine.writePinKeyAlt(1, bufIn, bufIn.length, bufTmpchk);
	    } else {
	      Logger.logInfo(getClass(),"loadWorkKey[bufIn] length:" + bufIn.length);
	      iRet = this.cryptoEngine.writePinKeyAlt(1, bufIn, bufIn.length, null);
	    }
	    Logger.logInfo(getClass(),"loadWorkKey[iRet]:" + iRet);
	    return (iRet == 0);
	}

	/**
	 * Writes the MAC key for master key mkId into slot getKeyIndex(4, mkId) through writeDebugKey;
	 * mkId 1 gives slot 1. KCV handling matches loadMacKeyBytes.
	 */
	@JavascriptInterface
	public boolean loadMacKeyBytesNew(int mkId, byte[] bufIn, byte[] bufchk) throws Exception {
		Logger.logInfo(getClass(),"loadMacKeyBytes");
		checkNotW9110();
		if (bufIn == null)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
		int iRet=-1;
		byte []bufTmpchk = new byte[5];
		if (bufchk != null) {
			bufTmpchk[0]=4;;
			System.arraycopy(bufchk, 0, bufTmpchk, 1, 4);
			Logger.logInfo(getClass(),"loadWorkKey[bufIn] length:" + bufIn.length);
			Logger.logInfo(getClass(),"loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufTmpchk, bufTmpchk.length));
			iRet = this.cryptoEngine.writeDebugKey(mkId, getKeyIndex(4, mkId), bufIn, bufIn.length, bufTmpchk);
		} else {
			Logger.logInfo(getClass(),"loadWorkKey[bufIn] length:" + bufIn.length);
			iRet = this.cryptoEngine.writeDebugKey(mkId, getKeyIndex(4, mkId), bufIn, bufIn.length, null);
		}
		Logger.logInfo(getClass(),"loadWorkKey[iRet]:" + iRet);
		return (iRet == 0);
	}

	/**
	 * SM4 form of loadMacKeyBytesNew, writing through writeDerivedKeyAlt to the same slot.
	 */
	@JavascriptInterface
	public boolean loadMacKeyBytesSM4New(int mkId, byte[] bufIn, byte[] bufchk) throws Exception {
		Logger.logInfo(getClass(),"loadMacKeyBytes");
		checkNotW9110();
		checkNotNull(bufIn, "keyValue");
	    int iRet=-1;
	    byte []bufTmpchk = new byte[5];
	    if (bufchk != null) {
	    	bufTmpchk[0]=4;;
	    	System.arraycopy(bufchk, 0, bufTmpchk, 1, 4);
	      	Logger.logInfo(getClass(),"loadWorkKey[bufIn] length:" + bufIn.length);
	      	Logger.logInfo(getClass(),"loadWorkKey[bufchk]:" + HexUtils.toHexSpaced(bufTmpchk, bufTmpchk.length));
	      	iRet = this.cryptoEngine.writeDerivedKeyAlt(mkId, getKeyIndex(4, mkId), bufIn, bufIn.length, bufTmpchk);
	    } else {
	      Logger.logInfo(getClass(),"loadWorkKey[bufIn] length:" + bufIn.length);
	      iRet = this.cryptoEngine.writeDerivedKeyAlt(mkId, getKeyIndex(4, mkId), bufIn, bufIn.length, null);
	    }
	    Logger.logInfo(getClass(),"loadWorkKey[iRet]:" + iRet);
	    return (iRet == 0);
	}

	/**
	 * Hex front end to loadMacKeyBytesNew with null and even-length checks.
	 */
	@JavascriptInterface
	public boolean loadMacKeyNew(int mkId, String keyStr, String check) throws Exception{
		Logger.logInfo(getClass(), "loadWorkKey");
		checkNotW9110();
		boolean result = false;
		if (keyStr == null)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));

		if (keyStr.length() % 2 > 0)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));

		if (check != null) {
			result = loadMacKeyBytesNew(mkId, HexUtils.parseHex(keyStr, keyStr.length()), HexUtils.parseHex(check, check.length()));
		} else {
			result = loadMacKeyBytesNew(mkId, HexUtils.parseHex(keyStr, keyStr.length()), null);
		}
		return result;
	}


	/**
	 * Writes the MAC key through writeKeyNoKcv with no index and no check value; only non-null,
	 * even-length hex is accepted.
	 */
	@JavascriptInterface
	public boolean loadMacKeyNotDecrpt(String keyStr) throws Exception {
		Logger.logInfo(getClass(), "loadWorkKey");
		checkNotW9110();
		boolean result = false;
		if (keyStr == null)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));

		if (keyStr.length() % 2 > 0)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
		byte[] bufIn = HexUtils.parseHex(keyStr, keyStr.length());
		int iRet=	cryptoEngine.writeKeyNoKcv(bufIn, bufIn.length);
		if(iRet==0)
		result = true;
		return result;
	}

	/**
	 * SM4 form of loadMacKeyByArea without the area-0 branch; the owner entry and saved hex are
	 * the same.
	 */
	@JavascriptInterface
	public boolean loadMacKeySM4ByArea(int areaIndex, int masterKeyId, String keyStr, String check) throws Exception {
		Logger.logInfo(getClass(), "loadWorkKey");
		checkNotNull(keyStr, "keyValue");
		if (keyStr.length() % 2 > 0)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue长度不能被2整除", "The length of keyValue cannot be divisible by 2"));
		checkIntNotLess(areaIndex, "area", 1);
		checkIntNotGreater(areaIndex, "area", 60);
		checkIntNotLess(masterKeyId, "mkid", 1);
		checkIntNotGreater(masterKeyId, "mkid", 1000);
		if(!loadTmkSM4OfArea(areaIndex, masterKeyId))
			return false;
		if (check != null) {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			byte[] chk = HexUtils.parseHex(check, check.length());;
		    if(!LoadKeySM4(2, 62, 4, 62, data.length, data,
					  1, chk))
				return false;
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.appPackageName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		} 
		else {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			if(!LoadKeySM4(2, 62, 4, 62, data.length, data, 0,
					new byte[5]))
				return false;
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.appPackageName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		}
	}

	/**
	 * Hex front end to loadMacKeyBytesSM4New with null and even-length checks.
	 */
	@JavascriptInterface
	public boolean loadMacKeySM4New(int mkId, String keyStr, String check) throws Exception {
		Logger.logInfo(getClass(), "loadWorkKey");
		checkNotW9110();
		boolean result = false;
		checkNotNull(keyStr, "keyValue");

		if (keyStr.length() % 2 > 0)
			throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能被2整除", "KeyValue cannot be divisible by 2"));

		if (check != null) {
			result = loadMacKeyBytesSM4New(mkId, HexUtils.parseHex(keyStr, keyStr.length()), HexUtils.parseHex(check, check.length()));
		} else {
			result = loadMacKeyBytesSM4New(mkId, HexUtils.parseHex(keyStr, keyStr.length()), null);
		}
		return result;
	}

	/**
	 * Writes a master key at index 1 through writeKeyTypeTwo and reports the outcome with
	 * SysSetWriteKeyResult (0 or 2). loadMainKeyWithKcv finishes through this method.
	 */
	@JavascriptInterface
	public boolean loadMainKey(String keyValue) throws Exception {
		Logger.logInfo(getClass(), "loadMainKey");
		checkNotW9110();
		if (keyValue == null) {
			throw new Exception(LanguageHelper.getInstance().chooseText("key不能为null", "The key cannot be null"));
		}

		byte[] originKey = new byte[keyValue.length() / 2 + keyValue.length() % 2];
		byte[] keyHex = HexUtils.parseHex(keyValue, keyValue.length());
		Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
		Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyHex.length);
		
		
		int nRet1 = cryptoEngine.writeKeyTypeTwo(keyHex, 1, keyHex.length);

		if (nRet1 != 0) {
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

	/**
	 * Area 0 goes to loadMainKeyNew. Otherwise the key is loaded from source 0, 0 into type-2 slot
	 * 62 and, on success, saved as plain hex under type 2, the form loadTmkOfArea loads directly
	 * and UpdateMainKeyByArea requires.
	 */
	@JavascriptInterface
	public boolean loadMainKeyByArea(int areaIndex, int mkId, String keyValue) throws Exception {
		Logger.logInfo(getClass(), "loadMainKeyByArea");
		if(areaIndex == 0) return loadMainKeyNew(mkId,keyValue);
		checkIntNotLess(areaIndex, "area", 1);
		checkIntNotGreater(areaIndex, "area", 60);
		checkIntNotLess(mkId, "index", 1);
		checkIntNotGreater(mkId, "index", 1000);
		byte[] keyHex = HexUtils.parseHex(keyValue, keyValue.length());
		Logger.logInfo(getClass(), "AIDL主密钥索引为:" + mkId);
		Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
		Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyHex.length);
		if(LoadKey(0,0,2, 62, keyHex.length, keyHex, 0, new byte[5])){
			try {
				securityManager.SysSetWriteKeyResult(0);
			} catch (Exception e) {
			}
			return PosKeyManager.saveKey(getKeyId(areaIndex, 2, mkId), 2, keyValue);
		}
        else {
    		try {
    			securityManager.SysSetWriteKeyResult(2);
    		} catch (Exception e) {
    		}
			return	false;
		}	
	}

    /**
     * Writes a master key at keyIndex through writeKeyTypeTwo without a range check, reporting the
     * result like loadMainKey.
     */
    @JavascriptInterface
    public boolean loadMainKeyNew(int keyIndex, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkNotW9110();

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

    /**
     * SM4 form of loadMainKeyByArea; the key must be exactly 32 hex characters (16 bytes) and is
     * saved as plain hex under type 2.
     */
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
    /**
     * Writes an SM4 master key at keyIndex through writeKeyNoTag, the same writer loadTlkSM4 uses
     * for slot 61.
     */
    @JavascriptInterface
    public boolean loadMainKeySM4New(int keyIndex, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkNotW9110();

        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("key不可为null", "Key cannot be null"));
        }

        byte[] loadKey = new byte[keyValue.length() / 2 + keyValue.length() % 2];
        byte[] keyInByte = HexUtils.parseHex(keyValue, keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥索引为:" + keyIndex);
        Logger.logInfo(getClass(), "AIDL主密钥长度为:" + keyValue.length());
        Logger.logInfo(getClass(), "AIDL主密钥byte长度为:" + keyInByte.length);
        int iRet = cryptoEngine.writeKeyNoTag(keyInByte, keyIndex, keyInByte.length);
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

    /**
     * Decrypts a protected master key with decryptData type 4 (engine index 9), then optionally
     * checks it: the decrypted key is written with writeMasterKey, 8 zero bytes are encrypted with
     * encryptData type 5 (engine index 12), and the hex result must start with the given KCV. On a
     * match, or with no KCV, the key is written at index 1 through loadMainKey.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcv(String mkProtectKey, String mkValueCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyWithKcv: kcv = " + mkValueCheckValue);
        checkNotW9110();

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

            // Prefix match: a 6-digit KCV is compared with the first 6 hex digits of the result.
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

    /**
     * Area 0 goes to loadMainKey2 with tmkID as the slot. Otherwise the area TLK is put back into
     * slot 61 and the TMK loaded under it into type-2 slot 62, with a KCV check when tmkKcv is
     * given. The saved string havetlk&key&kcv or havetlk&key tells loadTmkOfArea to repeat the TLK
     * route on later reloads.
     */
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

            // Puts the area TLK back into slot 61 before the TMK is loaded under it; the result is
            // not checked.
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

    /**
     * Writes a master key into slot keyIndex (0..10) through writeKeyTypeOne; a KCV of at least 4
     * bytes is sent as a 5-byte buffer starting with 4, otherwise null is passed.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvNew(final int keyIndex, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkNotW9110();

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
        int isOk = cryptoEngine.writeKeyTypeOne(keyInByte, keyIndex, keyInByte.length, mainKeyTmp);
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

    /**
     * SM4 form of loadMainKeyWithKcvByArea without the area-0 branch; the key must be 32 hex
     * characters and the saved string uses the same havetlk format.
     */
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
    /**
     * SM4 form of loadMainKeyWithKcvNew, writing through writeKeyWithDebug like loadMainKey2.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4New(final int keyIndex, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadMainKeyNew");
        checkNotW9110();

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

    /**
     * Hex front end to loadPinKeyBytes; a null or odd-length value throws.
     */
    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKey");
        checkNotW9110();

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

    /**
     * Area 0 goes to loadPinKeyNew. Otherwise the area TMK is reloaded and the TPK loaded under it
     * into type 3, slot 62, with a KCV check when one is given; on success an owner entry is added
     * and the hex saved under type 3 for loadTpkOfArea. A failed TMK reload or write returns
     * false.
     */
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

    /**
     * Writes the PIN key through writePinKeyTen with index 1, the writer record tag 98 uses in
     * loadKey; KCV handling matches loadMacKeyBytes.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytes(byte[] keyBytes, byte[] keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyBytes");
        checkNotW9110();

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
    /**
     * Writes the PIN key for master key loadIndex into slot getKeyIndex(3, loadIndex) through
     * writeKeyAltDebug; loadIndex 2 gives slot 9, the slot inputOnlinePinNew uses for the same
     * master key.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytesNew(int loadIndex, byte[] keyBytes, byte[] keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyBytes");
        checkNotW9110();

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

    /**
     * SM4 form of loadPinKeyBytesNew, writing through writeDerivedKeyFive to the same slot.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytesSM4New(int loadIndex, byte[] keyBytes, byte[] keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKeyBytes");
        checkNotW9110();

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

    /**
     * Hex front end to loadPinKeyBytesNew with null and even-length checks.
     */
    @JavascriptInterface
    public boolean loadPinKeyNew(int keyIndex, String keyValue, String keyCheckValue) throws Exception {
        Logger.logInfo(getClass(), "loadPinKey");
        checkNotW9110();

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

    /**
     * SM4 form of loadPinKeyByArea; 0x3E is slot 62 and 0x03 the TPK type, and the owner entry
     * uses verifier.appPackageName.
     */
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

        if (loadTmkSM4OfArea(area, masterID)) {
            if (checkValue != null) {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());

                byte[] keyCheck = HexUtils.parseHex(checkValue, checkValue.length());
                if (!LoadKeySM4(0x02, 0x3E, 0x03, 0x3E, keyData.length, keyData, 1, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x03, PosSettings.getInstance().verifier.appPackageName);
                return PosKeyManager.saveKey(getKeyId(area, 0x03, masterID), 0x03, keyValue);
            } else {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());
                byte[] keyCheck = new byte[5];
                if (!LoadKeySM4(0x02, 0x3E, 0x03, 0x3E, keyData.length, keyData, 0, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x03, PosSettings.getInstance().verifier.appPackageName);
                return PosKeyManager.saveKey(getKeyId(area, 0x03, masterID), 0x03, keyValue);
            }
        }
        return false;
    }

    /**
     * Hex front end to loadPinKeyBytesSM4New with null and even-length checks.
     */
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

    /**
     * Writes the protect key through writeInitialKey and reports the outcome with
     * SysSetWriteKeyResult.
     */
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

    /**
     * Area 0 goes to loadProtectKeyNew2 (type 2, index 64); areas 1..60 store the value as that
     * area's TLK through loadTlk.
     */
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

    /**
     * Loads the TLK from source 0, 0 into type 1, index 1 through LoadKeyI. It is refused while
     * the persisted key at index 1, type 16 exists. Result 0xFEC7 triggers format() and a
     * recursive retry with the same value, which runs the same checks again.
     */
    @JavascriptInterface
    public boolean loadProtectKeyNew(String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKeyNew");
        this.checkNotW9110();
        if (keyValue == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不可为null", "KeyValue cannot be null"));
        }
        //存在SN密钥时不允许使用此接口
        String snKey = null;
        try {
            snKey = PosKeyManager.getKeyString(1, 16);
        } catch (Exception e) {
        }

        if (snKey != null) {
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

    /**
     * SM4 area TLK: 32 hex characters are required, and the value is stored through loadTlkSM4.
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, String keyValue) throws Exception {
        Logger.logInfo(getClass(), "loadProtectKeyByArea");
        checkNotNull(keyValue, "keyValue");
        checkIntNotLess(area, "area", 1);
        checkIntNotGreater(area, "area", 60);
        checkIntEquals(keyValue.length(), "keyValue长度", 32);

        return loadTlkSM4(area, keyValue);
    }

    /**
     * SM4 form of loadProtectKeyNew into type 1, index 1, without the persisted-key refusal or the
     * format retry.
     */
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

    /**
     * Writes keyData into index keyIdx through writeKeyLength, with no check value.
     */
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

    /**
     * Hex front end to loadTDKeyBytes; a null or odd-length value throws.
     */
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

    /**
     * Area 0 goes to loadTDKeyNew. Otherwise the area TMK is reloaded and the TEK loaded under it
     * into type 6 (0x06), slot 62 (0x3E); on success an owner entry is added and the hex saved
     * under type 6, where loadTekOfArea reads it back.
     */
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
                    addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.appPackageName);
                    return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
                } else {
                    byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());
                    byte[] keyCheck = new byte[5];
                    if (!LoadKey(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 0, keyCheck)) {
                        return false;
                    }
                    addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.appPackageName);
                    return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
                }
            }
            return false;
        }
    }

    /**
     * Writes the data key through writePinKey with index 1, the writer record tag 97 uses in
     * loadKey; KCV handling matches loadMacKeyBytes.
     */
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

    /**
     * Writes the data key for master key keyId into slot getKeyIndex(6, keyId) through
     * writeDerivedKeyThree; keyId 1 gives slot 5.
     */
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

    /**
     * SM4 form of loadTDKeyBytesNew, writing through writeDerivedKey to the same slot.
     */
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

    /**
     * Hex front end to loadTDKeyBytesNew with null and even-length checks.
     */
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

    /**
     * SM4 form of loadTDKeyByArea without the area-0 branch.
     */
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

        if (loadTmkSM4OfArea(area, masterID)) {
            if (checkValue != null) {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());

                byte[] keyCheck = HexUtils.parseHex(checkValue, checkValue.length());
                if (!LoadKeySM4(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 1, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.appPackageName);
                return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
            } else {
                byte[] keyData = HexUtils.parseHex(keyValue, keyValue.length());
                byte[] keyCheck = new byte[5];
                if (!LoadKeySM4(0x02, 0x3E, 0x06, 0x3E, keyData.length, keyData, 0, keyCheck)) {
                    return false;
                }
                addKeyOwner(area, masterID, 0x06, PosSettings.getInstance().verifier.appPackageName);
                return PosKeyManager.saveKey(getKeyId(area, 0x06, masterID), 0x06, keyValue);
            }
        }
        return false;
    }

    /**
     * Hex front end to loadTDKeyBytesSM4New with null and even-length checks.
     */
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

    /**
     * Writes the data key at number 6 through writeKeyAtIndex, the number encryptData and
     * decryptData use for type 2 and encryptMagTrack(String) uses.
     */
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

    /**
     * Hex front end to loadWorkKeyBytes: masterId, keyType and keyId go in as its keyIndex,
     * purposeId and algId. An odd-length value returns false rather than throwing as the other
     * loaders do.
     */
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

    /**
     * Stores the callback used for every PIN event; a later call replaces the earlier one, and
     * null throws.
     */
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

    /**
     * Sends the caller's key layout to the device. The buffer size follows the last onKeyboardShow
     * key count: 12 requires exactly 96 bytes, 13 allows 96 or 104 in a 104-byte buffer, and 0 or
     * any other count decides by the SP version check on keyManager.lastError (old: 96 only, else
     * 96 or 104). A 96-byte layout in the 104-byte buffer leaves the last 8 bytes zero.
     */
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
            // Each digit's block moves to the position where onKeyboardShow recorded the device
            // placing that digit.
            switchFixToRandomBytes(exchangeOrginKeyBytes, newKeyBytes, cachedKeyBytes);
            Logger.logInfo(this.getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + HexUtils.toHexSpaced(exchangeOrginKeyBytes, exchangeOrginKeyBytes.length));

            // The return value is only logged.
            iNbrOfRoundKeypad = securityManager.PedSetKeyLayout(exchangeOrginKeyBytes, 0);
        } else {
            iNbrOfRoundKeypad = securityManager.PedSetKeyLayout(newKeyBytes, 0);
        }
        Logger.logInfo(this.getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iNbrOfRoundKeypad);

    }

    /**
     * Persists mode 0 or 1 in PosSettings, which the constructor reads back, and applies it at
     * once to this instance; any other value throws.
     */
    @JavascriptInterface
    public void setPinpadMode(int mode) throws Exception {
        if (mode == 0 || mode == 1) {
            PosSettings.getInstance().setPinpadMode(mode);
            keyAreaCount = mode;
        } else {
            throw new Exception(LanguageHelper.getInstance().chooseText("pinpad模式出错", "The pinpad mode went wrong"));
        }
    }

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

        // Block count rounds up: 20 bytes give 3 blocks, the last holding bytes 16..19 and 4 zero
        // bytes.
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
        // The 8-byte XOR becomes 16 ASCII hex characters; the first 8 characters are encrypted
        // (passed as hex), the result XORed with the last 8, and encrypted again.
        out = HexUtil.bytesToHex(HexUtil.copyOfRange(ek1, ek1.length - 8, ek1.length)).getBytes();
        Logger.logInfo(getClass(), "TM2:" + HexUtil.bytesToHex(out));

        tm = HexUtil.bytesToHex(HexUtil.copyOfRange(out, 0, 8));
        Logger.logInfo(getClass(), "TM3:" + tm);

        // encryptData type 3 uses engine index 11 for both rounds.
        das = encryptData(3, tm);
        Logger.logInfo(getClass(), "TM4--das:" + das);
        ek1 = HexUtil.hexToBytes(das);
        Logger.logInfo(getClass(), "TM4:" + HexUtil.bytesToHex(ek1));

        byte[] b = HexUtil.copyOfRange(out, 8, 16);
        ek1 = HexUtil.xor(ek1, b);
        tm = HexUtil.bytesToHex(ek1);

        das = encryptData(3, tm);
        Logger.logInfo(getClass(), "TM5:" + das);

        // Returns the ASCII codes of the first 8 hex digits of the final result, not binary bytes:
        // a result starting A1B2C3D4 gives bytes that calcMAC prints as 4131423243334434.
        return HexUtil.copyOfRange(das.getBytes(), 0, 8);
    }

    /**
     * 载入工作密钥
     *
     * @param encryptData 需要写入的密钥数据
     * @return 写入成功返回 true
     * @throws Exception encryptData 为 null 时
     */
    @JavascriptInterface
    public boolean loadWorkKey(String encryptData) throws Exception {
        // Routes to the record parser loadKey, where strings shorter than one 54-character record
        // return false.
        Logger.logInfo(getClass(), "loadWorkKey");
        checkNotW9110();
        if (encryptData == null) {
            throw new Exception(LanguageHelper.getInstance().chooseText("keyValue不能为null", "KeyValue cannot be null"));
        } else {
            return loadKey(encryptData);
        }
    }

    //把主密钥写入指定索引
    @JavascriptInterface
    public boolean loadMainKey(int keyMode, String key) throws Exception {
        // Same as loadMainKey(String) except the index comes from keyMode without a range check;
        // success and failure are reported the same way.
        Logger.logInfo(this.getClass(), "loadMainKey");
        checkNotW9110();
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
        } catch (Exception e) {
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
        // Binary-data form of calcMAC: mode 3 runs mac(byte[]) directly on the bytes, modes 0..2
        // use calculateMac with key 2, returning the first 8 of 16 output bytes as hex.
        checkNotW9110();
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
        // keyMode picks the engine key: mode 3 runs mac(String, int) with it and returns null on
        // any exception; modes 0..2 pass it to calculateMac with the hex-decoded data.
        checkNotW9110();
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

    /**
     * Pads odd hex with a trailing 0 and runs mac(byte[], int) with the given key index;
     * calcMACByArea passes 63 and calcMACNew its TAK slot plus 1.
     */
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
        // Same track format as encryptMagTrack(String), with the engine index supplied by the
        // caller; a 12-character track becomes 12 plus the track, 14 digits, then 2 zeros.
        checkNotW9110();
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




    /**
     * 支持限制组PIN输入的接口
     *
     * @param cardNo          卡号
     * @param pinLimitArray   允许的PIN长度
     * @param pinMaxInputTime PIN输入的超时时间(毫秒)，传给PedGetPinBlock
     * @throws Exception
     */
    @JavascriptInterface
    public void inputOnlinePin(String cardNo, byte[] pinLimitArray, int pinMaxInputTime) throws Exception {
        // Same as the two-argument inputOnlinePin, with the timeout passed straight to
        // PedGetPinBlock in milliseconds; it does not start the transaction log or reset
        // failureCount.
        Logger.logInfo(getClass(), "进入inputOnlinePin");
        Logger.logInfo(getClass(), "panBlock为 ***");
        checkNotW9110();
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
        Logger.logInfo(getClass(), "设置卡号为 ***");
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
        iret = securityManager.PedGetPinBlock(1, 1, 0, pinMaxInputTime, p_panBlock, str);
        Logger.logInfo(getClass(), "setPinLengthLimit iRet = " + iret);
    }



    /**
     * Same algorithm as mac(byte[]) but both rounds call encryptDataByindex with macIndex instead
     * of encryptData(3, ...); the return is likewise 8 ASCII hex digits.
     */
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

        return HexUtil.copyOfRange(das.getBytes(), 0, 8);
    }

    /**
     * Receives PIN-entry events from PosSecurityManager while registered and forwards them to
     * keyHelper. It unregisters itself on a PIN block or on error type 131, ending the transaction
     * log each time, so every entry must register it again.
     */
    private class PinEventListener implements PosSecurityManager.EventListener {
        /**
         * Only error type 131 ends the entry: code 65231 sends a null chunk marked final, 64524
         * calls onCancel, both after a beep, and any other code goes to onError. Other types are
         * only logged. A RemoteException from the callback still unregisters and ends the log.
         */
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

        /**
         * The self-check, sensor, info and key-manage events are only logged.
         */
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

        /**
         * Key codes 0..36 beep and go to the callback with 0 as the second argument; anything
         * outside is only logged.
         */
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

        /**
         * Acts only on the first show of an entry (busy). It stores the key count in failureCount
         * for setPinpadLayout. In mode 0 it keeps the device order in cachedKeyBytes and gives the
         * callback a copy with digits 1..9 at positions 0..8 and 0 at position 10, other positions
         * untouched, so keys needs at least 11 entries; mode 1 passes keys unchanged.
         */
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

        /**
         * With keyWriteInProgress false, data is a length byte followed by the PIN block: the
         * block is reported as online PIN result 0 to the EMV core, stored in capkRecords[52] with
         * its length as code, and sent to the callback as ASCII hex text. Example: data 8 followed
         * by 8 bytes gives a 16-character hex string, 16 bytes in the chunk.
         */
        @Override
        public void onPedPinBlockRet(PosSecurityManager manager, int result, byte[] data) {
            String hex = HexUtils.toHexSpaced(data, data.length);
            Logger.logInfo(this.getClass(), "onPedPinBlockRet:" + hex);
            if (!keyWriteInProgress) {
                byte[] pinBlock;
                int pinLen;
                // pinLen must not exceed data.length - 1 or the copy below throws.
                pinLen = data[0];
                pinBlock = new byte[pinLen];
                System.arraycopy(data, 1, pinBlock, 0, pinLen);
                PbocFlow.emvCore.EmvSetOnlinePinResult(0);
                keyManager.capkRecords[52].success = true;
                keyManager.capkRecords[52].data = new byte[pinLen];
                System.arraycopy(pinBlock, 0, keyManager.capkRecords[52].data, 0, pinLen);
                keyManager.capkRecords[52].code = pinLen;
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
                // Raw result, length byte included, goes to the callback unparsed.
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

        /**
         * Does nothing, so the outcome of inputOfflinePin's PedVerifyPlainPin is not forwarded
         * from here.
         */
        @Override
        public void onPedVerifyPin(PosSecurityManager manager, int result, byte[] data) {
        }
    }
}
