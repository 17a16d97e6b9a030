/*
 * Holds one script: its tag, description, raw APDU text, the APDUs as a string array and as an
 * APDUBean list, and a log string. The setters store each value as given, so nothing here keeps
 * the text, the array and the list consistent with each other.
 */
package com.sollanex.tkb.btjar.bean;

import java.util.Arrays;
import java.util.List;

public class ScriptBean {

	String tag;
	String description;
	String apduTxt;
	String[] apdus;
	String logs;

	List<APDUBean> apduBeans;

	public List<APDUBean> getApduBeans() {
		return apduBeans;
	}
	public String getApduTxt() {
		return apduTxt;
	}
	public String[] getApdus() {
		return apdus;
	}
	public String getDescription() {
		return description;
	}

	public String getLogs() {
		return logs;
	}
	public String getTag() {
		return tag;
	}
	public void setApduBeans(List<APDUBean> apduBeans) {
		this.apduBeans = apduBeans;
	}
	public void setApduTxt(String apduTxt) {
		this.apduTxt = apduTxt;
	}
	public void setApdus(String[] apdu) {
		this.apdus = apdu;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setLogs(String logs) {
		this.logs = logs;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	/**
	 * The string shows the array through Arrays.toString but leaves out apduBeans.
	 */
	@Override
	public String toString() {
		return "ScriptBean{tag='" + tag + "', description='" + description
				+ "', apduTxt='" + apduTxt + "', apdus=" + Arrays.toString(apdus)
				+ ", logs='" + logs + "'}";
	}
	
}
