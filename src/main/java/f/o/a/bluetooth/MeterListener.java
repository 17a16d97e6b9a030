/*
 * Callbacks for one meter exchange: start, send completed, timeout, error, and the reply delivered
 * as a ValueHolder.
 */
package f.o.a.bluetooth;

import app.result.ValueHolder;

public interface MeterListener {

    /**
     * 蓝牙成功返回数据
     */
    void onResponse2Mobile(ValueHolder valueHolder);

    /**
     * 发送数据到从表时超时
     */
    void onOutOfTime();

    /**
     * 蓝牙返回数据异常。
     */
    void onError(Exception e);

    /**
     * 发送数据到蓝牙完成
     */
    void onSend2BuleDeviceComplete();

    /**
     * 开始读
     */
    void onStart();
}
