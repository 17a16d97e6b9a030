package com.sollanex.tkb.btjar.base;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

/**
 * Link events of the reader. connectError may receive null when a classic connect fails.
 */
public interface IConnectCallBack {
	void gattConnect(ScanDeviceBean scanDeviceBean);

	void gattDisconnect(ScanDeviceBean scanDeviceBean);

	void connectError(BTException e);

	void devBondNone(ScanDeviceBean scanDeviceBean);

	void devBonding(ScanDeviceBean scanDeviceBean);

	void devBonded(ScanDeviceBean scanDeviceBean);

	void writeDescriptorStatus(boolean isSuccess);
}
