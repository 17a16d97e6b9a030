/*
 * Holds the fields of one card operation as plain strings plus a MsgError result, with a getter
 * and setter per field and no logic between them. Nothing is set by construction, so every field
 * reads null until its setter runs. Values are stored exactly as given, with no checks on format,
 * length or emptiness.
 */
package com.quaremex.meterpacket;

public class MeterCardObject {
	public String getCardInfoMsg() {
		return cardInfoMsg;
	}
	public String getCardKey() {
		return cardKey;
	}
	public String getCardType() {
		return cardType;
	}
	public String getCompanyCode() {
		return companyCode;
	}
	public String getEcuId() {
		return ecuId;
	}
	/**
	 * Returns the same MsgError instance last passed to setError, so later changes made to that
	 * object are seen here too.
	 */
	public MsgError getError() {
		return error;
	}
	public String getFactoryFlag() {
		return factoryFlag;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getOrders() {
		return orders;
	}
	public String getProtocolCode() {
		return protocolCode;
	}
	public String getQl() {
		return ql;
	}
	public String getSfInsertedMeter() {
		return sfInsertedMeter;
	}
	public String getWriteCardData() {
		return writeCardData;
	}
	public void setCardInfoMsg(String cardInfoMsg) {
		this.cardInfoMsg = cardInfoMsg;
	}
	public void setCardKey(String cardKey) {
		this.cardKey = cardKey;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	public void setEcuId(String ecuId) {
		this.ecuId = ecuId;
	}
	/**
	 * Stores the reference, not a copy; passing null clears the result.
	 */
	public void setError(MsgError error) {
		this.error = error;
	}
	public void setFactoryFlag(String factoryFlag) {
		this.factoryFlag = factoryFlag;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setOrders(String orders) {
		this.orders = orders;
	}
	public void setProtocolCode(String protocolCode) {
		this.protocolCode = protocolCode;
	}
	/**
	 * ql is kept as a String, so no numeric parsing or range check happens here; an empty or null
	 * value is stored as is.
	 */
	public void setQl(String ql) {
		this.ql = ql;
	}
	public void setSfInsertedMeter(String sfInsertedMeter) {
		this.sfInsertedMeter = sfInsertedMeter;
	}
	public void setWriteCardData(String writeCardData) {
		this.writeCardData = writeCardData;
	}
	/**
	 * 厂商标志
	 */
	private String factoryFlag;
	/**
	 * 公司代码
	 */
	private String companyCode;
	/**
	 * 卡类型
	 */
	private String cardType;
	/**
	 * ECUID
	 */
	private String ecuId;
	/**
	 * 单号
	 */
	private String orders;
	/**
	 * 协议码
	 */
	private String protocolCode;
	/**
	 * 卡信息格式
	 */
	private String cardInfoMsg;
	/**
	 * 是否从抄表机插卡
	 */
	private String sfInsertedMeter;
	/**
	 * 秘钥序列号
	 */
	private String cardKey;
	/**
	 * 购电量
	 */
	private String ql;
	/**
	 * 后台订单号
	 */
	private String orderId;
	/**
	 * 需要写入的卡片数据
	 */
	private String writeCardData;
	/**
	 * 后台返回信息
	 */
	private MsgError error;
}
