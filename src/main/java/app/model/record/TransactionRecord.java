/*
 * Holds the result of a transaction exchange: a numeric balance plus nine string fields, filled
 * through setters and returned by BRecordParser from ResponseDecoder.parseStatus. Key version,
 * algorithm id and the second random value have setters but no getters, so outside the class they
 * appear only through toString. Nothing is validated or parsed; strings are kept exactly as given.
 */
package app.model.record;

/**
 * <p>
 * 指令执行结果封装类
 */

public class TransactionRecord extends BaseRecord {
    /**
     * 剩余金额
     */
    private double balance;
    /**
     * 交易序号
     */
    private String serialNo;
    /**
     * 密钥版本
     */
    private String keyVersion;
    /**
     * 算法标识
     */
    private String algorithmId;
    /**
     * 伪随机数
     */
    private String random1;
    /**
     * MAC1
     */
    private String mac1;
    /**
     * ESAM分散因子
     */
    private String esamFactor;
    /**
     * 终端号
     */
    private String terminalNo;
    /**
     * 用户号
     */
    private String userNo;
    /**
     * 随机数
     */
    private String random2;

    public double getBalance() {
        return balance;
    }

    public String getEsamFactor() {
        return esamFactor;
    }

    public String getMac1() {
        return mac1;
    }

    public String getRandom1() {
        return random1;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setAlgorithmId(String algorithmId) {
        this.algorithmId = algorithmId;
    }

    /**
     * The balance is kept as binary floating point and stays 0.0 when never set.
     */
    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setEsamFactor(String esamFactor) {
        this.esamFactor = esamFactor;
    }

    public void setMac1(String mac1) {
        this.mac1 = mac1;
    }

    public void setRandom1(String random1) {
        this.random1 = random1;
    }

    public void setRandom2(String random2) {
        this.random2 = random2;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    /**
     * Builds one "label:value" line per field in declaration order, each ending in a newline
     * including the last; the inherited value is left out and unset strings print as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The double is appended in Java's default form, so a balance of 100 prints as
        // "剩余金额:100.0" and 12.5 as "剩余金额:12.5".
        sb.append("剩余金额:").append(balance).append("\n");
        sb.append("交易序号:").append(serialNo).append("\n");
        sb.append("密钥版本:").append(keyVersion).append("\n");
        sb.append("算法标识:").append(algorithmId).append("\n");
        sb.append("伪随机数:").append(random1).append("\n");
        sb.append("mac1:").append(mac1).append("\n");
        sb.append("esam分散因子:").append(esamFactor).append("\n");
        sb.append("终端号:").append(terminalNo).append("\n");
        sb.append("用户号:").append(userNo).append("\n");
        sb.append("随机数:").append(random2).append("\n");
        return sb.toString();
    }

}
