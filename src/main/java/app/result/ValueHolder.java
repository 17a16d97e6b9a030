/*
 * Generic mutable holder that the response parsers use to return one decoded record.
 */
package app.result;

/**
 * <p>
 * 指令执行时的封装类
 */

public class ValueHolder<T> {
    /**
     * 最后封装的执行结果object
     */
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
