/*
 * Talks to a card through bThHelper. getCardType sends resetAll and maps the first reply byte to a
 * CardTypeEnum. readLoginCard sends reset4442 and a 0x30 read frame. writeLogicCard sends
 * reset4442, a 0x33 frame with pin_2, a 0x38 write frame and, when given, a 0x32 frame with pin.
 * Each method throws 9998 if a helper exists but reports no connection, and the read and the write
 * both end with unReset.
 */
package com.sollanex.tkb.btjar.gasutils;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.sollanex.tkb.btjar.utils.CardTypeEnum;

public class Card4442Util extends BaseCardUtil {
	protected Card4442Util(){
		
	}
	
	
	public CardTypeEnum getCardType() throws CardException{
		
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		CardTypeEnum cardType = CardTypeEnum.UNKNOWN;
		// Waits 3000 instead of waitTime. A null reply leaves UNKNOWN, and a first byte of 1, 2, 3
		// or 4 picks CPU, CARD102, CARD4442 or CARD24 respectively.
		String cardTypeStr = bThHelper.sendApdu(ByteUtil.hexToStr(resetAll), 3000, false);
		if(cardTypeStr != null){
			byte[] bytetemp = ByteUtil.hexStr2Byte(cardTypeStr);
			if(bytetemp.length >= 1){
				if (bytetemp[0] == 0x01) {
					cardType = CardTypeEnum.CPU;
				}else if (bytetemp[0] == 0x02) {
					cardType = CardTypeEnum.CARD102;
				}else if (bytetemp[0] == 0x03) {
					cardType = CardTypeEnum.CARD4442;
				}else if (bytetemp[0] == 0x04) {
					cardType = CardTypeEnum.CARD24;
				}
				else{
					cardType = CardTypeEnum.UNKNOWN;
				}
			}
			
		}
		return cardType;
	}
	
	/**
	 * 
	 * @param address 开始地址
	 * @param length 读取长度
	 * @return
	 * 返回为16进制字符串
	 * @throws CardException
	 */
	public String readLoginCard(byte address, byte length) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset4442), waitTime, false);
		// The read frame is 0x30, address, length.
		byte[] aptmp = new byte[]{0x30,address,length,};
		String dataStr = bThHelper.sendApdu(ByteUtil.hexToStr(aptmp), waitTime, false);
		unReset();
		return dataStr;
	}

	public void writeLogicCard(byte address, byte[] pin_2, byte[] data, byte[] pin) throws CardException {
		if(bThHelper != null && !bThHelper.isConnected()){
			throw new CardException("9998", CardErrorUtil.getErrorMsg("9998"));
		}
		// pin_2 must be non-empty, or 1015 is thrown before any frame is sent.
		if(pin_2 == null || pin_2.length <= 0){
			throw new CardException("1015", CardErrorUtil.getErrorMsg("1015"));
		}
		bThHelper.sendApdu(ByteUtil.hexToStr(reset4442), waitTime, false);
		byte[] aptmp = new byte[]{0x33,};
		byte[] tmp2 = ByteUtil.bytePlus(aptmp, pin_2);
		bThHelper.sendApdu(ByteUtil.hexToStr(tmp2), waitTime, false);
		
		if(data != null && data.length > 0){
			// The write frame is 0x38, address, data.length cast to byte, then the data.
			byte[] atmp1 = new byte[]{0x38,address,(byte) data.length};
			byte[] atmp11 = ByteUtil.bytePlus(atmp1, data);
			bThHelper.sendApdu(ByteUtil.hexToStr(atmp11), waitTime, false);
		}else{
			// Empty data throws 1014 after the pin_2 frame has gone out, so unReset is skipped.
			throw new CardException("1014", CardErrorUtil.getErrorMsg("1014"));
		}
		
		// The 0x32 frame is sent only for a pin of at least 3 bytes. A null or shorter pin skips
		// it and goes straight to unReset.
		if(pin != null && pin.length >= 3){
			byte[] atmp = new byte[]{0x32,};
			byte[] atmp2 = ByteUtil.bytePlus(atmp, pin);
			bThHelper.sendApdu(ByteUtil.hexToStr(atmp2), waitTime, false);
		}
		unReset();
	}
	
}
