package com.lantafen.vender.Interface;

/**
 * CPU卡充值，逻辑卡充值，回调函数抽象
 */
public interface IListenerRecharge {
	
	/**
	 * 充值正常回调函数
	 * @param strResponse
	 */
	public void onResponseRecharge(String strResponse);
	
	/**
	 * 充值异常回调函数
	 * @param e 异常类型
	 */
	public void onExceptionRecharge(Exception e);
}
