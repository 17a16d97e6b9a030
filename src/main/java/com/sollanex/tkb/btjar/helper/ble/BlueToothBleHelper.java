/*
 * Serves as the entry point callers use to connect a scanned device and exchange commands with it.
 * connectDev() registers a broadcast receiver for link events and binds BluetoothLeService. Once
 * the service is bound, it is initialized, the BleServiceHelper singleton is fetched, and the
 * service connects to the device address. The receiver keeps mConnected current and forwards
 * connects and disconnects to the caller's IConnectCallBack. sendApdu() checks the link and hands
 * the command to BleServiceHelper.write().
 */
package com.sollanex.tkb.btjar.helper.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.service.BluetoothLeService;
import com.sollanex.tkb.btjar.utils.AppContextUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;

import java.util.List;

/**
 * @ClassName: BlueToothBleHelper
 * @Description: 蓝牙模块通信入口
 */
public class BlueToothBleHelper {

    /**
     * connectDev() sets deviceBean and connectCardCallBack; the service connection and the
     * receiver use them later.
     */
    public ScanDeviceBean deviceBean;
    /**
     * Fallback link state, updated by the receiver or setConnected(), and used only when
     * isConnected() cannot query BluetoothManager.
     */
    private boolean mConnected;
    private IConnectCallBack connectCardCallBack;
    /**
     * Set only in onServiceConnected, so getServices() and sendApdu() depend on the service having
     * been bound.
     */
    private BleServiceHelper bleHelper;
    private static BlueToothBleHelper opreationHelper;
    private BluetoothLeService mBluetoothLeService;
    private ServiceConnection mServiceConnection;


    /**
     * 单例模式
     * @return
     */
    public static BlueToothBleHelper getInstance() {
        if (opreationHelper == null) {
            synchronized (BlueToothBleHelper.class) {
                if (opreationHelper == null) {
                    opreationHelper = new BlueToothBleHelper();
                }
            }
        }
        return opreationHelper;
    }

