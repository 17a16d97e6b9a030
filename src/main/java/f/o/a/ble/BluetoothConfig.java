/*
 * Settings read by the BLE client: retryCount and timeout drive the resend loop, callback hears of
 * each write and each parsed response, and errorHandler receives failures. Values are set on
 * Builder and copied once by build; ints left unset stay 0 and handlers left unset stay null.
 */
package f.o.a.ble;

/**
 * Description: 配置信息
 */
public class BluetoothConfig {

    /**重试次数*/
    private int retryCount;

    /**超时时间*/
    private int timeout;

    private ResponseHandler callback;

    private ErrorHandler errorHandler;

    /**
     * Copies every builder field, so changing the builder afterwards does not alter a built
     * config.
     */
    public BluetoothConfig(Builder builder){
        this.retryCount = builder.retryCount;
        this.timeout = builder.timeout;
        this.callback = builder.callback;
        this.errorHandler = builder.errorHandler;
    }

    public ResponseHandler getCallback() {
        return callback;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Milliseconds passed to Handler.postDelayed between a finished write and the next RetryTask
     * run; 0 queues the run with no delay.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * 配置信息构建器
     */
    public static class Builder {
        /**重试次数*/
        private int retryCount;

        /**超时时间*/
        private int timeout;

        private ResponseHandler callback;

        private ErrorHandler errorHandler;

        public Builder() {
        }

        /**
         * 功能: 生成配置信息
         */
        public BluetoothConfig build() {
            return new BluetoothConfig(this);
        }

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setCallback(ResponseHandler callback) {
            this.callback = callback;
            return this;
        }

        public Builder setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

    }
}
