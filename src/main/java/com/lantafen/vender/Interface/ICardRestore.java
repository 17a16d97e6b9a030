package com.lantafen.vender.Interface;

/**
 * CPU卡重置，逻辑卡重置，抽象
 */
public interface ICardRestore {
	public String func_restore = "startRestore";	//卡重置函数
	/**
	 * 开始卡重置
	 * @return 重置结果，true：重置成功，false：重置失败
	 */
	public boolean startRestore();
}
