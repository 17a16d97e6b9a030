package com.sollanex.tkb.btjar.base;

import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;

import java.util.List;

/**
 * Scan events: each device found with the list so far, or an error; and the seconds left.
 */
public interface IScanBlueTooth {
	void scanBlueTooth(List<ScanDeviceBean> devs, ScanDeviceBean dev, BTException e);

	void scanTimeCallBack(int runTime);
}
