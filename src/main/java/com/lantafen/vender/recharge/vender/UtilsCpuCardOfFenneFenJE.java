/*
 * Runs one recharge of a gas CPU card. It checks the card, reads its type, number, price type and
 * price dates, and asks the server for prices and a write key. When needed it writes new price
 * data to the card, then asks the server for recharge data, writes that data to the card and
 * reports the outcome. startRecharge runs these steps in a fixed order and returns early if the
 * card check, read, random fetch, price write or init fails, posting an error code to mhWnd. The
 * two server callbacks share state with the card writers: onHRspUPrice sets mWriteCardKey and,
 * through updatePriceData, the price flags and the static fields of UtilsDataCPUJE, while
 * onResponseRecharge sets the fields that WriteCardData uses. getUpdatePriceType compares the
 * server's rule type and price date with what ReadCardData read from the card to choose which
 * price block, if any, to rewrite.
 */
package com.lantafen.vender.recharge.vender;

import android.util.Log;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utils.UtilsCard;
import com.lantafen.utils.UtilsDataCPUJE;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.vender.recharge.base.BaseFenneFenCPUCardRecharge;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 中国燃气CPU卡充值
 */
public class UtilsCpuCardOfFenneFenJE extends BaseFenneFenCPUCardRecharge {

	private static final String TAG = "CpuChargeZR";
	/**
	 * 是否拿到最新的价格数据(默认没有)
	 */
	private boolean mbHasNewPrice = false;
	/**
	 * 判断是否需要更新新的阶梯价格信息
	 */
	private boolean updateLevPrice = false;
	/**
	 * 判断是否需要更新新的固定价格信息
	 */
	private boolean updateFixPrice = false;
	/**
	 * 写卡是否是开户
	 */
	private boolean isOpenCardType = false;
	/**
	 * 卡内价格类型
	 */
	private String cardPriceType = null;
	/**
	 * 卡内固定价格日期
	 */
	private String fixedDate = null;
	/**
	 * 卡内阶梯价格日期
	 */
	private String levelDate = null;
	/**
	 * 卡内上表标志 op1，默认00
	 */
	private String op1 = "00";

	public UtilsCpuCardOfFenneFenJE(UtilsBeanRecharge beanCharge) {
		super(beanCharge);
	}

