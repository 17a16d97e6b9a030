package com.lantafen.vender.Interface;

public interface IHttpPriceUpdate {
	/**
	 * Http价格更新响应回调函数
	 * @param strResponse 回调字符串
	 */
	public void onHRspUPrice(String strResponse);
	
	/**
	 * Http价格更新异常回调函数
	 * @param e 异常类型
	 */
	public void onHExpUPrice(Exception e);
}
