/*
 * Result record carrying two independent strings next to the inherited value; FRecordParser
 * returns one built by ResponseDecoder.parseBalance, and either field stays null until set.
 */
package app.model.record;

/**
 * <p>
 * 指令执行结果数据封装类
 */

public class PairRecord extends BaseRecord {

    private String firstValue;
    private String secondValue;

    public String getSecondValue() {
        return secondValue;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

}
