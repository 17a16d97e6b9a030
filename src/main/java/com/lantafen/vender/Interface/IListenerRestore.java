package com.lantafen.vender.Interface;

public interface IListenerRestore {
	/**
	 * 重置正常回调函数
	 * @param strResponse
	 */
	public void onResponseRestore(String strResponse);
	
	/**
	 * 重置异常回调函数
	 * @param e 异常类型
	 */
	public void onExceptionRestore(Exception e);
	
	/**
	 * 售转回正常回调函数
	 * @param strResponse
	 */
	public void onResponseRestoreVol(String strResponse);
	
	/**
	 * 售转回异常回调函数
	 * @param e 异常类型
	 */
	public void onExceptionRestoreVol(Exception e);
}
