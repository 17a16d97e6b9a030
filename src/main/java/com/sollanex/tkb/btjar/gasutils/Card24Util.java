/*
 * Reads and writes a card through bThHelper. Each method checks the connection, sends reset24,
 * sends one frame with a leading byte, the address and a length, and then calls unReset.
 */
package com.sollanex.tkb.btjar.gasutils;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;

public class Card24Util extends BaseCardUtil {
	protected Card24Util() {

	}

	/**
	 * @param address
	 *            开始地址
	 * @param length
	 *            读取长度
	 * @return 读取的卡的内容
	 * @throws CardException
	 */
	public String readLoginCard24(byte address, byte length) throws CardException {
		if (bThHelper != null && !bThHelper.isConnected()) {
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset24), waitTime, false);
		// The read frame is 0x22, address, length, and its reply string is returned after unReset.
		byte[] aptmp = new byte[] { 0x22, address, length, };
		String dataStr = bThHelper.sendApdu(ByteUtil.hexToStr(aptmp), waitTime, false);
		unReset();
		return dataStr;

	}

	/**
	 * @param address
	 *            写入地址
	 * @param data
	 *            写入数据
	 * @throws CardException
	 */
	public void writeLogicCard24(byte address, byte[] data) throws CardException {
		if (bThHelper != null && !bThHelper.isConnected()) {
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		// Null or empty data throws 1014 before reset24 is sent, so nothing reaches the card.
		if (data != null && data.length > 0) {
			bThHelper.sendApdu(ByteUtil.hexToStr(reset24), waitTime, false);
			// The length byte is data.length cast to byte, so a 256-byte array would be sent with
			// length 0.
			byte[] aptmp = new byte[] { 0x21, address, (byte) data.length };
			byte[] tmp2 = ByteUtil.bytePlus(aptmp, data);
			bThHelper.sendApdu(ByteUtil.hexToStr(tmp2), waitTime, false);
			unReset();
		} else {
			throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
		}

	}
}
