package com.lantafen.vender.Interface;

/**
 * CPU卡回收，逻辑卡回收，回调函数抽象
 */
public interface IListenerRecycle {
	
	/**
	 * 回收正常回调函数
	 * @param strResponse
	 */
	public void onResponseRecycle(String strResponse);
	
	/**
	 * 回收异常回调函数
	 * @param e 异常类型
	 */
	public void onExceptionRecycle(Exception e);
}
