/*
 * Carries the outcome of one card read, either as company code, card type, card number, card info
 * and balance, or as an error text, with setters to fill either form later.
 */
package com.lantafen.utils;

//读卡结果使用实体类
public class ReadCardResultBean {

    /**公司编号**/
    private String compCode;

    /**卡类型**/
    private String cardType;

    /**客户编号**/
    private String cardNo;

    /**客户信息**/
    private String cardInfo;

    /**卡余额**/
    private int cardBalance = 0;

    /**错误信息**/
    private String errInfo;

    /**
     * Leaves errInfo null, which is what separates this form from the error form.
     */
    public ReadCardResultBean(String compCode, String cardType, String cardNo, String cardInfo, int cardBalance) {
        this.compCode = compCode;
        this.cardType = cardType;
        this.cardNo = cardNo;
        this.cardInfo = cardInfo;
        this.cardBalance = cardBalance;
    }

    /**
     * Sets only errInfo; the four other strings stay null and the balance stays 0.
     */
    public ReadCardResultBean(String errInfo) {
        this.errInfo = errInfo;
    }

    /**
     * Every string starts null and the balance starts at 0 until a setter runs.
     */
    public ReadCardResultBean() {
    }

    public int getCardBalance() {
        return cardBalance;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCompCode() {
        return compCode;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public void setCardBalance(int cardBalance) {
        this.cardBalance = cardBalance;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCompCode(String compCode) {
        this.compCode = compCode;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }
}
