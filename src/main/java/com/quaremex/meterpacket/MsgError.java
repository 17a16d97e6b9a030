/*
 * Carries a reply code and its text as two independent strings, each null until set.
 */
package com.quaremex.meterpacket;

public class MsgError {
    
	public String getMsg() {
		return msg;
	}
	public String getCode() {
		return code;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setCode(String code) {
		this.code = code;
	}
	//返回码
	private String code;
	//返回描述信息
	private String msg;

}
