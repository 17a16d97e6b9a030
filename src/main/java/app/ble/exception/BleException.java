/*
 * Base type for BLE errors that carries a numeric code and a description. It implements
 * Serializable rather than extending Throwable, so instances are passed around as values and
 * cannot be thrown.
 */
package app.ble.exception;

import java.io.Serializable;

public abstract class BleException implements Serializable {
    /**
     * 异常代码
     */
    private int code;
    /**
     * 异常描述
     */
    private String description;

    /**
     * 构造函数
     *
     * @param code        异常代码
     * @param description 异常描述
     */
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { " +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }

}
