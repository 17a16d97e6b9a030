package com.lantafen.vender.Interface;

/**
 * CPU卡发卡，逻辑卡发卡，回调函数抽象
 */
public interface IListenerActivate {
	/**
	 * 发卡正常回调函数
	 * @param strResponse
	 */
	public void onResponseActivate(String strResponse);
	
	/**
	 * 发卡异常回调函数
	 * @param e 异常类型
	 */
	public void onExceptionActivate(Exception e);
}
