/*
 * Parameterless command whose build stores CommandBuilder.buildUserQueryCommand output as the
 * message data.
 */
package app.protocol.command;

import f.o.a.meter.CommandBuilder;

public class ResetCommand extends ProtocolMessage {
	
	public ResetCommand(){
		super(0, "zhongran_protocol");
	}

    public void build() {
        setData(CommandBuilder.buildUserQueryCommand());
	}

}
