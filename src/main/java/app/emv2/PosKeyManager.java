/*
 * Stores, reads and deletes key material and its "owner" data as named entries in the terminal's
 * secure key store through a shared PosSecurityManager handle. Each key slot is addressed by a
 * master key ID and a key type, which getKeyFileName or getOwnerFileName turn into an entry name.
 * String and list variants convert to and from GBK bytes and then delegate to the byte-level
 * methods, which run the version checks before touching the store. createEncFile and
 * deleteAllPersistFiles both scan every listed entry and act on those that isActiveKeyFile
 * recognises.
 */
package app.emv2;

import app.i18n.LanguageHelper;
import app.log.Logger;
import com.tormerix.services.ServiceManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 密钥管理类
 *
 */
public class PosKeyManager {
	/**
	 * Used only by createEncKey to produce the 16 random bytes of the protection key.
	 */
	private static PedKeyWriter keygenerator = new PedKeyWriter();
	/**
	 * Every read, write, listing and delete in this class goes through this one handle, so all
	 * methods share the same key store.
	 */
	private static PosSecurityManager securityManager = PosSecurityManager.getDefault();;
	/**
	 * 获取密钥字节形式
	 * @return 密钥,获取不到返回null
	 */
	public  static  byte[] getKey(int mkeyid,int keytype) throws Exception {
       //判断当前内核版本是否符合
      VersionCheck.requireVersionAtLeast("2.0.17_20161222");
      // These two checks come before every call on securityManager in this class.
      VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());

       //获取密钥名称
 	   String framekey=getKeyFileName(mkeyid, keytype);
 	   // 档次中的KEY缓存
 	   PosByteArray passwdOut = new PosByteArray();
 	   // The entry name comes from getKeyFileName, e.g. mkeyid 1 and keytype 2 give "1TMK.key"; a
 	   // result of 0 means the entry was read into passwdOut.
 	   int res = securityManager.PedGetKeyEntry(framekey, passwdOut);
 	   Logger.logInfo(PosKeyManager.class, "SNK密钥获取成功");
 	   if(res==0){
 		  byte[] buf=    passwdOut.buffer;
 		  //解包buffer
 		   return  unwrapKey(buf);
 	   }
	   // Any nonzero result from the store yields null.
	   return null;
	}




	/**
	 * 获取SNK的Owner密钥(字节形式)
	 * @return SNK的Owner密钥,获取不到返回null
	 */
	public  static  byte[] getOwnerKey(int mkeyid,int keytype) throws Exception {

		//判断当前内核版本是否符合
		VersionCheck.requireVersionAtLeast("2.0.17_20161222");
		VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());

		//获取密钥名称
		String frameowner=getOwnerFileName(mkeyid, keytype);
		// 档次中的owner
		PosByteArray passwdOut = new PosByteArray();
		// Reads the separate owner entry, e.g. "owner1TMK.key" for mkeyid 1 and keytype 2, and
		// returns its bytes without unwrapping.
		int res = securityManager.PedGetKeyEntry(frameowner, passwdOut);

		if(res==0){
			return passwdOut.buffer;
		}

		return null;
	}