    private void mInitServiceConnection() {

        // The new connection is bound before the old one is unbound, so the bound service keeps at
        // least one client during the switch and is not torn down.
        final ServiceConnection previousConnection = mServiceConnection;
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                        .getService();
                boolean initialize = mBluetoothLeService.initialize();

                // Fetched before the initialize check, so bleHelper exists even when
                // initialization fails and no connection is attempted.
                bleHelper = BleServiceHelper.getInstrance(AppContextUtil
                        .getInstance().getApplicationContext());

                if (!initialize) {
                    return;
                }

                // Uses the deviceBean stored by the connectDev() call that started this binding.
                mBluetoothLeService.connect(deviceBean.getDevice().getAddress(),
                        connectCardCallBack);
                // Automatically connects to the device upon successful start-up
                // initialization.
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBluetoothLeService = null;
            }
        };

        Intent gattServiceIntent = new Intent(AppContextUtil.getInstance(),
                BluetoothLeService.class);
        AppContextUtil
                .getInstance()
                .bindService(gattServiceIntent, mServiceConnection,
                        AppContextUtil.getInstance().BIND_AUTO_CREATE);
        if (previousConnection != null) {
            try {
                AppContextUtil.getInstance().unbindService(previousConnection);
            } catch (Exception e) {
                // already unbound
            }
        }
    }

    /**
     * @param serviceUUID
     * @param charateristicUUID
     */
    public void setReadServiceID(String serviceUUID, String charateristicUUID) {
        // Requires a bound service; mBluetoothLeService is null before binding and after
        // unbindService().
        mBluetoothLeService.setCharacteristicNofication(serviceUUID,
                charateristicUUID);
    }

    /**
     * These action strings must match what the service broadcasts, and the receiver below compares
     * against the same literals.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // mConnected is updated before the callback runs, so isConnected() already
                // reflects the change inside it when it falls back to the flag.
                mConnected = true;
                connectCardCallBack.gattConnect(deviceBean);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                mConnected = false;
                connectCardCallBack.gattDisconnect(deviceBean);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                if (intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA") != null) {
                    intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                }
            }
        }
    };

    public void connectDev(ScanDeviceBean deviceBean, IConnectCallBack connectCardCallBack) {
        // The callback is stored even when the deviceBean check below rejects the call.
        this.connectCardCallBack = connectCardCallBack;
        if (deviceBean == null || deviceBean.getDevice().getAddress() == null) {
            return;
        }

        this.deviceBean = deviceBean;
        // A failed registration is only logged, and binding still proceeds. The receiver of an
        // earlier connect is removed first, so each link event arrives once.
        unregisterReceiver();
        try {
            AppContextUtil.getInstance().registerReceiver(mGattUpdateReceiver,
                    makeGattUpdateIntentFilter());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mInitServiceConnection();
    }

    public void unregisterReceiver() {
        try {
            // Failures from unregistering a receiver that is not registered are swallowed, so
            // connectDev() can call this every time.
            AppContextUtil.getInstance().unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            // not registered, or no context yet
        }
    }

    public void disConnected() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    public void close() {

        if (mBluetoothLeService != null) {
            mBluetoothLeService.close();
        }
    }

    /**
     * @param
     * @return List<BluetoothGattService>
     * @Title: getServices
     * @Description:获得连接蓝牙的外围设备的可用服务列表
     */
    public List<BluetoothGattService> getServices() {
        return bleHelper.getServices();
    }

    public void unbindService() throws Exception {
        try {
            // mServiceConnection is kept after unbinding, so a later connectDev() unbinds it again
            // and ignores the failure.
            if (mServiceConnection != null) {
                AppContextUtil.getInstance().unbindService(mServiceConnection);
                mBluetoothLeService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 能取得设备时按GATT连接状态判断，否则返回记录的连接状态
     */
    @SuppressLint("NewApi")
    public boolean isConnected() {
        // Without a BluetoothManager or a device, the recorded flag is returned; otherwise the
        // system GATT state is queried, where 2 is BluetoothProfile.STATE_CONNECTED.
        if (bleHelper == null || bleHelper.mBluetoothManager == null
                || deviceBean == null) {

            return mConnected;
        }
        return bleHelper.mBluetoothManager.getConnectionState(
                deviceBean.getDevice(), BluetoothProfile.GATT) == 2;
    }

    /**
     * 需要先判断连接状态，调接口需要捕捉异常(未连接设备 -1 ，指令为空或过短 1007)
     * @param apdu
     * @param minisecond 超时时间
     * @param needselfanalay 是否直接返回原始数据
     * @return 解析后的结果，needselfanalay为true时返回原始结果
     * @throws CardException
     */
    public String sendApdu(String apdu, int minisecond, boolean needselfanalay
                           ) throws CardException {

        // The link is checked before the length, so an unconnected call fails with -1 even for a
        // null command.
        if (!this.isConnected()) {
            throw new CardException("-1", "未连接设备");
        }

        try {
            if (null == apdu || apdu.length() < 2) {
                throw new CardException("1007", CardErrorUtil.getErrorMsg("1007"));
            }
            // Passes reType false, so a request starting 6F must end with status 9000 to succeed.
            return bleHelper.write(apdu,minisecond,needselfanalay,false);
        } catch (CardException e) {
            e.printStackTrace();
            throw e;
        }

    }

    public String sendApdu(String apdu, int minisecond, boolean needselfanalay, boolean reType
    ) throws CardException {

        if (!this.isConnected()) {
            throw new CardException("-1", "未连接设备");
        }

        try {
            if (null == apdu || apdu.length() < 2) {
                throw new CardException("1007", CardErrorUtil.getErrorMsg("1007"));
            }
            // reType true makes write() return the data of a 6F request with its last two bytes
            // dropped and "00" appended, skipping the trailing status check.
            return bleHelper.write(apdu,minisecond,needselfanalay,reType);
        } catch (CardException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Overrides the recorded state; isConnected() ignores it whenever it can query
     * BluetoothManager.
     */
    public void setConnected(boolean mConnected) {
        this.mConnected = mConnected;
    }

}
