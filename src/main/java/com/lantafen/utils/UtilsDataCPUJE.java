/*
 * Keeps card data fields as public static hex strings, each with a fixed default width. Its
 * getters join them in a fixed order into price sections and into the full open-card data string.
 * Lengths are never checked, so a value of a different width shifts every later field in the
 * result. Because the fields are shared static state, any assignment affects every later call,
 * across all callers and threads.
 */
package com.lantafen.utils;

public final class UtilsDataCPUJE {

	public static String meterType = "00";

	public static String compCode = "FFFF";

	public static String custCode = "FFFFFFFFFFFFFFFF";

	public static String userGasType = "00";

	public static String rechargeLimit = "FFFFFFFF";

	public static String alarmGasVolume = "FFFF";

	public static String overdraftLimit = "FFFF";

	public static String largeFlowThreshold = "FF";

	public static String monthlyGas = "FF";

	public static String preCloseSetting = "FFFF";

	public static String closeDays = "FF";

	public static String openingTimes = "FF";

	public static String lastRandom = "000000000000";

	public static String thisRandom = "FFFFFFFFFFFF";

	public static String fpEffectiveDate = "19700101";

	public static String fixedUnitPrice = "FFFFFF";

	public static String spEffectiveDate = "19700101";

	public static String scStartDate = "FFFF";

	public static String scMonths = "00";

	public static String stepPrice1 = "FFFFFF";

	public static String stepGas1 = "FFFFFFFF";

	public static String stepPrice2 = "FFFFFF";

	public static String stepGas2 = "FFFFFFFF";

	public static String stepPrice3 = "FFFFFF";

	public static String stepGas3 = "FFFFFFFF";

	public static String stepPrice4 = "FFFFFF";

	public static String stepGas4 = "FFFFFFFF";

	public static String stepPrice5 = "FFFFFF";

	public static String stepGas5 = "FFFFFFFF";

	public static String scGasInt = "00000000";

	public static String scGasDec = "0000";

	public static String oneCardTimes = "FFFFFFFF";

	public static String dataCheckCode = "FF";

	public static String businessSiteNumber = "FFFF";

	public static String terminalNumber = "FFFFFFFFFFFF";

	public static String transactionNumber = "FFFF";

	public static String thisTimeGasPurchase = "FFFFFFFF";

	public static String gasPurchaseDate = "FFFFFF";

	/**
	 * 6 price characters plus 8 date characters give a 14-character section.
	 */
	public static String getFixedPriceData() {
		return fixedUnitPrice + fpEffectiveDate;
	}

	/**
	 * Five price and gas pairs of 6+8 characters give 70, and the date (8), start (4) and months
	 * (2) bring the section to 84 characters.
	 */
	public static String getLevelPriceData() {
		return stepPrice1 + stepGas1 + stepPrice2 + stepGas2 + stepPrice3 + stepGas3 + stepPrice4 + stepGas4
				+ stepPrice5 + stepGas5 + spEffectiveDate + scStartDate + scMonths;
	}

	/**
	 * These leading values start the open-card string, followed by the reserved block.
	 */
	public static String op1 = "08";
	public static String op2 = "00";
	public static String op3 = "00";
	public static String op4 = "FF";
	public static String reserved = "FFFFFFFFFF";
	public static String funcReserved = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	public static String chkCodeDataIntegrity = "FF";

	/**
	 * The price part repeats the concatenations of getFixedPriceData and getLevelPriceData inline
	 * rather than calling them, so reordering either getter does not change this string. The tail
	 * order comes from this expression rather than the declaration order: transactionNumber, then
	 * terminalNumber, then businessSiteNumber.
	 */
	public static String getOpenCardData() {
		return op1 + op2 + op3 + op4 + reserved + meterType + compCode + custCode + userGasType + rechargeLimit
				+ alarmGasVolume + overdraftLimit + largeFlowThreshold + monthlyGas + preCloseSetting + closeDays
				+ openingTimes + lastRandom + thisRandom

				+ fixedUnitPrice + fpEffectiveDate

				+ stepPrice1 + stepGas1 + stepPrice2 + stepGas2 + stepPrice3 + stepGas3 + stepPrice4 + stepGas4
				+ stepPrice5 + stepGas5 + spEffectiveDate + scStartDate + scMonths

				+ scGasInt + scGasDec + funcReserved + oneCardTimes + dataCheckCode +

				transactionNumber + terminalNumber + businessSiteNumber + thisTimeGasPurchase + gasPurchaseDate
				+ chkCodeDataIntegrity;
	}

}
