/*
 * Serializable base of the record classes, holding one inherited string value.
 */
package app.model.record;

import java.io.Serializable;

/**
 * 指令处理结果基类
 */
public class BaseRecord implements Serializable {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
