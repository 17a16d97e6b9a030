/*
 * Runs CPU-card operations through the Bluetooth reader inherited from BaseCardUtil. Each public
 * method sends a fixed sequence of hex command strings with sendApdu and slices the replies by
 * position, usually after cutting each reply's trailing 4 hex chars. Most methods begin with the
 * "62" command and the DF01 selection, and end with unReset to release the card. ReadCPUCardInfo
 * stores randomBlock and divisorSeed on the shared singleton, and InitWriteCPUCardGas copies them
 * into its result, so the read has to come first. Write0AFile, WriteCommonFile and WriteCPUCardGas
 * fetch a random number from the card, compute a MAC over the command with PBOC3DES, and append
 * the MAC's first 8 hex chars.
 */
package com.sollanex.tkb.btjar.gasutils;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.sollanex.tkb.btjar.utils.PBOC3DES;

import java.util.Hashtable;

/**
 * CPU卡操作类
 *
 * <pre>
 * <b>CPU卡数据读写操作类</b>
 *
 * &nbsp;&nbsp;&nbsp;&nbsp;所有接口均是同步操作，因此请勿在UI主线程中调用，导致UI界面卡顿或出现未响应对话框
 * </pre>
 */
public class CPUCardUtil extends BaseCardUtil {
	/**
	 * 读卡时获取的随机数
	 */
	private byte[] randomBlock = new byte[8];
	/**
	 * 分散种子
	 */
	private byte[] divisorSeed = new byte[8];
	/**
	 * 余额
	 */
	private static final byte[] money_no = new byte[4];

	private static final String TAG = "CPUCardUtil";

	// 单例模式
	private CPUCardUtil() {
	};

	/**
	 * This instance is created lazily, and every caller of getInstrance shares it, together with
	 * the randomBlock and divisorSeed it holds.
	 */
	private static CPUCardUtil cpuCardUtil = null;

	public static CPUCardUtil getInstrance() {
		if (cpuCardUtil == null) {
			cpuCardUtil = new CPUCardUtil();
		}

		return cpuCardUtil;
	}

	/**
	 * 建立应用数据标识，钱包
	 * 
	 * @param money
	 *            钱包金额，整数(元)
	 * @param mac
	 *            MAC验证数据
	 * @return 分散种子|随机数|钱包金额|MAC|密文 的HEX字符串
	 * @throws CardException
	 */

	public String InitWriteCPUCardGas(int money, String mac)
			throws CardException {
		StringBuilder tmpstr = new StringBuilder();

		// The amount arrives in whole yuan and is scaled by 100, so 25 becomes 2500. Inputs above
		// 21474836 overflow int.
		money = money * 100;

		// Every public operation of this class starts with this check. It throws code 9998 before
		// anything is sent if the helper is missing or not connected.
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}
		String sMid = "6f00A4000002DF01";

		tmpstr.append(bThHelper.sendApdu("62", waitTime, false));
		/* 连接CPU */
		tmpstr.append(bThHelper.sendApdu(sMid, waitTime, false));
		/* 透传数据 */
		sMid = "6f00200000021234";
		tmpstr.append(bThHelper.sendApdu(sMid, waitTime, false));
		sMid = "6f805000";
		/* 包装APDU指令 */
		sMid = sMid + "02" + "0B" + "02" + ByteUtil.hexToStr(ByteUtil.intToHex(money, 4)) + mac;
		/* 透传包装数据 */
		tmpstr.setLength(0);
		// Clearing tmpstr means only the reply to this last command is parsed; the three earlier
		// replies are collected and then dropped.
		tmpstr.append(bThHelper.sendApdu(sMid, waitTime, false));
		/* 数据解析 */
		byte[] reqdatas = ByteUtil.hexStr2Byte(tmpstr.substring(0,
				tmpstr.length() - 4));
		// reqdatas is the reply minus its trailing 4 hex chars. The result bytes are laid out as
		// 0–7 divisorSeed, 8–15 randomBlock, 16–19 amount, the MAC from 20 and the ciphertext from
		// 26. A ciphertext longer than 16 bytes makes arraycopy throw
		// ArrayIndexOutOfBoundsException.
		byte[] retdata = new byte[42];
		// divisorSeed and randomBlock hold whatever the last ReadCPUCardInfo on this instance
		// stored, so that read must precede this call.
		System.arraycopy(divisorSeed, 0, retdata, 0, divisorSeed.length);
		/* 随机数 使用读卡时返回随机数 */
		System.arraycopy(randomBlock, 0, retdata, 8, randomBlock.length);
		/* 钱包金额 */
		System.arraycopy(ByteUtil.intToHex(money, 4), 0, retdata, 16, 4);
		/* MAC */
		System.arraycopy(ByteUtil.hexStr2Byte(mac.trim()), 0, retdata, 20,
				ByteUtil.hexStr2Byte(mac.trim()).length);
		/* 密文 */
		System.arraycopy(reqdatas, 0, retdata, 26, reqdatas.length);

