/*
 * Checked configuration error; only the message is kept, and the errorCode argument is not stored.
 */
package app.config.error;

/**
 * 配置信息异常，比如配置丢失，或配置非法等
 *
 */
public class ConfigException extends Exception {

	public ConfigException(int errorCode, String message){
		super(message);
	}
}
