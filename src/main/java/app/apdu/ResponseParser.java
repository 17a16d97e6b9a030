/*
 * Base for response parsers. Each instance copies its timeout and retry settings from Config when
 * it is created, while the nested Status fields are static: SecureChannel and TlvResponseParser
 * write them, and every caller sees the same values.
 */
package app.apdu;

import app.card.reader.settings.config.Config;

public abstract class ResponseParser<T> {
    public boolean encrypted = false;
    public boolean verified = false;
    public int timeout = Config.defaultTimeout;
    public int retryCount = Config.defaultRetryCount;
    public int timeoutCount = Config.defaultTimeoutCount;
    public byte[] payload;
    public int status;

    public abstract T parse(byte[] response);

    public static class Status {
        public static String message;
        public static int code;
    }
}
