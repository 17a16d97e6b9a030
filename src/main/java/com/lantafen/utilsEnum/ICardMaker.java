/*
 * Groups three card-type enums under one marker interface; each constant carries a number and its
 * decimal string. A static lookup in each enum scans values() for an exact string match (Master
 * can also match by int) and falls back to an undefined constant rather than null. Every lookup
 * prints the chosen constant to standard output. The numbers within each enum are distinct, so at
 * most one constant can match, and the loop stops at it.
 */
package com.lantafen.utilsEnum;

/**
 * 卡制造商
 */
public interface ICardMaker {
	/**
	 * 技术参考（南宁科源公司）
	 */
	public static enum NanNing implements ICardMaker
	{
		CARD_TYPE_NN_15(15),
		CARD_TYPE_NN_16(16),
		CARD_TYPE_NN_17(17),
		CARD_TYPE_NN_18(18),
		CARD_TYPE_NN_19(19),
		CARD_TYPE_NN_110(110),
		CARD_TYPE_NN_UD(99);
		
		/**
		 * The constructor overwrites these initializers, so mNumString is always
		 * String.valueOf(mNumber), which is the value the string lookup compares against.
		 */
		private int mNumber = 0;
		private String mNumString = "";
		
		private NanNing(int val) { mNumber = val; mNumString = String.valueOf(val); }
		
		/**
		 * The comparison is exact String.equals, so "015" or " 15" do not match 15 and yield
		 * CARD_TYPE_NN_UD, as does null; "99" returns CARD_TYPE_NN_UD as a real match.
		 */
		public static NanNing getNanNing(String val) {
			NanNing nanNing = CARD_TYPE_NN_UD;
			for(NanNing tmpNN : values())
			{
				if (tmpNN.mNumString.equals(val))
				{
					nanNing = tmpNN;
					break;
				}
			}
			
			System.out.println(nanNing);
			return nanNing;
		}
	}
	
	/**
	 * 保计（保定计量）
	 */
	public static enum BaoJi implements ICardMaker
	{
		CARD_TYPE_BJ_1(1),
		CARD_TYPE_BJ_2(2),
		CARD_TYPE_BJ_3(3),
		CARD_TYPE_BJ_4(4),
		CARD_TYPE_BJ_5(5),
		CARD_TYPE_BJ_6(6),
		CARD_TYPE_BJ_7(7),
		CARD_TYPE_BJ_8(8),
		CARD_TYPE_BJ_9(9),
		CARD_TYPE_BJ_10(10),
		CARD_TYPE_BJ_11(11),
		CARD_TYPE_BJ_12(12),
		CARD_TYPE_BJ_13(13),
		CARD_TYPE_BJ_14(14),
		CARD_TYPE_BJ_15(15),
		CARD_TYPE_BJ_16(16),
		CARD_TYPE_BJ_UD(99);
		
		private int mNumber = 0;
		private String mNumString = "";
		
		private BaoJi(int val) { mNumber = val; mNumString = String.valueOf(val); }
		
		/**
		 * Uses the same scan as getNanNing: an unmatched or null string gives CARD_TYPE_BJ_UD, and
		 * "16" gives CARD_TYPE_BJ_16.
		 */
		public static BaoJi getBaoJi(String val) {
			BaoJi baoJi = CARD_TYPE_BJ_UD;
			for(BaoJi tmpBJ : values())
			{
				if (tmpBJ.mNumString.equals(val))
				{
					baoJi = tmpBJ;
					break;
				}
			}
		
			System.out.println(baoJi);
			return baoJi;
		}
	}
	