/**
 * 获取SNK的Owner密钥(String形式)
 * @return SNK的Owner密钥,获取不到返回null
 */
	public  static  String getOwnerKeyString(int mkeyid,int keytype) throws Exception {
		byte[] owernbytes=getOwnerKey( mkeyid,  keytype);
		String ownerstring=null;
		if(owernbytes!=null) {
			try {
				// GBK matches the encoding saveOwnerKey uses, so a string saved there decodes back
				// to the same text.
				ownerstring = new String(owernbytes, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return  ownerstring;
	}

	/**
	 * 获取SNK的Owner密钥(list形式)
	 * @return SNK的Owner密钥,获取不到返回null
	 */
	public  static List<Object> getOwnerKeyList(int mkeyid,int keytype) throws Exception {
		List<Object> list;
		StringBuilder sb = new StringBuilder();
		String data=  getOwnerKeyString(mkeyid, keytype);
		// StringBuilder.append(null) appends the text "null", so a missing owner is logged as
		// "null" before the method returns null.
		Logger.logInfo(PosKeyManager.class, "data列表为 "+sb.append(data));
		if (data == null)
			return null;
		// decodeList is expected to reverse the NestedDataCodec.encodeList call in
		// saveOwnerKeyList.
		list = NestedDataCodec.decodeList(data);
		return list;
	}

	/**
	 * 获取密钥 string形式
	 * @return 密钥,获取不到返回null
	 */
	public  static  String getKeyString(int mkeyid,int keytype) throws Exception {
		byte[] owernbytes=getKey( mkeyid,  keytype);
		String keystring=null;
		if(owernbytes!=null) {
			try {
				keystring = new String(owernbytes, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return  keystring;
	}
	/**
	 * 保存SNK密钥
	 * @param key 密钥数据
	 * @return 返回true保存成功
	 */
	public  static  boolean saveKey(int mkeyid,int keytype, String key) throws Exception {

		// This counts characters, not bytes, and only enforces a minimum of 16. saveKeyBytes
		// repeats the check on the GBK byte length.
		if (key == null||key.length()<16 ){
			Logger.logInfo(PosKeyManager.class, "SaveKey[密钥数据异常，为null或者不为8的倍数]");
			//密钥数据异常
			return false;
		}
		byte[] keys;
		try {
			keys=key.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		// Version checks and the write happen in saveKeyBytes, so a string rejected here never
		// reaches the store.
		return  saveKeyBytes(mkeyid, keytype, keys);

	}
	/**
	 * 保存SNK密钥(byte形式)
	 * @param keys 密钥数据
	 * @return 返回true保存成功
	 */
	public  static  boolean saveKeyBytes(int mkeyid,int keytype, byte[] keys) throws Exception {
		//判断当前内核版本是否符合

		VersionCheck.requireVersionAtLeast("2.0.17_20161222");
		VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());
		Logger.logInfo(PosKeyManager.class, "SaveKey>>>>>>>");
		String key = getKeyFileName(mkeyid, keytype);
		if (keys == null)
			Logger.logInfo(PosKeyManager.class, "SaveKey[key == null]");
		else
		{
			int keylen = keys.length;
			Logger.logInfo(PosKeyManager.class, "SaveKey[key.length] "+ keylen);
		}
		Logger.logInfo(PosKeyManager.class, "key ");

		// Anything shorter than 16 bytes, e.g. a 15-byte array, returns false without writing
		// anything.
		if (keys == null || keys.length < 16)
		{
			Logger.logInfo(PosKeyManager.class, "SaveKey[密钥数据异常，为null或者小于16]");
			//密钥数据异常
			return false;
		}
		Logger.logInfo(PosKeyManager.class, "SaveKey[准备加密数据]");
		//密钥数据封装一层
		byte[] buf=wrapKey(keys);
		// 档次中的KEY缓存
		int res=securityManager.PedSetKeyEntry(key, buf);

		// Returns true only when the store reports 0 for the write.
		return res == 0 ? true : false;
	}


	/**
	 * 保存SNK的Owner密钥(string形式)
	 * @return 返回true保存成功
	 */

	public static boolean saveOwnerKey(int mkeyid,int keytype, String owner) throws Exception {
		byte[] ownernbyte ;
		if (owner == null)
		{
			Logger.logInfo(PosKeyManager.class, "SaveKeyOwner[密钥owner数据异常，为null]");
			//密钥数据异常
			return false;
		}
		try {
			ownernbyte = owner.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
        // The owner text is stored as GBK bytes, so getOwnerKeyString must decode with the same
        // charset.
        return  saveOwnerKeyBytes( mkeyid,  keytype,  ownernbyte);

	}
	/**
	 * 保存SNK的Owner密钥(List形式)
	 * @return 返回true保存成功
	 */

	public static boolean saveOwnerKeyList(int mkeyid,int keytype, List<Object> ownerlist) throws Exception {
		if (ownerlist == null)
		{   Logger.logInfo(PosKeyManager.class, "SaveKeyOwner[密钥owner数据异常，为null]");
			//密钥数据异常
			return false;
		}
		StringBuilder sb = new StringBuilder();
		String data=  ownerlist.toString();
		Logger.logInfo(PosKeyManager.class, "owner列表为 "+sb.append(data));
		// The list is flattened into one string by NestedDataCodec, then stored as GBK text
		// through saveOwnerKey.
		String ownerstring=NestedDataCodec.encodeList(ownerlist);
		return  saveOwnerKey( mkeyid,  keytype,  ownerstring);

	}
	/**
	 * 保存SNK的Owner密钥(byte形式)
	 * @return 返回true保存成功
	 */

	public static boolean saveOwnerKeyBytes(int mkeyid,int keytype, byte[] ownernbyte) throws Exception {
		//判断当前内核版本是否符合
		VersionCheck.requireVersionAtLeast("2.0.17_20161222");

		VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());
		String owner = getOwnerFileName(mkeyid, keytype);
		if (ownernbyte == null)
		{
			Logger.logInfo(PosKeyManager.class, "SaveKeyOwner[密钥owner数据异常，为null]");
			//密钥数据异常
			return false;
		}
		// 档次中的KEY缓存
		int res=securityManager.PedSetKeyEntry(owner, ownernbyte);

		return res == 0 ? true : false;
	}


	/**
	 * 创建根密钥，如果不存在文件件时，创建一个
	 */
	public static void createEncFile() throws Exception
	{

		Logger.logInfo(PosKeyManager.class, "createEncFile");

		//文件保护密钥
		String filename = "ENCKEY.key";
		VersionCheck.requireVersionAtLeast("2.0.17_20161222");
		VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());
		PosByteArray passwdOut1 = new PosByteArray();
		int ress = securityManager.PedGetKeyEntry(filename, passwdOut1);
		// An existing ENCKEY.key of exactly 16 bytes means nothing is done. A missing entry or any
		// other length falls through to the scan.
		if (ress == 0 && passwdOut1.len == 16) {
			Logger.logInfo(PosKeyManager.class, "已经存在ENCKEY文件");
			return;
		} else {
			boolean ensureDelete = true;
			//查询刷卡终端所有有使用的文件，遍历判断
			String[] allfile = securityManager.PedListKeyEntry("");
			if (allfile != null)
			{
				int libSize = allfile.length;
				Logger.logInfo(PosKeyManager.class, "allFiles.length"+ libSize);
				for (String onefile :allfile)
				{
					Logger.logInfo(PosKeyManager.class, "deleteAllPersistFiles["+onefile+"]");
					//遍历判断
					if(isActiveKeyFile(onefile)){
						Logger.logInfo(PosKeyManager.class, "存在使用中的密钥文件,终端在format之前不创建安全保护密钥");
						ensureDelete =false;
					}
				}
			}
			//删除遍历完，没有使用文件
			if(ensureDelete) {
				// Reached when no active key entry was found, including when the listing returned
				// null.
				createEncKey();
			}
		}
	}

	/**
	 * 创建保护key
	 * @throws Exception
	 */
	private  static  void  createEncKey() throws Exception {

		VersionCheck.requireVersionAtLeast("2.0.17_20161222");
		VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());
		Logger.logInfo(PosKeyManager.class, "createEncKey");
		String filename = "ENCKEY.key";
        //KEY内容

 		PosByteArray keyarray =keygenerator.generateRandom(16);

			Logger.logInfo(PosKeyManager.class, "保护密钥成功生成");


 		// A null result or any length other than 16 throws an exception with a localized message
 		// instead of storing a partial key.
 		if (keyarray == null || keyarray.len != 16) {
 			Logger.logInfo(PosKeyManager.class, "保护密钥生成失败");
 			throw new Exception(LanguageHelper.getInstance().chooseText("保护密钥生成失败", "Failed to protect key generation"));
 		} else {
 			// Overwrites or creates ENCKEY.key. A nonzero result throws, so callers of
 			// createEncFile see the failure.
 			int res = securityManager.PedSetKeyEntry(filename, keyarray.buffer);
			if (res != 0) {
				Logger.logInfo(PosKeyManager.class, "保护密钥载入失败");
				throw new Exception(LanguageHelper.getInstance().chooseText("保护密钥载入失败", "Failed to protect key load"));
			}else{
				Logger.logInfo(PosKeyManager.class, "保护密钥载入成功!!!");
			}
		}

	}


	/**
	 * 删除所有持久化文件
	 */
	public static void deleteAllPersistFiles() throws Exception {
		VersionCheck.requireVersionAtLeast("2.0.17_20161222");
		VersionCheck.requireSupported(ServiceManager.getInstence().getSecurityFound());
		Logger.logInfo(PosKeyManager.class, "----deleteAllPersistFiles----");

		String[] needDeleteFiles = securityManager.PedListKeyEntry("");
		if (needDeleteFiles != null)
		{
			int libSize = needDeleteFiles.length;
			Logger.logInfo(PosKeyManager.class, "needDeleteFiles.length"+ libSize);
			for (String file1 :needDeleteFiles)
			{
				Logger.logInfo(PosKeyManager.class, "deleteAllPersistFiles["+file1+"]");
				// Only names matched by isActiveKeyFile are deleted. "owner1TMK.key" contains
				// "TMK.key" and goes, while "1SNK.key" and "ENCKEY.key" stay.
				if(isActiveKeyFile(file1)) {
					Logger.logInfo(PosKeyManager.class, "执行删除");
					securityManager.PedDeleteKeyEntry(file1);
				}
			}
		}else {
			Logger.logInfo(PosKeyManager.class, "needDeleteFiles为null");
		}
	}

	/**
	 * 获取保存文件名
	 * @param mKeyID    主密钥ID
	 * @param keyType   密钥类型
	 * @return          密钥名
	 */
	public static String getKeyFileName(int mKeyID, int keyType)
	{
		// The ID comes first, then the type suffix, e.g. mKeyID 3 with keyType 16 gives
		// "3SNK.key".
		String fileName = mKeyID + "";
		switch (keyType)
		{
			case 16:
				fileName += "SNK.key";
				break;
			case 1:
				fileName += "TLK.key";
				break;
			case 2:
				fileName += "TMK.key";
				break;
			case 3:
				fileName += "TPK.key";
				break;
			case 4:
				fileName += "TAK.key";
				break;
			case 5:
				fileName += "TDK.key";
				break;
			case 6:
				fileName += "TEK.key";
				break;
			// An unknown type such as 9 with mKeyID 7 gives "7.key", so every unknown type for one
			// ID shares a single entry.
			default:
				Logger.logInfo(PosKeyManager.class, "getFileName[传入异常KeyType]");
				fileName += ".key";
				break;
		}
		Logger.logInfo(PosKeyManager.class, "getFileName >>>>>"+fileName);
		return fileName;
	}

	/**
	 * 获取owner文件名
	 * @param mKeyID    主密钥ID
	 * @param keyType   密钥类型
	 * @return          密钥名
	 */
	public static String getOwnerFileName(int mKeyID, int keyType)
	{
		// The "owner" prefix keeps owner entries apart from key entries of the same ID and type,
		// e.g. "owner3SNK.key" versus "3SNK.key".
		String fileName = "owner" + mKeyID;
		switch (keyType)
		{
			case 16:
				fileName += "SNK.key";
				break;
			case 1:
				fileName += "TLK.key";
				break;
			case 2:
				fileName += "TMK.key";
				break;
			case 3:
				fileName += "TPK.key";
				break;
			case 4:
				fileName += "TAK.key";
				break;
			case 5:
				fileName += "TDK.key";
				break;
			case 6:
				fileName += "TEK.key";
				break;
			default:
				Logger.logInfo(PosKeyManager.class, "getOwnerFileName[传入异常KeyType]");
				fileName += ".key";
				break;
		}

		Logger.logInfo(PosKeyManager.class, "getOwnerFileName >>>>>"+fileName);
		return fileName;
	}

	/**
	 *  遍历文件是否是密钥文件
	 * */
	private static boolean isActiveKeyFile(String f){
		// The substring test also matches owner entries, because their names end with the same
		// suffix. SNK and ENCKEY entries never match.
		if(f.contains("TLK.key"))
			return true;
		if(f.contains("TMK.key"))
			return true;
		if(f.contains("TAK.key"))
			return true;
		if(f.contains("TDK.key"))
			return true;
		if(f.contains("TEK.key"))
			return true;
		if(f.contains("TPK.key"))
			return true;

		return false;
	}


	/*
	 密钥解包
	 */

	private  static byte[]  unwrapKey(byte[] buf) throws Exception {
        // Returns the same array, so stored bytes and returned bytes are identical.
        return  buf;
	}

	/*
	  密钥加包
	 */
	private  static byte[]  wrapKey(byte[] keys) throws Exception {
        // Returns the same array, so the stored entry holds the caller's bytes as given.
        return  keys;
	}

}
