/*
 * Result record adding a single string code to the inherited value, with plain accessors.
 */
package app.model.record;

/**
 * <p>
 * 指令执行结果处理类
 */

public class CodeRecord extends BaseRecord {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
