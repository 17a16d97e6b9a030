/*
 * Declares the calls a device wrapper implements: setup and release around an Activity, connecting
 * to a ScanDeviceBean and disconnecting, and queries for the connected device, version, connection
 * state and factory.
 */
package com.fennefen.ble.basic;

import android.app.Activity;

import com.lantafen.utilsEnum.EnumFactory;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

public interface ILeBase {
    void LeCreateObject(Activity activity);

    void LeFree();

    ScanDeviceBean LeGetConnectedDev();

    String LeGetVersion();

    boolean LeIsConnected();

    EnumFactory LeGetFactory();

    // 设备恢复前台
    void LeResume(Activity lpActivity);

    // 连接到这个蓝牙设备（主动）
    void LeConnectToDevice(ScanDeviceBean lpDevice);

    // 断开连接
    void LeDisconnect();
}
