package com.lantafen.vender.Interface;

/**
 * CPU卡回收，逻辑卡回收，抽象
 */
public interface ICardRecycle {
	public String func_recycle = "startRecycle";	//卡回收函数
	/**
	 * 开始卡回收
	 * @return 返回回收结果，true：回收成功，false：回收失败
	 */
	public boolean startRecycle();
}