	/**
	 * 初始化CPU卡数据
	 */
	private boolean InitCardData() {
		// mPayMoney is parsed as a float and truncated toward zero, so "50.9" gives 50; a
		// non-numeric string throws NumberFormatException here.
		float temp = Float.valueOf(mPayMoney);
		int iBalance = (int) temp;
		String strVenderID = mOpCard.GetTerminalID();
		String datamac1 = mOpCard.InitWriteCPUCardGas(mhWnd, iBalance, strVenderID);
		// mWriteInfo is set even when the card returns null or an empty string; only the return
		// value tells the caller whether initialisation worked.
		mWriteInfo = datamac1;
		if (datamac1 != null && !"".equals(datamac1)) {
			return true;
		}
		EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_INIT_ERR);
		return false;
	}

	/**
	 * 判断是否可以充值
	 *
	 * @param hashTable
	 */
	private boolean allowToBuyGas(Hashtable<String, String> hashTable,
								  boolean bIsOpenCard) {

		// Money is a hex string, so "000000C8" gives 200. Only a zero balance lets the card go on;
		// any positive balance is refused with ECHG_CPU_READ_BALANCE, and a negative parse (a
		// leading minus sign) is reported as a read error.
		int iCurrMoney = Integer.valueOf(hashTable.get("Money"), 16);
		if (iCurrMoney == 0) {
			return setReadCardInfo(hashTable, bIsOpenCard);
		}
		else if (iCurrMoney > 0) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE);
			return false;
		}
		else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_BALANCE_ERR);
			return false;
		}
	}

	/**
	 * 获取卡的CDN与随机数
	 */
	private boolean getCPUCardCDNAndRandom() {
		// A one-element array serves as an out parameter: GetCDNAndRandom fills slot 0, and
		// mCsnRandom is updated only when the call reports success.
		String[] guidCDN = { "" };
		boolean bRet = mOpCard.GetCDNAndRandom(mhWnd, guidCDN);
		if (bRet == true) {
			mCsnRandom = guidCDN[0];
		}
		return bRet;
	}

	/**
	 * 重新写入随机数
	 */
	private final boolean reWriteCPUCardinfo() {

		// Used after WriteCPUCardGas returns -2: the recharge counts as applied only if the card
		// balance already equals the paid amount.
		int mBalance = mOpCard.GetBalance(mhWnd);
		// Unlike InitCardData, which goes through Float, this parse needs a whole-number string
		// such as "50"; "50.0" throws NumberFormatException.
		int iPayMoney = Integer.valueOf(mPayMoney);

		if (mBalance != iPayMoney) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_GASCOUNT_ERR);
			return false;
		}

		// Up to three attempts. The write's own result is not used; success is judged only by
		// reading the pay random back from the card and comparing it with mNewGasRandom from the
		// recharge response.
		for (int i = 0; i < 3; i++) {
			// 重写随机数，直至与卡内随机数一致
			writeCPU0AFile(0x23, mNewGasRandom, mWriteCardKey);
			String strGasRandomCard = mOpCard.GetPayRandom(mhWnd);
			if (mNewGasRandom.equals(strGasRandomCard)) {
				return true;
			}
		}

		EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_RANDOM_ERR);

		return false;
	}

	private boolean setReadCardInfo(Hashtable<String, String> hashTable,
									boolean bIsOpenCard) {
		// The number on the card must equal the expected mCardNo. Only then are the HSM info, the
		// old gas random and the open-card flag kept in shared fields; startRecharge later reads
		// mbIsOpenCard to decide on the open-flag write.
		if (mCardNo.equals(hashTable.get("CardNo"))) {
			mReadInfo = hashTable.get("HSMInfo");
			mCardNo = hashTable.get("CardNo");
			mOldGasRandom = hashTable.get("GasRandom");
			mbIsOpenCard = bIsOpenCard;
			return true;
		} else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_CARDNO_ERR);
			return false;
		}
	}

	/**
	 * Thin wrappers that pass mhWnd to the card driver; iStartByte is the byte offset inside the
	 * target file.
	 */
	private boolean writeCPU0AFile(int iStartByte, String strInfo,
								   String strInfoKey) {
		boolean bRet = mOpCard.WriteCPU0AFile(mhWnd, iStartByte, strInfo,
				strInfoKey);
		return bRet;
	}

	private boolean writeCPUCommonFile(int iStartByte, String strInfo,
									   String strInfoKey) {
		boolean bRet = mOpCard.WriteCPUCommonFile(mhWnd, iStartByte, strInfo,
				strInfoKey);
		return bRet;
	}

	/**
	 * 读卡认证<br>
	 * 区分收费卡(0x11)、首次开户卡(0x10)、补气卡(0x12)<br>
	 */
	public boolean ReadCardData() {
		Hashtable<String, String> hashTable;
		int iCardType = 0;
		boolean bIsOpenCard = false;
		boolean bCanBuy = false;
		hashTable = mOpCard.ReadCPUCardInfo(mhWnd);
		if (hashTable == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_ERR);
			return false;
		}
		// These four reads happen before the card type is checked, so cardPriceType, fixedDate,
		// levelDate and op1 hold this card's values for getUpdatePriceType and
		// UpdateCardPriceInfo; the two dates are four-byte fields at 0x32 and 0x59 of the 0A file.
		cardPriceType = mOpCard.ReadCPU0AFile(mhWnd, 0x5F, 1);// 读取存储价格类型(有效长度:1字节)
		fixedDate = mOpCard.ReadCPU0AFile(mhWnd, 0x32, 4);
		levelDate = mOpCard.ReadCPU0AFile(mhWnd, 0x59, 4);
		op1 = mOpCard.ReadCPU0AFile(mhWnd, 0x00, 1);
		// CardType is hex, so "11" parses to 0x11; a missing or non-hex value throws
		// NumberFormatException out of this method.
		iCardType = Integer.valueOf(hashTable.get("CardType"), 16);
		switch (iCardType) {
			// A charge card is never rechargeable here: bCanBuy stays false, and the zero or
			// non-zero balance only picks which message is posted.
			case 0x11:// 普通收费卡 *****
				Integer iCurrMoney = Integer.valueOf(
						hashTable.get("Money"), 16);
				if (iCurrMoney == 0) {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_11);
				} else {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_11_EX);
				}
				break;
			case 0x10:// 首次开户卡 *****
				// isOpenCardType makes UpdateCardPriceInfo leave op1 alone, and passing true to
				// setReadCardInfo makes startRecharge write the open flag after a successful
				// charge.
				isOpenCardType = true;
				bCanBuy = setReadCardInfo(hashTable, true);
				break;
			case 0x12:// 补气卡
				// bIsOpenCard is still false here, so a supplement card never triggers the
				// open-flag write.
				bCanBuy = allowToBuyGas(hashTable, bIsOpenCard);
				break;
			case 0x1E:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_1E);
				break;
			case 0x1F:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_READ_1F);
				break;
			default:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_NOT_SUPPORT);
				break;
		}

		// Only the 0x10 and 0x12 paths can return true; every other card type has already posted
		// its message.
		return bCanBuy;
	}

	/**
	 * 更新价格数据至卡中
	 */
	public boolean UpdateCardPriceInfo() {
		// startRecharge calls this whenever updatePriceData succeeded, including the no-update
		// case where both flags are false. If both flags were set, the fixed block wins.
		int a1 = 0;
		boolean success = true;
		// 需要更新的是固定价格信息
		if (updateFixPrice) {
			Log.i(TAG, ">>> 更新固定价格信息...");
			// 1. 写固定数据标志
			a1 = 0x08;
			// a1 is a single digit, so "0" + 0x08 gives "08". That one-byte flag goes at offset 0,
			// the same byte ReadCardData reads into op1.
			success = writeCPU0AFile(0x00, "0" + a1, mWriteCardKey);
			if (!success) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UPDATE_PRICE_ERR);
				return success;
			}
			// 2. 写固定价格
			success = writeCPU0AFile(0x2F, UtilsDataCPUJE.getFixedPriceData(), mWriteCardKey);
			if (!success) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UPDATE_PRICE_ERR);
				return success;
			}
			// 3. 写上表月数
			success = writeCPU0AFile(0x5F,
					UtilsDataCPUJE.scMonths, mWriteCardKey);
			if (!success) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UPDATE_PRICE_ERR);
				return success;
			}
		}
		// 需要更新的是阶梯信息
		else if (updateLevPrice) {
			Log.i(TAG, ">>> 更新阶梯价格信息...");
			// 1. 写阶梯标志
			a1 = 0x04;
			// Same flag byte, here "04"; the level data that follows goes at 0x36.
			success = writeCPU0AFile(0x00, "0" + a1, mWriteCardKey);
			if (!success) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UPDATE_PRICE_ERR);
				return success;
			}
			// 2. 写阶梯信息
			success = writeCPU0AFile(0x36,
					UtilsDataCPUJE.getLevelPriceData(), mWriteCardKey);
			if (!success) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UPDATE_PRICE_ERR);
				return success;
			}
		} else {
			// 不需要更新价格信息，但上表标志op1不为00且非开户时，将其重置为00
			if (!op1.equals("00") && !isOpenCardType) {
				Log.i(TAG, ">>> 不需要更新价格信息，但是要更新上表标志...");
				// Reached when no price block is rewritten. For op1 "04" on a 0x12 card this
				// writes "00", while a 0x10 card keeps its flag.
				success = writeCPU0AFile(0x00, "00", mWriteCardKey);
				if (!success) {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_FLAG);
					return success;
				}
			} else {
				Log.i(TAG, ">>> 不需要更新价格信息...");
				return success;
			}
		}
		return success;
	}

	/**
	 * 写卡信息
	 */
	public boolean WriteCardData() {
		boolean success = false;
		// Return codes: 0 is success, -1 posts the MAC error, -2 goes to reWriteCPUCardinfo, and
		// anything else is unknown. mDateMac2, mWriteCardKey and mNewGasRandom come from
		// onResponseRecharge.
		int ret = mOpCard.WriteCPUCardGas(mhWnd, mDateMac2, mWriteCardKey, mNewGasRandom);
		switch (ret) {
			case 0:
				success = true;
				break;
			case -1:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_MAC_ERR);
				success = false;
				break;
			case -2:
				success = reWriteCPUCardinfo();
				break;
			default:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECHG_CPU_WRITE_UNKNOW_ERR);
				success = false;
				break;
		}
		return success;
	}

	/**
	 * 获得上次价格类型、当前价格类型，与卡内价格类型及价格日期比较，判断需要更新的价格
	 *
	 * @param object
	 * @return 更新情况的状态
	 */
	public int getUpdatePriceType(JSONObject object) throws JSONException {
		// Both codes go through jsGetString, so an absent, JSON-null or empty field counts as
		// null. The previous code takes precedence when present, and the current one is examined
		// only if the previous one is null.
		String preRuleType = jsGetString(object, "preRuleTypeCode", 0);
		String curRuleType = jsGetString(object, "ruleTypeCode", 0);
		// who starts at 0, equal to PRICE_TYPE_UNDEFINE, so with both codes null the caller
		// reports an undefined price type.
		int who = 0;
		if (preRuleType != null) {
			// 判断卡内价格类型是否等于后台返回的价格类型
			if (!preRuleType.equals(cardPriceType)) {
				// 判断后台返回的上一次价格类型
				if (preRuleType.equals("00")) {
					// When the type differs from the card's, the date is not checked. "00" means
					// fixed and any other code means level, even one outside the level list below.
					// Example: card "01" and server "00" give UPDATE_FIXED_PRE_PRICE (1).
					who = PriceType.UPDATE_FIXED_PRE_PRICE;
				} else {
					who = PriceType.UPDATE_LEVEL_PRE_PRICE;
				}
				return who;
			}
		} else if (curRuleType != null) {
			// The current code is compared the same way, but only when no previous code was sent.
			if (!curRuleType.equals(cardPriceType)) {
				if (curRuleType.equals("00")) {
					who = PriceType.UPDATE_FIXED_CUR_PRICE;
				} else {
					who = PriceType.UPDATE_LEVEL_CUR_PRICE;
				}
				return who;
			}
		} else {
			return who;
		}

		// 价格类型相同的情况下判断价格日期
		if (preRuleType != null) {
			// Types match, so the result rests on dates: the server date and the card date string
			// are both parsed with Integer.valueOf. A non-numeric value throws
			// NumberFormatException, which is not a JSONException and passes up through
			// onHRspUPrice.
			String priceDate = jsGetString(object, "prePriceDate", 0);
			// 若价格开始日期为null则写卡失败直接返回
			if (priceDate == null) {
				return PriceType.PRICE_DATE_ERROR;
			}
			int priceDate2 = Integer.valueOf(priceDate);
			// 比较上一次价格日期与卡内价格日期的大小
			if (preRuleType.equals("00")) {
				// If the card date is not older than the server date, no update is made
				// (NO_UPDATE_PRICE). For example, card 1300 against server 1200 gives
				// NO_UPDATE_PRICE, while card 1200 against server 1300 gives an update.
				if (Integer.valueOf(fixedDate) >= priceDate2)
					who = PriceType.NO_UPDATE_PRICE;
				else
					who = PriceType.UPDATE_FIXED_PRE_PRICE;
			} else if (preRuleType.equals("01") || preRuleType.equals("02")
					|| preRuleType.equals("03") || preRuleType.equals("06")
					|| preRuleType.equals("12")) {
				// Level codes 01, 02, 03, 06 and 12 compare against levelDate; any other matching
				// code gives PRICE_TYPE_UNDEFINE.
				if (Integer.valueOf(levelDate) >= priceDate2)
					who = PriceType.NO_UPDATE_PRICE;
				else
					who = PriceType.UPDATE_LEVEL_PRE_PRICE;
			} else {
				Log.i(TAG, ">>> preRuletype = : " + preRuleType);
				return PriceType.PRICE_TYPE_UNDEFINE;
			}
		} else if (curRuleType != null) {
			// Same date logic, using nowPriceDate and giving the _CUR_ results.
			String priceDate = jsGetString(object, "nowPriceDate", 0);
			// 若价格开始日期为null则写卡失败直接返回
			if (priceDate == null) {
				return PriceType.PRICE_DATE_ERROR;
			}
			int priceDate2 = Integer.valueOf(priceDate);
			// 比较当前价格日期与卡内价格日期的大小
			if (curRuleType.equals("00")) {
				if (Integer.valueOf(fixedDate) >= priceDate2)
					who = PriceType.NO_UPDATE_PRICE;
				else
					who = PriceType.UPDATE_FIXED_CUR_PRICE;
			} else if (curRuleType.equals("01") || curRuleType.equals("02")
					|| curRuleType.equals("03") || curRuleType.equals("06")
					|| curRuleType.equals("12")) {
				if (Integer.valueOf(levelDate) >= priceDate2)
					who = PriceType.NO_UPDATE_PRICE;
				else
					who = PriceType.UPDATE_LEVEL_CUR_PRICE;
			} else {
				Log.i(TAG, ">>> curRuleType = : " + curRuleType);
				return PriceType.PRICE_TYPE_UNDEFINE;
			}
		} else {
			return who;
		}
		return who;
	}

	/**
	 * Result codes of getUpdatePriceType, which updatePriceData switches on. -1 and 0 are
	 * failures, 1 to 4 pick which set method fills UtilsDataCPUJE and which card block is
	 * rewritten, and 5 means the card already holds this price.
	 */
	private static class PriceType {
		/** 后台返回的价格日期为空 */
		static final int PRICE_DATE_ERROR = -1;
		/** 获得后台的价格类型出错 */
		static final int PRICE_TYPE_UNDEFINE = 0;
		/** 更新上一次固定价格 */
		static final int UPDATE_FIXED_PRE_PRICE = 1;
		/** 更新当前固定价格 */
		static final int UPDATE_FIXED_CUR_PRICE = 2;
		/** 更新上一次阶梯价格 */
		static final int UPDATE_LEVEL_PRE_PRICE = 3;
		/** 更新当前阶梯价格 */
		static final int UPDATE_LEVEL_CUR_PRICE = 4;
		/** 不需要更新价格 */
		static final int NO_UPDATE_PRICE = 5;
	}


	/** 读取数值字段，乘以单位后取整，按长度补零；字段为null时返回null */
	public String jsGetDouble(JSONObject hashJ, String hashK, int length, int unit) throws JSONException {
		String result = null;
		// isNull is true both for a missing key and for JSON null, so either yields null rather
		// than an exception.
		if (hashJ.isNull(hashK)) {
			System.out.println(">>>>>> " + "field value is Null: " + hashK);
		} else {
			// The value is scaled and rounded to the nearest whole number. With unit 1000, 3.2567
			// becomes 3257.
			double price = hashJ.getDouble(hashK) * unit;
			// Math.round returns a long, which is narrowed to int; with length 0 the digits are
			// returned as they are.
			int priceInt = (int) Math.round(price);
			if (length == 0) {
				result = String.valueOf(priceInt);
			} else {
				String sPrice = String.valueOf(priceInt);
				// Otherwise the digits and the target length go to UtilsCard.addZeroForNum;
				// callers pass the current length of the UtilsDataCPUJE field that the result will
				// replace.
				result = UtilsCard.addZeroForNum(sPrice, length);
			}
		}
		return result;
	}

	/**
	 * Text counterpart of jsGetDouble: a missing key, JSON null and an empty string all give null,
	 * so callers test only for null.
	 */
	public String jsGetString(JSONObject hashJ, String hashK, int length) throws JSONException {
		String result = null;
		if (hashJ.isNull(hashK)) {
			System.out.println(">>>>>> " + "field value is Null: " + hashK);
		} else {
			if (length == 0) {
				if (!hashJ.getString(hashK).equals("")) {
					result = hashJ.getString(hashK);
				}
			} else {
				if (!hashJ.getString(hashK).equals("")) {
					result = UtilsCard.addZeroForNum(hashJ.getString(hashK), length);
				}
			}
		}
		return result;
	}

	@Override
	public void onHRspUPrice(String response) {

		// 返回数据中含写卡密钥，不记录原文
		Log.i(TAG, "充值-CRM回的调价信息数据 : " + (response == null ? "null" : response.length() + " chars"));

		if (response == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
		} else {
			JSONObject hashJAll;
			try {
				// The top-level value is cast to JSONObject. Status 1 means success; any other
				// status posts the server's message, or a generic error if the message is blank.
				hashJAll = (JSONObject) new JSONTokener(response).nextValue();
				int status = hashJAll.getInt("status");
				if (status != 1) {
					String message = hashJAll.getString("message").trim();
					if (message != null && !message.equals("")) {
						EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(message));
					} else {
						EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
					}
				} else {
					// The writeKey from this response is the key UpdateCardPriceInfo writes with;
					// onResponseRecharge replaces it before WriteCardData. The logged copy drops
					// writeKey. mbHasNewPrice becomes true only when updatePriceData accepts the
					// data, which includes the no-update case.
					JSONObject jsonObject = hashJAll.getJSONObject("data");
					JSONObject logObject = new JSONObject(jsonObject.toString());
					logObject.remove("writeKey");
					Log.i(TAG, logObject.toString());
					// 获得key
					mWriteCardKey = jsonObject.getString("writeKey");
					// 更新所有的价格信息
					mbHasNewPrice = updatePriceData(jsonObject);
				}
			} catch (JSONException e) {
				// A malformed body or a missing status, message or data field lands here; a
				// non-blank exception message is posted as text.
				String messageD = e.getMessage().trim();
				if (messageD != null && !messageD.equals("")) {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
				} else {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
				}
			}
		}
	}

	@Override
	public void onResponseRecharge(String response) {
		// 返回数据中含写卡密钥，不记录原文
		Log.i(TAG, "充值-CRM回的充值数据 : " + (response == null ? "null" : response.length() + " chars"));

		if (response == null) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_NULL);
		} else {
			JSONObject hashJAll;
			try {
				hashJAll = (JSONObject) new JSONTokener(response).nextValue();
				int status = hashJAll.getInt("status");
				if (status != 1) {
					String message = hashJAll.getString("message").trim();
					if (message != null && !message.equals("")) {
						EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(message));
					} else {
						EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_DATA_ERROR);
					}
				} else {
					// Each getString throws if its field is missing, so mbRechargeResponse is set
					// only after the key, gas random, MAC data and log id have all been stored;
					// startRecharge checks that flag before writing the card.
					JSONObject jsonObject = hashJAll.getJSONObject("data");
					JSONObject logObject = new JSONObject(jsonObject.toString());
					logObject.remove("writeKey");
					Log.i(TAG, logObject.toString());
					// 获得充值信息
					mWriteCardKey = jsonObject.getString("writeKey");
					mNewGasRandom = jsonObject.getString("gasRandom");
					mDateMac2 = jsonObject.getString("toWriteOrdersCPUForHSHResult");
					mWriteLogId = jsonObject.getString("writeLogId");
					// 充值成功
					mbRechargeResponse = true;
				}
			} catch (JSONException e) {
				String messageD = e.getMessage().trim();
				if (messageD != null && !messageD.equals("")) {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
				} else {
					EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_JSON_ERROR);
				}
			}
		}
	}

	@Override
	public void onHExpUPrice(Exception e) {
		// A non-empty exception message selects the interface error, otherwise the generic server
		// error; mbHasNewPrice is not touched here.
		if (e.getMessage() != null && !e.getMessage().equals("")) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_INTERFACE_EXP);
		} else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	@Override
	public void onExceptionRecharge(Exception e) {

		// Same mapping for the recharge call; mbRechargeResponse is not set here.
		if (e.getMessage() != null && !e.getMessage().equals("")) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_INTERFACE_EXP);
		} else {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_SERVER_EXP);
		}
	}

	/**
	 * 获取固定价格信息,设置UtilsDataCPUJE 的固定类基本变量 (此方法供updatePriceData使用)
	 */
	public boolean setCurFixedPrice(JSONObject hashJAll) throws JSONException {

		//fixedunitPrice固定价格
		String fixedPrice = jsGetDouble(hashJAll, "level1Price", UtilsDataCPUJE.fixedUnitPrice.length(), 1000);
		// Prices are scaled by 1000 and rounded, so a level1Price of 3.25 becomes "3250" before
		// padding. Each static field is overwritten even with null.
		UtilsDataCPUJE.fixedUnitPrice = fixedPrice;

		//价格生效日期
		String effectDate = jsGetString(hashJAll, "nowPriceDate", UtilsDataCPUJE.fpEffectiveDate.length());
		UtilsDataCPUJE.fpEffectiveDate = effectDate;

		//上表月数
		String sc = jsGetString(hashJAll, "ruleTypeCode", UtilsDataCPUJE.scMonths.length());
		UtilsDataCPUJE.scMonths = sc;

		// Only a missing price or date makes this fail; a missing rule type code is posted only
		// when one of those two is also missing.
		if (fixedPrice == null || effectDate == null) {
			if (fixedPrice == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_FIXEDPRICE);
			}
			if (effectDate == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_EFFECTDATE);
			}
			if (sc == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_PRICETYPE);
			}
			return false;
		} else {
			return true;
		}
	}

	/** 获取阶梯价格信息,设置UtilsDataCPUJE 的相关阶梯变量：  ( 此方法供updatePriceData使用) */
	public boolean setCurLevelPrice(JSONObject hashJAll) throws JSONException{
		boolean step1Result = true;
		// Step 1 is required and is overwritten even when null. A missing gas or price sets
		// step1Result false, but parsing goes on so every missing field posts its own message.
		String Step1 = jsGetString(hashJAll, "level1Gas", UtilsDataCPUJE.stepGas1.length());
		UtilsDataCPUJE.stepGas1 = Step1;
		String Price1 = jsGetDouble(hashJAll, "level1Price", UtilsDataCPUJE.stepPrice1.length(), 1000);
		UtilsDataCPUJE.stepPrice1 = Price1;
		if (Step1 == null || Price1 == null) {
			// 气量阶梯信息校验
			if (Step1 == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL1GAS);
			}
			if (Price1 == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL1PRICE);
			}
			step1Result = false;
		}

		// Steps 2 to 5 are optional: a missing value leaves the static field as it was, whether
		// from an earlier call or its initial value.
		String step2 = jsGetString(hashJAll, "level2Gas", UtilsDataCPUJE.stepGas2.length());
		String price2 = jsGetDouble(hashJAll, "level2Price", UtilsDataCPUJE.stepPrice2.length(), 1000);
		if(step2 != null)
		{UtilsDataCPUJE.stepGas2 = step2;}
		if(price2 != null)
		{UtilsDataCPUJE.stepPrice2 = price2;}

		String step3 = jsGetString(hashJAll, "level3Gas", UtilsDataCPUJE.stepGas3.length());
		String price3 = jsGetDouble(hashJAll, "level3Price", UtilsDataCPUJE.stepPrice3.length(), 1000);
		if(step3 != null)
		{UtilsDataCPUJE.stepGas3 = step3;}
		if(price3 != null)
		{UtilsDataCPUJE.stepPrice3 = price3;}

		String step4 = jsGetString(hashJAll, "level4Gas", UtilsDataCPUJE.stepGas4.length());
		String price4 = jsGetDouble(hashJAll, "level4Price", UtilsDataCPUJE.stepPrice4.length(), 1000);
		if(step4 != null)
		{UtilsDataCPUJE.stepGas4 = step4;}
		if(price4 != null)
		{UtilsDataCPUJE.stepPrice4 = price4;}

		String step5 = jsGetString(hashJAll, "level5Gas", UtilsDataCPUJE.stepGas5.length());
		String price5 = jsGetDouble(hashJAll, "level5Price", UtilsDataCPUJE.stepPrice5.length(), 1000);
		if(step5 != null)
		{UtilsDataCPUJE.stepGas5 = step5;}
		if(price5 != null)
		{UtilsDataCPUJE.stepPrice5 = price5;}

		//阶梯有效日期
		String effectDate = jsGetString(hashJAll, "nowPriceDate", UtilsDataCPUJE.spEffectiveDate.length());
		UtilsDataCPUJE.spEffectiveDate = effectDate;
		//上表日期
		String sc = jsGetString(hashJAll, "nowCycleDate", UtilsDataCPUJE.scStartDate.length());
		UtilsDataCPUJE.scStartDate = sc;
		//上表月数
		String sc2 = jsGetString(hashJAll, "ruleTypeCode", UtilsDataCPUJE.scMonths.length());
		UtilsDataCPUJE.scMonths = sc2;
		//气量价格信息校验
		if (effectDate == null || sc == null || sc2 == null ) {

			if (effectDate == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL_EFFECT_DATE);
			}
			if (sc == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL_CYCLE_DATE);
			}
			if (sc2 == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_PRICETYPE);
			}
			return false;
		}
		// False if the effect date, cycle date or rule code is missing, or if step 1 was
		// incomplete.
		return (step1Result?true:false);
	}


	/*-
	 * 获取上次固定价格信息, 设置UtilsDataCPUJE 的相关固定价格变量：  ( 此方法供updatePriceData使用)
     */
	public boolean setPreFixedPrice(JSONObject hashJAll) throws JSONException {

		//fixedunitPrice固定价格
		String fixedPrice = jsGetDouble(hashJAll, "preLevel1Price", UtilsDataCPUJE.fixedUnitPrice.length(), 1000);
		// Mirrors setCurFixedPrice with the pre-prefixed keys, but here a missing rule type code
		// alone also makes it fail.
		UtilsDataCPUJE.fixedUnitPrice = fixedPrice;

		//价格生效日期
		String effectDate = jsGetString(hashJAll, "prePriceDate", UtilsDataCPUJE.fpEffectiveDate.length());
		UtilsDataCPUJE.fpEffectiveDate = effectDate;

		//上表月数
		String sc = jsGetString(hashJAll, "preRuleTypeCode", UtilsDataCPUJE.scMonths.length());
		UtilsDataCPUJE.scMonths = sc;

		if (fixedPrice == null || effectDate == null || sc == null) {
			if (fixedPrice == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_FIXEDPRICE);
			}
			if (effectDate == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_EFFECTDATE);
			}
			if (sc == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_PRICETYPE);
			}
			return false;
		}
		return true;
	}


	/*-
	 * 获取上次阶梯价格信息 设置UtilsDataCPUJE 的相关阶梯变量：  ( 此方法供updatePriceData使用)
	 */
	public boolean setPreLevelPrice(JSONObject hashJAll) throws JSONException {

		boolean step1Result = true;
		// Mirrors setCurLevelPrice with the pre-prefixed keys and preCycleDate, with the same
		// optional handling of steps 2 to 5.
		String Step1 = jsGetString(hashJAll, "preLevel1Gas", UtilsDataCPUJE.stepGas1.length());
		UtilsDataCPUJE.stepGas1 = Step1;
		String Price1 = jsGetDouble(hashJAll, "preLevel1Price", UtilsDataCPUJE.stepPrice1.length(), 1000);
		UtilsDataCPUJE.stepPrice1 = Price1;
		if (Step1 == null || Price1 == null) {
			// 气量阶梯信息校验
			if (Step1 == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL1GAS);
			}
			if (Price1 == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL1PRICE);
			}
			step1Result = false;
		}

		String step2 = jsGetString(hashJAll, "preLevel2Gas", UtilsDataCPUJE.stepGas2.length());
		String price2 = jsGetDouble(hashJAll, "preLevel2Price", UtilsDataCPUJE.stepPrice2.length(), 1000);
		if(step2 != null)
		{UtilsDataCPUJE.stepGas2 = step2;}
		if(price2 != null)
		{UtilsDataCPUJE.stepPrice2 = price2;}

		String step3 = jsGetString(hashJAll, "preLevel3Gas", UtilsDataCPUJE.stepGas3.length());
		String price3 = jsGetDouble(hashJAll, "preLevel3Price", UtilsDataCPUJE.stepPrice3.length(), 1000);
		if(step3 != null)
		{UtilsDataCPUJE.stepGas3 = step3;}
		if(price3 != null)
		{UtilsDataCPUJE.stepPrice3 = price3;}

		String step4 = jsGetString(hashJAll, "preLevel4Gas", UtilsDataCPUJE.stepGas4.length());
		String price4 = jsGetDouble(hashJAll, "preLevel4Price", UtilsDataCPUJE.stepPrice4.length(), 1000);
		if(step4 != null)
		{UtilsDataCPUJE.stepGas4 = step4;}
		if(price4 != null)
		{UtilsDataCPUJE.stepPrice4 = price4;}

		String step5 = jsGetString(hashJAll, "preLevel5Gas", UtilsDataCPUJE.stepGas5.length());
		String price5 = jsGetDouble(hashJAll, "preLevel5Price", UtilsDataCPUJE.stepPrice5.length(), 1000);
		if(step5 != null)
		{UtilsDataCPUJE.stepGas5 = step5;}
		if(price5 != null)
		{UtilsDataCPUJE.stepPrice5 = price5;}

		//阶梯有效日期
		String effectDate = jsGetString(hashJAll, "prePriceDate", UtilsDataCPUJE.spEffectiveDate.length());
		UtilsDataCPUJE.spEffectiveDate = effectDate;
		//上表日期
		String sc = jsGetString(hashJAll, "preCycleDate", UtilsDataCPUJE.scStartDate.length());
		UtilsDataCPUJE.scStartDate = sc;
		//上表月数
		String sc2 = jsGetString(hashJAll, "preRuleTypeCode", UtilsDataCPUJE.scMonths.length());
		UtilsDataCPUJE.scMonths = sc2;
		//气量价格信息校验
		if (effectDate == null || sc == null || sc2 == null ) {

			if (effectDate == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL_EFFECT_DATE);
			}
			if (sc == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_LEVEL_CYCLE_DATE);
			}
			if (sc2 == null) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.ECPU_JE_DATA_PRICETYPE);
			}
			return false;
		}
		return (step1Result?true:false);
	}

	/**
	 * CPU卡充值核心方法
	 */
	@Override
	public boolean startRecharge() {

		boolean isNewCard = false;
		//判断是否为CPU卡
		isNewCard = mOpCard.CheckCardCPU();
		if (isNewCard == false) {
			EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_CARD_TYPE_NOT_MATCH);
			return false;
		}

		// 读卡
		if (!ReadCardData()) {
			return false;
		}
		// GUID
		if (!getCPUCardCDNAndRandom()) {
			return false;
		}
		// 调用CRM获得最新的价格数据和加密密钥writekeyinfo
		sendUPriceRequest(getUPriceObject(), this);
		// 更新价格数据至卡中
		if (mbHasNewPrice) {
			// mbHasNewPrice is set only by onHRspUPrice through updatePriceData. A no-update
			// result still runs UpdateCardPriceInfo, so op1 can be cleared.
			if (!UpdateCardPriceInfo()) {
				return false;
			}
		}

		// 初始化CPU卡数据
		if (!InitCardData()) {
			return false;
		}

		// 调用CRM获得充值信息rechargeinfo
		sendRechargeRequest(getRechargePackage());
		// From here on the server is always notified, with false if mbRechargeResponse was not set
		// or any write failed; the earlier returns skip the notice.
		boolean result = false;
		if (mbRechargeResponse) {
			// 写最新的充值信息至卡中
			result = WriteCardData();
			if (result) {
				if (mbIsOpenCard) {
					// 关开标志
					mbIsOpenCard = !mbIsOpenCard;
					// For an open card, the flag is cleared and then "10" is written at 0x08 of
					// the common file; result becomes the outcome of that write.
					result = writeCPUCommonFile(0x08, "10", mWriteCardKey);
				}
			}
			// Logs 0x91 bytes of the 0A file from offset 0 whether or not the writes succeeded.
			Log.i(TAG , "充值成功，卡内数据 : " + mOpCard.ReadCPU0AFile(mhWnd,0x00,0x91));
			if (result) {
				EnumECode.postMessageToWnd(mhWnd, EnumECode.CHARGE_SUCCEED);
			}
		}
		// 通知CRM充值结果
		sendNotifyRequest(getNoticePackage(result));
		return result;
	}

	/**
	 * 解析后台返回的价格信息，设置待写入卡中的价格数据
	 */
	public boolean updatePriceData(JSONObject hashJAll) throws JSONException {

		boolean success = false;

		// The result picks which set method fills UtilsDataCPUJE and which flag
		// UpdateCardPriceInfo follows. The flag is raised even if the set method fails, but then
		// success is false, so mbHasNewPrice stays false and startRecharge skips the price write.
		int result = getUpdatePriceType(hashJAll);

		switch (result) {
			case PriceType.PRICE_DATE_ERROR:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_NULL_SECTION_DATE);
				break;
			case PriceType.PRICE_TYPE_UNDEFINE:
				EnumECode.postMessageToWnd(mhWnd, EnumECode.EC_NULL_SECTION_PRICE_TYPE);
				break;
			case PriceType.UPDATE_FIXED_PRE_PRICE:
				success = setPreFixedPrice(hashJAll);
				updateFixPrice = true;
				break;
			case PriceType.UPDATE_FIXED_CUR_PRICE:
				success = setCurFixedPrice(hashJAll);
				updateFixPrice = true;
				break;
			case PriceType.UPDATE_LEVEL_PRE_PRICE:
				success = setPreLevelPrice(hashJAll);
				updateLevPrice = true;
				break;
			case PriceType.UPDATE_LEVEL_CUR_PRICE:
				success = setCurLevelPrice(hashJAll);
				updateLevPrice = true;
				break;
			default:
				// Reached only by values outside PriceType; it clears both flags and falls through
				// to NO_UPDATE_PRICE.
				updateFixPrice = false;
				updateLevPrice = false;
				// 继续执行，视为无需更新
			case PriceType.NO_UPDATE_PRICE:
				// No update still returns true with both flags unchanged, so UpdateCardPriceInfo
				// runs and resets op1 when needed.
				success = true;
				break;
		}
		return success;
	}
}
