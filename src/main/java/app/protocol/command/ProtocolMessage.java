/*
 * Base for outgoing commands: keeps a type fixed at construction, the encoded bytes that
 * subclasses store through setData in build, and the reply parser, which is a
 * DefaultResponseParser until setParser replaces it.
 */
package app.protocol.command;

import f.o.a.ble.DefaultResponseParser;
import app.ble.ResponseParser;

public abstract class ProtocolMessage {
	private ResponseParser parser;
	private int type;
	private byte[] data;

	/**
	 * The pro argument is neither stored nor read.
	 */
	public ProtocolMessage(int controllerID, String pro) {
		this.type = controllerID;
		this.parser = new DefaultResponseParser();

	}

	public byte[] getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public ResponseParser getParser() {
		return parser;
	}

	public void setType(int type) {
		// 类型只在构造时确定，这里不做修改
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setParser(ResponseParser parser) {
		this.parser = parser;
	}
}