		return ByteUtil.hexToStr(retdata);
	}

	/**
	 * 读取CPU卡基础数据
	 *
	 * @return Hashtable<String, String>数据包含：<br/>
	 *         "CardNo":[8B]<br/>
	 *         "GasRandom"：[充气的随机数12B]<br/>
	 *         "HSMInfo"：[32B，分散种子、随机数及16B数据]<br/>
	 *         "Money"：[4B，固定为0] "CardType":[1B]
	 * @throws CardException
	 */
	public Hashtable<String, String> ReadCPUCardInfo() throws CardException {
		Hashtable<String, String> maphasht = new Hashtable<String, String>();

		StringBuilder tmpstr = new StringBuilder();
		String sMid = "62";

		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 读取基础信息，获取IC卡ID */
		sMid = "6f00B08A0C08";// 发指令
		String rsp = bThHelper.sendApdu(sMid, waitTime, false);
		// Each reply has its trailing 4 hex chars cut before appending, so tmpstr holds only data,
		// in the order the commands were sent.
		tmpstr.append(rsp.substring(0, rsp.length() - 4));
		sMid = "6f00B0950801";// 发指令
		rsp = bThHelper.sendApdu(sMid, waitTime, false);
		tmpstr.append(rsp.substring(0, rsp.length() - 4));
		sMid = "6f00B08A230C";// 发指令
		rsp = bThHelper.sendApdu(sMid, waitTime, false);
		tmpstr.append(rsp.substring(0, rsp.length() - 4));
		sMid = "6f00B0880010";// 发指令
		rsp = bThHelper.sendApdu(sMid, waitTime, false);
		tmpstr.append(rsp.substring(0, rsp.length() - 4));

		sMid = "6f805C000204";// 发指令
		rsp = bThHelper.sendApdu(sMid, waitTime, false);
		tmpstr.append(rsp.substring(0, rsp.length() - 4));
		sMid = "6f0084000008";
		/* 透传数据 */
		rsp = bThHelper.sendApdu(sMid, waitTime, false);
		// This random number is kept in the buffer and also sent back inside the next command, so
		// these two commands must stay in this order.
		String random = rsp.substring(0, rsp.length() - 4);
		tmpstr.append(random);

		String apduhex = "6f0088000208" + random;
		rsp = bThHelper.sendApdu(apduhex, waitTime, false);
		tmpstr.append(rsp.substring(0, rsp.length() - 4));

		// Byte offsets into the joined data are 0–7 card number, 8 card type, 9–20 gas random,
		// 21–28 randomBlock, 29–36 divisorSeed, and 41–56 the 16 trailing HSM bytes. Bytes 37–40
		// are not used.
		byte[] tmpdata = ByteUtil.hexStr2Byte(tmpstr.toString());

		// Any slicing failure, such as joined data shorter than the 57 bytes these offsets need,
		// is caught and rethrown as code -1.
		try {
			byte[] cardid = new byte[8];
			System.arraycopy(tmpdata, 0, cardid, 0, cardid.length);

			byte[] Gasrandom = new byte[12];
			System.arraycopy(tmpdata, 9, Gasrandom, 0, Gasrandom.length);

			// These two copies overwrite the instance fields that InitWriteCPUCardGas later places
			// in its result.
			System.arraycopy(tmpdata, 21, randomBlock, 0, randomBlock.length);
			System.arraycopy(tmpdata, 29, divisorSeed, 0, divisorSeed.length);

			/* HSM信息：分散种子 + 随机数 + 16字节数据 */
			byte[] HSMInfo = new byte[32];
			System.arraycopy(divisorSeed, 0, HSMInfo, 0, divisorSeed.length);
			System.arraycopy(randomBlock, 0, HSMInfo, 8, randomBlock.length);
			System.arraycopy(tmpdata, 41, HSMInfo, 16, 16);

			maphasht.put("CardNo", ByteUtil.hexToStr(cardid));

			/* 充气的随机数12字节 */
			maphasht.put("GasRandom", ByteUtil.hexToStr(Gasrandom));
			maphasht.put("HSMInfo", ByteUtil.hexToStr(HSMInfo));

			// Money always comes from the static money_no, which nothing in this class writes.
			maphasht.put("Money", ByteUtil.hexToStr(money_no));
			maphasht.put("CardType", ByteUtil.hexToStr(tmpdata,8,1));

			unReset();

			return maphasht;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CardException("-1", "\u672a\u77e5\u9519\u8bef");
		}
	}

	/**
	 * 写入文件
	 *
	 * @param fid
	 *            文件ID
	 * @param data
	 *            以HEX格式写入的数据，最长251B
	 * @param mac
	 *            文件Key
	 * @throws CardException
	 */
	public void Write0AFile(int fid, String data, String mac)
			throws CardException {
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		// The key must be exactly 32 hex chars (16 bytes), or code 1015 is thrown.
		if (mac == null || mac.length() != 32) {
			String errorCode = "1015";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		// data is hex, so 502 chars is the 251-byte limit. Empty or null data gives code 1014.
		if (data == null || data.length() == 0 || data.length() > 502) {
			String errorCode = "1014";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		StringBuilder tmpstr = new StringBuilder();
		String sMid = "62";

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 写入文件，获取随机数 */
		sMid = "6f0084000004";// 发指令
		tmpstr.append(bThHelper.sendApdu(sMid, waitTime, false));
		// With no usable challenge, the method releases the card and throws without writing.
		if (tmpstr.length() < 8) {
			unReset();
			throw new CardException("-1", "\u672a\u77e5\u9519\u8bef");
		}
		/* 计算MAC */
		String tmpmac = "04D68A"
				+ ByteUtil.hexToStr(ByteUtil.intToHex(fid, 1))
				+ ByteUtil.hexToStr(ByteUtil.intToHex(data.length() / 2 + 4, 1))
				+ data;
		// The length byte counts the data bytes plus the 4-byte MAC appended below. For example,
		// 20 hex chars of data give 10 + 4 = 14, and the 251-byte maximum gives 255, which still
		// fits in one byte. The random-number reply, minus its trailing 4 chars and padded with
		// eight zero chars, is the first MAC input: a 12-char reply yields 8 + 8 = 16 hex chars.
		String ttmac = PBOC3DES.PBOC_3DES_MAC(tmpstr.substring(0,
				tmpstr.length() - 4) + "00000000", tmpmac, mac, PBOC3DES.HEX);

		// A MAC of 8 chars or fewer releases the card and throws. Otherwise only its first 8 hex
		// chars (4 bytes) are used.
		if (ttmac == null || ttmac.length() <= 8) {
			unReset();
			throw new CardException("-1", "\u672a\u77e5\u9519\u8bef");
		}
		ttmac = ttmac.substring(0, 8);

		/* 构造指令写入文件 */
		tmpstr.setLength(0);
		// The command sent is the MAC input itself with the 8-char MAC appended. Its reply is
		// stored but not inspected.
		tmpstr.append(bThHelper.sendApdu("6f" + tmpmac + ttmac, waitTime,
				false));

		unReset();
		return;
	}

	/**
	 * 写入CPU卡充气信息
	 *
	 * @param gasinfo
	 *            充气信息
	 * @param cdnInfo
	 *            计算MAC的密钥，32位HEX
	 * @param mab
	 *            写入0A文件的数据
	 * @return 0表示数据写卡成功 <br/>
	 *         -1表示文件写入失败<br/>
	 *         -2表示0A文件写入失败
	 * @throws CardException
	 */
	public int WriteCPUCardGas(String gasinfo, String cdnInfo, String mab)
			throws CardException {
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		// Only emptiness is checked for gasinfo and mab, not their lengths.
		if (gasinfo == null || gasinfo.length() == 0 || mab == null
				|| mab.length() == 0) {
			String errorCode = "1014";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		if (cdnInfo == null || cdnInfo.length() != 32) {
			String errorCode = "1015";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		StringBuilder tmpstr = new StringBuilder();
		/* 写入充气信息 */
		String sMid = "6f805200000B" + gasinfo;

		// The gas information is sent first, before the DF01 selection that starts both protected
		// writes.
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 写入文件，获取随机数 */
		sMid = "6f0084000004";// 发指令
		tmpstr.append(bThHelper.sendApdu(sMid, waitTime, false));
		String ttmac = null;
		/* 计算MAC */
		if (tmpstr.length() >= 8) {
			ttmac = PBOC3DES.PBOC_3DES_MAC(tmpstr.substring(0,
					tmpstr.length() - 4) + "00000000", "04D695080511", cdnInfo,
					PBOC3DES.HEX);
			if (ttmac != null && ttmac.length() > 8) {
				ttmac = ttmac.substring(0, 8);
			}
		}
		// ret ends as 0 when both MACs were computed, -1 if only the first failed, and -2 whenever
		// the second failed, even if the first failed too. The card's replies to the two writes
		// are not checked.
		int ret = 0;

		if (ttmac != null && ttmac.length() >= 8) {
			// The same fixed header that went into the MAC is sent here, followed by the 4-byte
			// MAC.
			bThHelper.sendApdu("6f04D695080511" + ttmac, waitTime, false);
		} else {
			ret = -1;
		}
		/* 连接CPU */
		bThHelper.sendApdu("6f00A4000002DF01", waitTime, false);
		/* 写入文件，获取随机数 */
		tmpstr.setLength(0);
		// The second write asks for a new random number and computes its MAC from it, so the two
		// MACs never share a random number.
		tmpstr.append(bThHelper.sendApdu("6f0084000004", waitTime, false));
		ttmac = null;
		if (mab != null && tmpstr.length() >= 8) {
			ttmac = PBOC3DES.PBOC_3DES_MAC(tmpstr.substring(0,
					tmpstr.length() - 4) + "00000000", "04D68A23" + "10" + mab,
					cdnInfo, PBOC3DES.HEX);
			if (ttmac != null && ttmac.length() > 8) {
				ttmac = ttmac.substring(0, 8);
			}
		}

		if (ttmac != null && ttmac.length() >= 8) {
			// mab goes unchanged into both the MAC input and the sent command.
			bThHelper.sendApdu("6f04D68A2310" + mab + ttmac, waitTime, false);
		} else {
			ret = -2;
		}

		unReset();
		return ret;
	}

	/**
	 * 写入CPU卡公共区数据
	 *
	 * @param fid
	 *            文件ID
	 * @param data
	 *            以HEX格式写入的数据，最长251B
	 * @param creditKey
	 *            分散密钥
	 * @throws CardException
	 */
	public void WriteCommonFile(int fid, String data, String creditKey)
			throws CardException {
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		if (creditKey == null || creditKey.length() != 32) {
			String errorCode = "1015";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		if (data == null || data.length() == 0 || data.length() > 502) {
			String errorCode = "1014";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		StringBuilder tmpstr = new StringBuilder();
		String sMid = "62";

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 写入文件，获取随机数 */
		sMid = "6f0084000004";// 发指令
		tmpstr.append(bThHelper.sendApdu(sMid, waitTime, false));
		// As in Write0AFile, a reply under 8 chars leaves no random number once its trailing 4 are
		// cut, so the card is released and -1 is thrown.
		if (tmpstr.length() < 8) {
			unReset();
			throw new CardException("-1", "\u672a\u77e5\u9519\u8bef");
		}
		/* 计算MAC */
		String tmpmac = "04D695"
				+ ByteUtil.hexToStr(ByteUtil.intToHex(fid, 1))
				+ ByteUtil.hexToStr(ByteUtil.intToHex(data.length() / 2 + 4, 1))
				+ data;
		// This follows the same sequence and checks as Write0AFile. Only the fixed command header
		// and the key argument differ, and the length byte again counts the data plus the 4-byte
		// MAC.
		String ttmac = PBOC3DES.PBOC_3DES_MAC(tmpstr.substring(0,
				tmpstr.length() - 4) + "00000000", tmpmac, creditKey,
				PBOC3DES.HEX);
		if (ttmac == null || ttmac.length() <= 8) {
			unReset();
			throw new CardException("-1", "\u672a\u77e5\u9519\u8bef");
		}
		ttmac = ttmac.substring(0, 8);

		/* 构造指令写入文件 */
		tmpstr.setLength(0);
		tmpstr.append(bThHelper.sendApdu("6f" + tmpmac + ttmac, waitTime,
				false));
		unReset();

		return;
	}

	/**
	 * 读取CPU卡的余额
	 *
	 * @return CPU卡余额，若返回-1表示读取失败
	 * @throws CardException
	 */
	public int getBalance() throws CardException {
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		String sMid = "62";

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 读取基础信息，获得卡余额信息 */
		sMid = "6f805C000204";
		String rt = bThHelper.sendApdu(sMid, waitTime, false);
		// -1 is returned only when ByteUtil.hexStr2Byte yields null. Otherwise the first 4 bytes
		// of the raw reply are read as the balance.
		int retv = -1;

		byte[] vl = ByteUtil.hexStr2Byte(rt);
		if (vl != null) {
			retv = ByteUtil.hexToInt(vl,0,4);
		}
		unReset();
		return retv;
	}

	/**
	 * 取CPU卡混合传输卡号、随机数
	 *
	 * @return CPU卡混合传输卡号、随机数
	 * @throws CardException
	 */
	public String getCDNAndRandom() throws CardException {
		StringBuilder result = new StringBuilder();

		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		String sMid = "62";

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		sMid = "6f00B0880010";
		/* 获取随机数 */
		String tmp = bThHelper.sendApdu(sMid, waitTime, false);
		// The first 32 hex chars of the reply are swapped as two 16-char halves, so AB becomes BA
		// where A and B are 8 bytes each. A reply shorter than 32 chars throws
		// StringIndexOutOfBoundsException.
		result.append(tmp.substring(16, 32));
		result.append(tmp.substring(0, 16));

		sMid = "6f0084000008";
		/* 透传数据 */
		tmp = bThHelper.sendApdu(sMid, waitTime, false);
		String random = tmp.substring(0, tmp.length() - 4);
		result.append(random);

		// The random number just read is echoed inside this command, as in ReadCPUCardInfo.
		String apduhex = "6f0088000208" + random;
		tmp = bThHelper.sendApdu(apduhex, waitTime, false);

		result.append(tmp.substring(0, tmp.length() - 4));
		// A complete result is 64 hex chars (32 bytes) and is returned directly. Only the null
		// path calls unReset.
		if (result.length() == 64) {
			return result.toString();
		}

		unReset();
		return null;
	}

	/**
	 * 读取CPU卡的实际卡类型
	 *
	 * @return CPU卡类型，1字节HEX字符串，读取失败返回null
	 * @throws CardException
	 */
	public String getCardType() throws CardException {
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		String sMid = "62";

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 读取基础信息，获得卡类型 */
		sMid = "6f00B0950801";
		String rt = bThHelper.sendApdu(sMid, waitTime, false);

		// The card type is the first byte of the reply. A null from hexStr2Byte gives null.
		byte[] vl = ByteUtil.hexStr2Byte(rt);
		if (vl == null) {
			rt = null;
		}else {
			rt = ByteUtil.hexToStr(vl,0,1);
		}

		unReset();
		return rt;
	}

	/**
	 * 读取CPU的PAY随机数
	 *
	 * @return 随机数
	 * @throws CardException
	 */

	public String getPayRandom() throws CardException {
		if (bThHelper == null || !bThHelper.isConnected()) {
			String errorCode = "9998";
			String errorMsg = CardErrorUtil.getErrorMsg(errorCode);
			throw new CardException(errorCode, errorMsg);
		}

		String sMid = "62";

		bThHelper.sendApdu(sMid, waitTime, false);
		/* 连接CPU */
		sMid = "6f00A4000002DF01";
		bThHelper.sendApdu(sMid, waitTime, false);
		/* 读取基础信息，获得PAY随机数 */
		sMid = "6f00B08A230C";
		String rt = bThHelper.sendApdu(sMid, waitTime, false);

		// The PAY random number is the first 12 bytes of the reply, returned as hex. A null from
		// hexStr2Byte gives null.
		byte[] vl = ByteUtil.hexStr2Byte(rt);
		if (vl == null) {
			rt = null;
		}else {
			rt = ByteUtil.hexToStr(vl,0,12);
		}

		unReset();
		return rt;
	}
}
