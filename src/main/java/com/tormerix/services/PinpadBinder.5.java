package com.tormerix.services;

import android.content.Intent;
import android.content.IntentFilter;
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
	private PedKeyWriter cryptoEngine= new PedKeyWriter();
	private PosSecurityManager securityManager= PosSecurityManager.getDefault();
	private PosSettings keyManager = PosSettings.getInstance();

	private PinEventListener eventListener=new PinEventListener();
	private int keyAreaCount = 1;
	
	
	private PinpadBroadcastReceiver pinpadReceiver= null;
	private boolean autoLoadEnabled =  true;
	private boolean busy=false;
    private boolean keyWriteInProgress=false;
	private int bufferSize = 64;
	private int defaultLength =bufferSize /6;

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
        Logger.logInfo(getClass(), "panBlock为 " + panData);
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
			pinpadReceiver = new PinpadBroadcastReceiver(keyHelper, context);
			IntentFilter filter = new IntentFilter("recvpinblock");
			context.registerReceiver(pinpadReceiver, filter);
			Intent intent = new Intent("startgetpinblock");
			// 待加密金额
			intent.putExtra("amount", PosSettings.getInstance().verifier.amount);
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
			Logger.logInfo(getClass(), "设置卡号为 " + keyManager.cardReader.getPinpadMode());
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

			int pinKeyIndex =  62;
			Logger.logInfo(getClass(), "pinkeyindex = " + pinKeyIndex);
			int iRet = securityManager.PedGetPinBlock(1, pinKeyIndex, 0, 60 * 1000, pinBlock, str);
			Logger.logInfo(getClass(), "setPinLengthLimit iRet = " + iRet);
		}
	}
	
	@JavascriptInterface
	public void inputOnlinePinNew(int mkId, String panData, byte[] lengths) throws Exception{
		Logger.logInfo(getClass(), "进入inputOnlinePin");
		Logger.logInfo(getClass(), "panBlock为 " + panData);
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
		Logger.logInfo(getClass(), "设置卡号为 " + keyManager.cardReader.getPinpadMode());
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
		if (!loadTpkSm4OfArea(areaIndex, masterKeyId))
			throw new Exception(LanguageHelper.getInstance().chooseText("载入TPK失败", "Load TPK failure"));
		Logger.logInfo(getClass(), "进入inputOnlinePinSM4ByArea");
		Logger.logInfo(getClass(), "panBlock为 " + pan);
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
		Logger.logInfo(getClass(), "设置卡号为 " + keyManager.cardReader.getPinpadMode());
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
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.ownerName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		} 
		else {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			if(!LoadKey(2, 62, 4, 62, data.length, data, 0,
					new byte[5]))
				return false;
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.ownerName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		}
	}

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
		if(iRet>0)
		result = true;
		return result;
	}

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
		if(!loadTmkSm4OfArea(areaIndex, masterKeyId))
			return false;
		if (check != null) {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			byte[] chk = HexUtils.parseHex(check, check.length());;
		    if(!LoadKeySM4(2, 62, 4, 62, data.length, data,
					  1, chk))
				return false;
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.ownerName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		} 
		else {
			byte[] data =HexUtils.parseHex(keyStr, keyStr.length());
			if(!LoadKeySM4(2, 62, 4, 62, data.length, data, 0,
					new byte[5]))
				return false;
			addKeyOwner(areaIndex, masterKeyId,4,PosSettings.getInstance().verifier.ownerName);
			return PosKeyManager.saveKey(getKeyId(areaIndex, 4, masterKeyId), 4, keyStr);
		}
	}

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
}
