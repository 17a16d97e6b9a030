/*
 * Command that stores a ValveState and, on build, encodes it through a DeviceInfoWrapper with
 * CommandBuilder.buildValveCommand into the message data.
 */
package app.protocol.command;

import f.o.a.meter.CommandBuilder;
import f.o.a.meter.ValveState;
import app.model.wrapper.DeviceInfoWrapper;

public class DeviceInfoCommand extends ProtocolMessage {

	private ValveState deviceInfo;

	public DeviceInfoCommand() {
		super(0, "zhongran_protocol");
	}

    /**
     * Each call wraps the current ValveState in a new DeviceInfoWrapper, so a null deviceInfo is
     * passed on wrapped rather than rejected here.
     */
    public void build() {
		DeviceInfoWrapper wrapper = new DeviceInfoWrapper();
		wrapper.setDeviceInfo(getDeviceInfo());
        setData(CommandBuilder.buildValveCommand(wrapper));
	}

	public ValveState getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(ValveState deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

}
