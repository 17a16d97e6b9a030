/*
 * Collects the JSON field names used in server requests and responses as string constants, so
 * callers refer to each key by its constant instead of repeating the literal.
 */
package com.lantafen.vender.utils;

public class UtilsJsonKey
{	
	public static final String JSK_KEYWORDS = "keyWords";
	public static final String JSK_DEVICENO = "deviceNo";
	public static final String JSK_SYSTYPE = "sysType";
	public static final String JSK_ENVIR = "envir";
	public static final String JSK_COMPCODE = "compCode";
	public static final String JSK_METERTYPE = "meterType";
	public static final String JSK_CUSTCODE = "custCode";
	public static final String JSK_METERSEQ = "meterSeq";
	public static final String JSK_CARDTYPE = "cardType";
	public static final String JSK_PAYMONEY = "payMoney";
	public static final String JSK_READINFO = "readInfo";
	public static final String JSK_WRITELOGID = "writeLogId";
	public static final String JSK_WRITERESULT = "writeResult";
	public static final String JSK_FAILUREREASON = "failureReason";
	public static final String JSK_CZTYPE = "czType";
	public static final String JSK_RANDDATA = "randData";
	public static final String JSK_INFO = "info";
	public static final String JSK_SUBCARDTYPE = "subCardType";
	public static final String JSK_BUYTIMES = "buyTimes";
	/**
	 * onResponseRestoreVol reads the gas quantity from the response data under this key.
	 */
	public static final String JSK_BUYQTY = "buyQty";
	public static final String JSK_INITLOAD = "initLoad";
	public static final String JSK_AMOUNT = "amount";
	/**
	 * onResponseRestore reads the card number under this key and the gas random under the next
	 * one.
	 */
	public static final String JSK_CARDNO = "cardNo";
	public static final String JSK_GASRANDOM = "gasRandom";
	

}
