package com.lantafen.vender.Interface;

/**
 * CPU卡充值，逻辑卡充值，抽象
 */
public interface ICardRecharge {
	public String func_recharge = "startRecharge";	//卡充值函数
	/**
	 * 开始卡充值
	 * @return 返回充值结果，true：充值成功，false：充值失败
	 */
	public boolean startRecharge();
}