	/**
	 * 自定义卡
	 */
	public static enum Master implements ICardMaker
	{
		/**
		 * 逻辑卡
		 */
		CARD_TYPE_01(1),
		/**
		 * (未定义)
		 */
		CARD_TYPE_02(2),
		/**
		 * 抄表卡，成控
		 */
		CARD_TYPE_03(3),
		/**
		 * cpu卡，城市燃气
		 */
		CARD_TYPE_04(4),
		/**
		 * 巡回卡
		 */
		CARD_TYPE_05(5),
		/**
		 * cpu卡，3DES加密，科源
		 */
		CARD_TYPE_06(6),
		/**
		 * cpu卡，无锡华财
		 */
		CARD_TYPE_07(7),
		/**
		 * cpu卡，国民技术
		 */
		CARD_TYPE_08(8),
		/**
		 * 逻辑卡,表具参数卡
		 */
		CARD_TYPE_09(9),
		/**
		 * 逻辑卡,秒表卡
		 */
		CARD_TYPE_10(10),
		/**
		 * (未定义)
		 */
		CARD_TYPE_11(11),
		/**
		 * (未定义)
		 */
		CARD_TYPE_12(12),
		/**
		 * cpu卡，天信燃气
		 */
		CARD_TYPE_13(13),
		/**
		 * cpu卡，北京金德联，驿通科技
		 */
		CARD_TYPE_14(14),
		/**
		 * cpu卡，天信帝科
		 */
		CARD_TYPE_15(15),
		/**
		 * 逻辑卡，通用编号
		 */
		CARD_TYPE_16(16),
		/**
		 * 逻辑卡，科源，通用编号
		 */
		CARD_TYPE_17(17),
		/**
		 * cpu卡，天信帝科
		 */
		CARD_TYPE_18(1801),
		/**
		 * cpu卡，南宁科源
		 */
		CARD_TYPE_19(1901),
		/**
		 * cpu卡，智浩
		 */
		CARD_TYPE_20(20),
		/**
		 * (未定义)
		 */
		CARD_TYPE_21(21),
		/**
		 * (未定义)
		 */
		CARD_TYPE_22(22),
		/**
		 * (未定义)
		 */
		CARD_TYPE_23(23),
		/**
		 * (未定义)
		 */
		CARD_TYPE_24(24),
		/**
		 * (未定义)
		 */
		CARD_TYPE_25(25),
		/**
		 * (未定义)
		 */
		CARD_TYPE_26(26),
		/**
		 * 逻辑卡，通用型，置户号
		 */
		CARD_TYPE_27(2700),
		/**
		 * CPU卡，通用型，置户号
		 */
		CARD_TYPE_28(2800),
		/**
		 * 保计CPU卡
		 */
		CARD_TYPE_29(29),
		/**
		 * CPU卡，置密钥
		 */
		CARD_TYPE_30(3000),
		/**
		 * 城市燃气,CPU卡:储值
		 */
		CARD_TYPE_31(3100),
		/**
		 * 天信燃气,CPU卡:储值
		 */
		CARD_TYPE_32(3200),
		/**
		 * 无锡维思锐:CPU卡
		 */
		CARD_TYPE_33(3300),
		/**
		 * 无锡维思锐:逻辑卡
		 */
		CARD_TYPE_34(3400),
		/**
		 * 北京宇先讯:CPU卡
		 */
		CARD_TYPE_35(3500),
		/**
		 * 北京宇先讯:逻辑卡
		 */
		CARD_TYPE_36(36),
		/**
		 * 同州智能->科源，CPU卡
		 */
		CARD_TYPE_37(37),
		/**
		 * 同州智能->科源，逻辑卡
		 */
		CARD_TYPE_38(38),
		/**
		 * 东方物信循环卡
		 */
		CARD_TYPE_39(39),
		/**
		 * 鑫安瑞逻辑卡
		 */
		CARD_TYPE_40(40),
		/**
		 * 宁夏正方创维，逻辑卡
		 */
		CARD_TYPE_41(41),
		/**
		 * 宁夏正方创维，CPU卡
		 */
		CARD_TYPE_42(42),
		/**
		 * 南宁科源系统，有源逻辑卡，中心sam卡加密
		 * 充值时，不调用此接口，直接和科源对接
		 * 会和科源进行交互
		 */
		CARD_TYPE_43(43),
		/**
		 * 南宁科源系统，有源逻辑卡，采气器sam卡加密
		 */
		CARD_TYPE_44(44),
		/**
		 * 南宁科源系统，无源逻辑卡，无sam卡加密
		 * 每次调用都会和科源进行交互
		 * 可脱机发卡:发卡日期翻一下倍
		 */
		CARD_TYPE_45(4500),
		/**
		 * 东方物信逻辑卡
		 */
		CARD_TYPE_46(46),
		/**
		 * 南宁科源卡库单独制卡卡种，后台按规则转换
		 */
		CARD_TYPE_47(4700),
		/**
		 * 南宁科源有源卡库内部使用卡种，不做兼容：内部和科源交互
		 */
		CARD_TYPE_5001(5001),
		/**
		 * 南宁科源有源卡库内部使用卡种，不做兼容：内部和科源交互
		 */
		CARD_TYPE_5002(5002),
		/**
		 * CPU卡，储值
		 */
		CARD_TYPE_5200(5200),
		/**
		 * 标准逻辑卡，折让卡，科源，同州，宁夏正方创维，上海新奥特，网芯智网
		 */
		CARD_TYPE_7000(7000),
		/**
		 * 塑料IS逻辑卡，嘉中科技卡
		 */
		CARD_TYPE_8001(8001),
		/**
		 * 石墨IS逻辑卡，嘉中科技卡
		 */
		CARD_TYPE_8031(8031),
		/**
		 * 通用卡（无法识别的归类到这里）
		 */
		CARD_TYPE_99(99);
		
		/**
		 * mNumber need not equal the constant's suffix: CARD_TYPE_27 holds 2700 and CARD_TYPE_18
		 * holds 1801, and both the lookups and getMasterString use these stored values.
		 */
		private int mNumber = 0;
		private String mNumString = "";
		
		private Master(int val) { mNumber = val; mNumString = String.valueOf(val); }
		
		/**
		 * Matches on the int, so getMaster(2700) returns CARD_TYPE_27, while getMaster(27) finds
		 * nothing and returns CARD_TYPE_99.
		 */
		public static Master getMaster(int val) {
			Master master = CARD_TYPE_99;
			for(Master tmpM : values())
			{
				if (tmpM.mNumber == val)
				{
					master = tmpM;
					break;
				}
			}
			
			System.out.println(master);
			return master;
		}
		/**
		 * Both accessors dereference master, so a null argument throws NullPointerException.
		 */
		public static int getMasterNumber(Master master) { return master.mNumber; }
		
		public static String getMasterString(Master master) { return master.mNumString; }
		
		/**
		 * This string form is the one EnumServerIP uses on the raw master-type string: "4500"
		 * gives CARD_TYPE_45, "45" gives CARD_TYPE_99, and null also gives CARD_TYPE_99 because
		 * equals(null) is false.
		 */
		public static Master getMaster(String val) {
			Master master = CARD_TYPE_99;
			for(Master tmpM : values())
			{
				if (tmpM.mNumString.equals(val))
				{
					master = tmpM;
					break;
				}
			}
			
			System.out.println(master);
			return master;
		}
	}
}
