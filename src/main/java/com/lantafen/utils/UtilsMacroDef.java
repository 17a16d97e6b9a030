/*
 * Integer constants for partner factory ids, CPU card class codes, CARD102 offsets and zone
 * indices, and write status codes.
 */
package com.lantafen.utils;

public final class UtilsMacroDef {
	/*合作厂家列表*/
	public static final int FACTORY_UNKNOWN = 0;
	/*合作厂家*/
	public static final int FACTORY_ZR = 1;
	/*合作厂家*/
	public static final int FACTORY_CN_QL = 2;
	/*合作厂家*/
	public static final int FACTORY_CN_JE = 3;
	/*合作厂家*/
	public static final int FACTORY_TX = 4;
	/*CPU卡类别*/
	public static final int ZR_CPU_CLASS_10H = 0x00000010;
	/**
	 * In decimal these class codes are 16, 17, 18, 30 and 31.
	 */
	public static final int ZR_CPU_CLASS_11H = 0x00000011;
	public static final int ZR_CPU_CLASS_12H = 0x00000012;
	public static final int ZR_CPU_CLASS_1EH = 0x0000001E;
	public static final int ZR_CPU_CLASS_1FH = 0x0000001F;
	/*偏移量*/
	public static final int CARD102_OFFSET_ZERO = 0;
	/**
	 * Each EZKEY offset is 64 past its plain counterpart: 22+64 = 86 and 92+64 = 156.
	 */
	public static final int CARD102_OFFSET_ONE = 22;
	public static final int CARD102_OFFSET_TWO = 92;
	public static final int CARD102_EZKEY_OFFSET_ONE = 86;
	public static final int CARD102_EZKEY_OFFSET_TWO = 156;
	/*扇区*/
	public static final int CARD102_ZONE_ZERO = 0;
	public static final int CARD102_ZONE_ONE = 1;
	public static final int CARD102_ZONE_TWO = 2;
	public static final int CARD102_ZONE_THR = 3;
	/*写状态*/
	public static final int WRITE_STATUS_SUCCEED = 1;
	public static final int WRITE_STATUS_FAILED = 2;
}
