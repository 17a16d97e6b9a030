/*
 * Splits a received hex reply into SW1, SW2 and response text, using fixed character offsets
 * chosen by whether the sent APDU starts with "6F", and checks the parts against an APDUBean's
 * expected values.
 */
package com.sollanex.tkb.btjar.bean;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;

public class RecvBean {
	String sw1;
	String sw2;
	String rsp;
	String sendApud;
	String recvTxt;
	/**
	 * The first 4 characters are always skipped. For an ordinary command, "AABB9000" gives sw1
	 * "9000", and "AABB9000CAFE" also gives rsp "CAFE". For a "6F" command, "AABB90006A82" gives
	 * sw1 "9000" and sw2 "6A82", and a longer reply puts the middle into rsp and the last 4
	 * characters into sw2. Replies shorter than 8 characters set nothing.
	 */
	public RecvBean(final String sendApud,final String recvTxt) {
		this.sendApud = sendApud;
		this.recvTxt = recvTxt;
		if (this.recvTxt!=null) {
			//普通指令
			if (sendApud.indexOf("6F")!=0) {
				if (recvTxt.length()==8) {
					sw1=recvTxt.substring(4,8);
				}else if (recvTxt.length()>8) {
					sw1=recvTxt.substring(4,8);
					rsp=recvTxt.substring(8,recvTxt.length());
				}
			}else{//接触指令
				if(recvTxt.length()>=8){
					sw1=recvTxt.substring(4,8);	
				}
				if(recvTxt.length()==12){
					sw2=recvTxt.substring(8,12);
				}
				if(recvTxt.length()>12){
					rsp=recvTxt.substring(8,recvTxt.length()-4);
					sw2=recvTxt.substring(recvTxt.length()-4,recvTxt.length());
				}
			}
		}
	}

	/**
	 * Only expected values that are non-null are compared, ignoring case, in the order SW1, SW2,
	 * RSP; the first mismatch, or a missing received part, throws error 1011, 1012 or 1013.
	 */
	public void checkResult(APDUBean expectedVal) throws CardException{
		if(expectedVal.getSw1()!=null){
			if(sw1==null||!sw1.toUpperCase().equals(expectedVal.getSw1().toUpperCase())){
				throw new CardException("1011",CardErrorUtil.getErrorMsg("1011"));
			}
		}
		if(expectedVal.getSw2()!=null){
			if(sw2==null||!sw2.toUpperCase().equals(expectedVal.getSw2().toUpperCase())){
				throw new CardException("1012",CardErrorUtil.getErrorMsg("1012"));
			}
		}
		if(expectedVal.getRsp()!=null){
			if(rsp==null||!rsp.toUpperCase().equals(expectedVal.getRsp().toUpperCase())){
				throw new CardException("1013",CardErrorUtil.getErrorMsg("1013"));
			}
		}
	}

	@Override
	public String toString() {
		return "RecvBean{sendApud='" + sendApud + "', sw1='" + sw1 + "', sw2='" + sw2+ "', rsp='" + rsp + "', recvTxt='" + recvTxt + "'}";
	}
	
}
