/*
 * Wrapper subtype that carries one ValveState so DeviceInfoCommand can hand it to
 * CommandBuilder.buildValveCommand.
 */
package app.model.wrapper;

import f.o.a.meter.ValveState;

public class DeviceInfoWrapper extends BaseWrapper {

	private ValveState deviceInfo;

	public ValveState getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(ValveState deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

}
