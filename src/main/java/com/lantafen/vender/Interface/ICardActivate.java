package com.lantafen.vender.Interface;

/**
 * CPU卡发卡，逻辑卡发卡，抽象
 */
public interface ICardActivate {
	public String func_activate = "startActivate";	//卡发卡函数
	/**
	 * 开始卡发卡
	 * @return 返回发卡结果，true：发卡成功，false：发卡失败
	 */
	public boolean startActivate();
}
