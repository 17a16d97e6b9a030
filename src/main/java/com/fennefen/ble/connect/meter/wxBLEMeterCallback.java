/*
 * Adapts BluetoothClient connection callbacks to the ILeBase interface for one meter, and owns the
 * CPUMeterOperation that sends meter commands through the same client. LeCreateObject must run
 * before LeConnectToDevice, because it obtains the client and creates the operation object.
 * Connection events go to the first handler as EnumECode messages, while the operation object
 * reports to the second handler. The bActiveDisc flag, shared by LeDisconnect and onDisconnected,
 * keeps requested disconnects from being reported.
 */
package com.fennefen.ble.connect.meter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.fennefen.ble.basic.ILeBase;
import com.fennefen.ble.basic.UtilsMessage;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import f.o.a.ble.BluetoothClient;
import f.o.a.ble.BluetoothConfig;
import f.o.a.bluetooth.BluetoothListener;

public class wxBLEMeterCallback implements BluetoothListener, ILeBase {
    private static String TAG = "wxBLEMeterCallback";

    private Context mContext = null;
    private Handler mHandler = null;
    private Handler mLeMeterHandler = null;
    private BluetoothClient mBleManager = null;
    private ScanDeviceBean mConnectedDev = null;
    private CPUMeterOperation mMeterOperation = null;
    /**
     * True from LeDisconnect until the next LeConnectToDevice.
     */
    private boolean bActiveDisc = false;
    public wxBLEMeterCallback(Context context, Handler mClientHandler, Handler mLeClientHandler) {
        mContext = context;
        mHandler = mClientHandler;
        mLeMeterHandler = mLeClientHandler;
    }

     @Override
    public void onConnecting() {
    }

    @Override
    public void onBluetoothDeliverPrepare(BluetoothDevice device) {
        // Success is reported here, once the device is ready for data, rather than in
        // onBluetoothConnected, which does nothing.
        UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_SUCCEED);
    }

    @Override
    public void onBluetoothConnected() {

    }

    @Override
    public void onDisconnected() {
        // only report disconnects that were not requested through LeDisconnect()
        if(!bActiveDisc)
        {
            UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_DISCNNT_SUCCEED);
        }
    }

    @Override
    public void onException(Exception e) {
        // Every exception from the client is reported to the window as a connection failure.
        UtilsMessage.sendMessageToWnd(mHandler, EnumECode.BLE_CNNT_FAILED);
    }

    @Override
    public void LeCreateObject(Activity activity) {
        // Uses the context passed to the constructor, not the activity argument; the config built
        // below is applied to this client.
        mBleManager = BluetoothClient.getInstance(mContext);
        BluetoothConfig.Builder builder = new BluetoothConfig.Builder();
        //Config the options of bluetooth connection
        builder.setRetryCount(3);
        // Three retries and a timeout value of 8000 are set for connections.
        builder.setTimeout(8000);
        mBleManager.setBluetoothConfig(builder.build());
        // The operation object shares this client and sends its results to mLeMeterHandler rather
        // than mHandler.
        mMeterOperation = new CPUMeterOperation(mBleManager);
        mMeterOperation.setHandler(mLeMeterHandler);
    }

    @Override
    public void LeConnectToDevice(ScanDeviceBean conn_info) {
        // The device is stored so that LeGetConnectedDev and LeIsConnected can refer to it; this
        // object is passed as the listener for connection events.
        mConnectedDev = conn_info;
        bActiveDisc = false;
        mBleManager.connect(conn_info.getDevice(), this);
    }

    public CPUMeterOperation getLeMeterOperationObject()
    {
        return mMeterOperation;
    }

    @Override
    public EnumFactory LeGetFactory() {
        // No factory is reported for this meter type.
        return null;
    }

    @Override
    public String LeGetVersion() {
        return "WeiXingMeter";
    }

    @Override
    public ScanDeviceBean LeGetConnectedDev() {
        return mConnectedDev;
    }

    @Override
    public boolean LeIsConnected() {
        // Relies on LeConnectToDevice having set mConnectedDev first.
        BluetoothManager bluetoothManager =
                (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // profile 7 = GATT, state 2 = connected
        int BLEState = bluetoothManager.getConnectionState(mConnectedDev.getDevice(), 7);
        if (BLEState == 2)
            return true;
        else
            return false;
    }

    @Override
    public void LeDisconnect() {
        // The flag is set before disconnect() so the resulting onDisconnected callback stays
        // silent. LeConnectToDevice clears it again.
        bActiveDisc = true;
        mBleManager.disconnect();
    }

    @Override
    public void LeFree() {
        // Freeing only disconnects, and because bActiveDisc is set, no disconnect message is sent.
        LeDisconnect();
    }

    @Override
    public void LeResume(Activity activity) {

    }
}
