/*
 * Command carrying a double amount that build encodes with CommandBuilder.buildValueCommand into
 * the message data; an unset amount is encoded as 0.0.
 */
package app.protocol.command;

import f.o.a.meter.CommandBuilder;

public class ChargeCommand extends ProtocolMessage {
	private double amount;
	
	public ChargeCommand(){
		super(0, "zhongran_protocol");
	}

	public void build() {
        setData(CommandBuilder.buildValueCommand(amount));
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
