/*
 * Holds an optional ILeBase link and forwards connect, disconnect and status calls to it, doing
 * nothing or returning false while mLeObject is null.
 */
package com.fennefen.ble.connect;

import com.fennefen.ble.basic.ILeBase;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import java.util.List;
import java.util.Map;

public abstract class bleBaseObject {
	private static String TAG = "bleBaseObject";
	public ILeBase mLeObject = null;
	
	public boolean isLeConnected(){
		if(mLeObject == null) return false;
		return mLeObject.LeIsConnected();
	}
	
	/**
	 * Returns the "device" value of the first map whose "identifier" text equals DeviceUUID, or
	 * null when none match or the list is empty.
	 */
	public static ScanDeviceBean getLeConnectDevice(final String DeviceUUID, final List<Map<String, Object>> devList){
		ScanDeviceBean mRet = null;
		for(int i=0; i<devList.size(); i++){
			Map<String, Object> mapItem = devList.get(i);
			if(DeviceUUID.equals(mapItem.get("identifier").toString())){
				mRet = (ScanDeviceBean) mapItem.get("device");
				break;
			}
		}
		return mRet;
	}
	
	public void leConnect(ScanDeviceBean deviceObj){
		if(mLeObject != null) mLeObject.LeConnectToDevice(deviceObj);
	}
	
	public void leDisconnect(){
		if(mLeObject != null) mLeObject.LeDisconnect();
	}


}
