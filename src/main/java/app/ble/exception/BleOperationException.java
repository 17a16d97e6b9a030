package app.ble.exception;

public class BleOperationException extends BleException {
    /**
     * 蓝牙操作异常
     * 因操作蓝牙失败而引起的异常
     *
     * @param description 异常描述
     */
    public BleOperationException(String description) {
        // Code 102 marks failures of a Bluetooth operation.
        super(102, description);
    }
}
