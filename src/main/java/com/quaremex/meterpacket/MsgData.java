/*
 * Groups the readings and status flags of one meter as independent String fields, each reached
 * through its own getter and setter. No field is derived from another and none is converted, so
 * numeric and time values stay in whatever text form the caller supplies. Fields that were never
 * set read as null.
 */
package com.quaremex.meterpacket;

public class MsgData {

	public String getDljlsj() {
		return dljlsj;
	}
	public String getJg1() {
		return jg1;
	}
	public String getMeter_ecuid() {
		return meter_ecuid;
	}
	public String getOnlineStatus() {
		return onlineStatus;
	}
	public String getStatus_attack() {
		return status_attack;
	}
	public String getStatus_door() {
		return status_door;
	}
	public String getStatus_power() {
		return status_power;
	}
	public String getTxsj() {
		return txsj;
	}
	/**
	 * Under the JavaBeans naming rule, the property behind getXH keeps the name XH, because its
	 * first two letters are capitals.
	 */
	public String getXH() {
		return XH;
	}
	/**
	 * The lowercase r after get follows the field name; the JavaBeans property name read from
	 * getrPrice is rPrice.
	 */
	public String getrPrice() {
		return rPrice;
	}
	public String getrQL() {
		return rQL;
	}
	public String getrZG() {
		return rZG;
	}
	public String getrZY() {
		return rZY;
	}
	public void setDljlsj(String dljlsj) {
		this.dljlsj = dljlsj;
	}
	public void setJg1(String jg1) {
		this.jg1 = jg1;
	}
	public void setMeter_ecuid(String meter_ecuid) {
		this.meter_ecuid = meter_ecuid;
	}
	public void setOnlineStatus(String onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
	public void setStatus_attack(String status_attack) {
		this.status_attack = status_attack;
	}
	public void setStatus_door(String status_door) {
		this.status_door = status_door;
	}
	public void setStatus_power(String status_power) {
		this.status_power = status_power;
	}
	public void setTxsj(String txsj) {
		this.txsj = txsj;
	}
	/**
	 * The parameter is xH, which differs in case from the field, so the plain assignment below
	 * reaches the field XH without this.
	 */
	public void setXH(String xH) {
		XH = xH;
	}
	public void setrPrice(String rPrice) {
		this.rPrice = rPrice;
	}
	public void setrQL(String rQL) {
		this.rQL = rQL;
	}
	public void setrZG(String rZG) {
		this.rZG = rZG;
	}
	public void setrZY(String rZY) {
		this.rZY = rZY;
	}
	/**
	 * ECU ID号
	 */
	private String meter_ecuid;
	/**
	 * 状态：通信状态
	 */
	private String onlineStatus;
	/**
	 * 状态：开表盖
	 */
	private String status_door;
	/**
	 * 状态：开恒磁
	 */
	private String status_attack;
	/**
	 * 状态：停电
	 */
	private String status_power;
	/**
	 * 电池余量
	 */
	private String jg1;
	/**
	 * 抄表时间
	 */
	private String txsj;
	/**
	 * 最近一次抄到的电量
	 */
	private String dljlsj;
	/**
	 * 累计复费率购电量
	 */
	private String rQL;
	/**
	 * 累计复费率购电金额
	 */
	private String rPrice;
	/**
	 * 累计复费率剩余电量
	 */
	private String rZY;
	/**
	 * 累计复费率赊欠金额
	 */
	private String rZG;
	/**
	 * 处系号
	 */
	private String XH;

}
