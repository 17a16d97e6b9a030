package com.lantafen.vender.Interface;

/**
 * IC卡密钥程序升级，回调函数抽象
 */
public interface IListenerKey {
	/**
	 * IC卡密钥程序升级正常回调函数
	 * @param strResponse
	 */
	public void onResponseKey(String strResponse);
	
	/**
	 * IC卡密钥程序升级异常回调函数
	 * @param e 异常类型
	 */
	public void onExceptionKey(Exception e);
}
