/*
 * Holds one APDU command with its expected SW1, SW2 and response; RecvBean.checkResult checks only
 * the values that are non-null.
 */
package com.sollanex.tkb.btjar.bean;

public class APDUBean {
	private String apdu;
	private String sw1;
	private String sw2;
	private String rsp;
	public APDUBean(String apdu, String sw1, String sw2, String rsp) {
		this.apdu = apdu;
		this.sw1 = sw1;
		this.sw2 = sw2;
		this.rsp = rsp;
	}
	public APDUBean() {}

	public String getApdu() {
		return apdu;
	}
	public String getRsp() {
		return rsp;
	}
	public String getSw1() {
		return sw1;
	}
	public String getSw2() {
		return sw2;
	}
	public void setApdu(String apdu) {
		this.apdu = apdu.trim();
	}
	/**
	 * Stores the trimmed value in the field named by type ("SW1", "SW2" or "RSP", case-sensitive).
	 * A null or blank value or type, or any other type, changes nothing.
	 */
	public void setValue(final String value,final String type){
		if(value!=null&&value.trim().length()!=0&&(type!=null&&type.trim().length()!=0)){
			if(type.equals("SW1")){
				sw1=value.trim();
			}
			if(type.equals("SW2")){
				sw2=value.trim();
			}
			if(type.equals("RSP")){
				rsp=value.trim();
			}
		}
	}
	@Override
	public String toString() {
		return "APDUBean{apdu='" + apdu + "', sw1='" + sw1 + "', sw2='" + sw2
				+ "', rsp='" + rsp + "'}";
	}
	
}
