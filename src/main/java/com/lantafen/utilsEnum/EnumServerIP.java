/*
 * Holds both server base addresses (the SI_ constants) and endpoint paths (the I_ constants) in
 * one enum, and builds request URLs by appending a path to a base address passed in by the caller.
 * getOpenURL and getRechargeURL turn a card master-type number string into an ICardMaker.Master
 * constant and pick the issue or recharge path for it, while getRecycleURL and getRestoreURL
 * append a fixed path. The base strings end with a slash and the paths start without one, so plain
 * concatenation yields a full address.
 */
package com.lantafen.utilsEnum;

/**
 * 服务器地址枚举定义
 */
public enum EnumServerIP {
	/**
	 * 正式服务器
	 */
	SI_NORMAL("http://prod.service.example/"),
	/**
	 * 测试服务器
	 */
	SI_TEST("http://test.service.example/"),
	/**
	 * 燃气系统
	 */
	SI_HENV("http://henv.service.example/"),
	/**
	 * 开发测试
	 */
	SI_DEBUG("http://10.10.17.189:8080/"),
	/**
	 * 逻辑卡发卡
	 */
	I_ISSUE_LOGIC("controller/iccz/mobileWriteCardInit.do"),
	/**
	 * CPU卡发卡
	 */
	I_ISSUE_CPU_ZR("controller/iccz/mobileWriteCpuCardInit.do"),
	/**
	 * CPU回收
	 */
	I_RECYCLE("controller/iccz/toClearOrdersCPUForHSH.do"),
	/**
	 * CPU卡重置
	 */
	I_RESTORE("controller/iccz/toReWriteOrdersCPUForHSH.do"),
	/**
	 * 逻辑卡充值：自有逻辑卡，标准逻辑卡
	 */
	I_CHARGE_LOGIC("crm_controller/iccz/toWriteCardForHsh"),
	/**
	 * 鑫安瑞卡种信息读取
	 */
	I_CHARGE_LOGIC_XAR("crm_controller/iccz/toReadOtherCardForHsh"),
	/**
	 * 鑫安瑞逻辑卡充值
	 */
	I_CHARGE_LOGIC_XAW("crm_controller/iccz/toWriteOtherCardForHsh"),
	/**
	 * CPU卡充值
	 */
	I_CHARGE_CPU_ZR("crm_controller/iccz/toWriteCpuCardForHsh"),
	/**
	 * CPU卡充值：城市燃气
	 */
	I_CHARGE_CPU_CN("crm_controller/iccz/toWriteCnGasCardForHsh"),
	/**
	 * CPU卡充值：城市燃气,储值
	 */
	I_CHARGE_CPU_CNJE("crm_controller/iccz/toWriteCnAmountCardForHsh"),
	/**
	 * CPU卡充值：天信燃气
	 */
	I_CHARGE_CPU_TX("crm_controller/iccz/toWriteTxGasCardForHsh"),
	/**
	 * CPU卡充值：天信燃气，储值
	 */
	I_CHARGE_CPU_TXJE("crm_controller/iccz/toWriteTxGasAmountCardForHsh"),
	/**
	 * 充值状态
	 */
	I_CHARGE_STATUS("crm_controller/iccz/editWriteResultForHsh"),
	/**
	 * 充值日志
	 */
	I_CHARGE_LOGCAT("crm_controller/iccz/saveIWEForHsh"),
	/**
	 * CPU逻辑卡发卡：CPU逻辑卡
	 */
	I_ISSUE_CPU_ZR_JE("crm_controller/iccz/toWriteAmountCpuCardInit"),
	/**
	 * CPU卡获取调价信息
	 */
	I_CPU_ZR_JE_UPRICE("crm_controller/iccz/getPriceLevel"),
	/**
	 * CPU卡充值：储值
	 */
	I_CHARGE_CPU_ZR_JE("crm_controller/iccz/toWriteAmountCpuCard");
	
