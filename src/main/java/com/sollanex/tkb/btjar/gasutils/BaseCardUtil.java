/*
 * Holds what the card utilities share: the reply wait time passed to each sendApdu call, and the
 * BlueToothHelper singleton.
 */
package com.sollanex.tkb.btjar.gasutils;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.BlueToothHelper;
import com.sollanex.tkb.btjar.utils.ByteUtil;

public class BaseCardUtil {

	protected int waitTime;

	protected byte[] resetAll = { 0x63, 0x00 };

	protected byte[] reset24 = { 0x63, 0x00 };

	protected byte[] reset1608 = { 0x63, 0x05 };

	protected byte[] reset4442 = { 0x63, 0x03 };

	protected byte[] reset102 = { 0x63, 0x02 };

	protected byte[] unReset = { 0x6e, 0x00 };

	BlueToothHelper bThHelper;

	protected BaseCardUtil() {
		waitTime = 3000;
		bThHelper = BlueToothHelper.getInstrance();
	}

	/**
	 * 设置每条指令回复时间
	 * 
	 * @param waitTime
	 *            单位：毫秒, 默认为3000，不能小于2000
	 */
	public void setWaitTime(int waitTime) {
		// Values below 2000 are raised to 2000: 1500 gives 2000, while 5000 is kept.
		if (waitTime < 2000) {
			this.waitTime = 2000;
		} else {
			this.waitTime = waitTime;
		}
	}

	public void unReset() {
		// A CardException from the release command is swallowed, so unReset never throws it.
		try {
			bThHelper.sendApdu(ByteUtil.hexToStr(unReset), waitTime, false);
		} catch (CardException E) {
			// NOP

		}
	}

}
