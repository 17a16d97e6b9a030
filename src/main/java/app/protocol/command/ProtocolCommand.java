/*
 * Abstract message base built with type 0, exposing a read-only name.
 */
package app.protocol.command;

public abstract class ProtocolCommand extends ProtocolMessage {

	private String name;

	public String getName() {
		return name;
	}

	protected ProtocolCommand() {
		super(0, null);
	}

}