	/**
	 * Holds either a base address or a relative path, depending on the constant; toString returns
	 * exactly this value and every URL builder here depends on that.
	 */
	private final String mURL;
	
	private EnumServerIP(String url) { mURL = url; }
	
	@Override
	public String toString()
	{
		return this.mURL.toString();
	}
	
	/**
	 * 根据卡种获取发卡URL
	 * @param serverIP 服务器IP
	 * @param master 卡类型主类型
	 * @return 返回URL
	 */
	public static String getOpenURL(String serverIP, String master)
	{
		String url = "";
		// The lookup goes by number string, not constant name: "2800" selects CARD_TYPE_28, while
		// an unknown or null string falls back to CARD_TYPE_99, which no case handles, so the
		// method then returns the empty string.
		switch(ICardMaker.Master.getMaster(master)) {
			//CPU卡
			case CARD_TYPE_28:
				url = serverIP + I_ISSUE_CPU_ZR.toString();
				break;
			//逻辑卡
			case CARD_TYPE_27:
			//标准25卡
			case CARD_TYPE_45:
				url = serverIP + I_ISSUE_LOGIC.toString();
				break;
		}
		return url;
	}
	
	/**
	 * 根据卡种类型获取对应的充值URL
	 * @param serverIP 服务器IP
	 * @param master 卡主类型
	 * @return 返回URL
	 */
	public static String getRechargeURL(String serverIP, String master)
	{
		String url = "";
		// Unlike getOpenURL, unmatched types reach default, so CARD_TYPE_99 and any unknown string
		// get the plain logic-card recharge path; "7", "7000", "8001" and "8031" all share the
		// I_CHARGE_LOGIC_XAW path.
		switch (ICardMaker.Master.getMaster(master)) {
		//城市燃气
		case CARD_TYPE_04:
			url = serverIP + I_CHARGE_CPU_CN.toString();
			break;	
		//鑫安瑞逻辑卡
		case CARD_TYPE_07:
			url = serverIP + I_CHARGE_LOGIC_XAW.toString();
			break;	
		//天信燃气
		case CARD_TYPE_13:
			url = serverIP + I_CHARGE_CPU_TX.toString();
			break;
		//CPU卡充值
		case CARD_TYPE_28:
			url = serverIP + I_CHARGE_CPU_ZR.toString();
			break;	
		//城市燃气,储值
		case CARD_TYPE_31:
			url = serverIP + I_CHARGE_CPU_CNJE.toString();
			break;	
		//天信燃气,储值
		case CARD_TYPE_32:
			url = serverIP + I_CHARGE_CPU_TXJE.toString();
			break;
		//CPU卡储值	
		case CARD_TYPE_5200:
			url = serverIP + I_CHARGE_CPU_ZR_JE.toString();
			break;	
		
		//标准逻辑卡
		case CARD_TYPE_7000:
			url = serverIP + I_CHARGE_LOGIC_XAW.toString();
			break;	
		//塑胶IC卡	
		case CARD_TYPE_8001:
			url = serverIP + I_CHARGE_LOGIC_XAW.toString();
			break;	
		//石墨IC卡	
		case CARD_TYPE_8031:
			url = serverIP + I_CHARGE_LOGIC_XAW.toString();
			break;	
		//逻辑卡
		case CARD_TYPE_27:	
		//无法识别的卡种归类到逻辑卡处理
		default:
			url = serverIP + I_CHARGE_LOGIC.toString();
			break;
		}
		return url;
	}
	
	/**
	 * 根据服务器IP获取回收URL
	 * @param serverIP 服务器IP
	 * @return 返回URL
	 */
	public static String getRecycleURL(String serverIP)
	{
		return serverIP + I_RECYCLE.toString();
	}
	
	/**
	 * 根据服务器IP获取重置URL
	 * @param serverIP 服务器IP
	 * @return 返回URL
	 */
	public static String getRestoreURL(String serverIP)
	{
		return serverIP + I_RESTORE.toString();
	}
}
