/*
 * Drives Bluetooth scanning and connection and relays the BLE and classic helpers' callbacks to
 * the app's listeners on the UI thread. scan(int) starts a once-per-second Handler countdown that
 * reports the seconds left, starts a BLE scan on the first tick and stops scanning at zero. Each
 * scan first runs openWait, which enables the adapter and waits up to 10 seconds for it to come
 * on. build must be called before scanning or connecting, because callbacks post through its
 * Activity. sendApdu uses whichever helper is connected, trying BLE first.
 */
package com.sollanex.tkb.btjar.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.BTException;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.helper.ble.BlueToothBleHelper;
import com.sollanex.tkb.btjar.helper.ble.ScanBleHelper;
import com.sollanex.tkb.btjar.helper.classic.BlueToothClaHelper;
import com.sollanex.tkb.btjar.helper.classic.ScanClaHelper;
import com.sollanex.tkb.btjar.utils.AppContextUtil;
import com.sollanex.tkb.btjar.utils.BleUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.sollanex.tkb.btjar.utils.L;
import com.sollanex.tkb.btjar.utils.MyHelper;
import com.sollanex.tkb.btjar.utils.Utils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implements the scan and connect callback interfaces itself, so both helpers report here and each
 * report is re-posted to the listeners given to build.
 */
public class BThHelper implements IScanBlueTooth, IConnectCallBack {
    private IConnectCallBack iConnectCallBack;
    private IScanBlueTooth iScanBlueTooth;
    /**
     * Shared instance created lazily by getInstrance; build and getHelper return this field.
     */
    private static BThHelper blueToothHelper;
    protected static BThHelper getInstrance() {
        if(blueToothHelper == null)
            blueToothHelper = new BThHelper();
        return blueToothHelper;
    }
    protected BThHelper(){
        // The BLE helpers are only fetched when Utils.getSDK() is at least 18, so scanBleHelper
        // and blueToothBleHelper stay null otherwise and later code guards them with the same SDK
        // check or a null check.
        if(Utils.getSDK()>=18){
            scanBleHelper = ScanBleHelper.getInstrance();
            blueToothBleHelper = BlueToothBleHelper.getInstance();
        }
        scanClaHelper = ScanClaHelper.getInstrance();
        blueToothClaHelper = BlueToothClaHelper.getInstrance();
    }
    private Activity mActivity;
    private ScanDeviceBean connectDev;
    /**
     * Taken once at construction; isEnabled and openblth check it for null before use.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ScanBleHelper scanBleHelper;
    private ScanClaHelper scanClaHelper;
    public BlueToothBleHelper blueToothBleHelper;
    private BlueToothClaHelper blueToothClaHelper;
    /**
     * Created on the thread that builds the instance, which needs a Looper; the timer ticks and
     * the follow-up posted by scanWhenOpen run on that thread.
     */
    private Handler timerHandler = new Handler();
    /**
     * findTime is the full scan length in seconds, and runTime counts down from it once per tick;
     * runTime above zero means a scan is in progress.
     */
    private int findTime = 40;//时间
    private int runTime = 0;//运行
    private boolean isMixScan = true;//混合扫描
    private boolean findBlePrior = true;//先ble


    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports the seconds left to the scan listener, including a final 0 just before
            // stopping.
            if(iScanBlueTooth!=null){
                iScanBlueTooth.scanTimeCallBack(runTime);
            }
            if(runTime>0){
                if(isMixScan){
                    // Only the first tick, where runTime still equals findTime, starts a scan;
                    // later ticks just count down.
                    if(runTime == findTime){
                        scanWhenOpen(true);
                    }
                }else{
                    if(runTime== findTime){
                        if(findBlePrior){
                            scanWhenOpen(true);
                        }else {
                            scanWhenOpen(false);
                        }
                    }else if(runTime== findTime/2){
                        findBlePrior = !findBlePrior;
                        if(findBlePrior){
                            scanWhenOpen(true);
                        }else {
                            scanWhenOpen(false);
                        }
                    }
                }
                // Example: scan(5) makes the ticks report 5, 4, 3, 2, 1 about one second apart,
                // then 0, after which stopScan runs.
                runTime--;
                timerHandler.postDelayed(timerRunnable,1000);
            }else {
                stopScan();
            }
        }
    };

    private boolean openWait() {
            // The enable request returns at once; the wait below is what makes sure the adapter
            // has reached STATE_ON before scanning, and it blocks the caller meanwhile.
            if(!isEnabled())
                openblth();
            // 等待蓝牙开启，最多10秒
            ExecutorService executor = Executors.newFixedThreadPool(1);
            // Polling runs on its own single thread so future.get can give up after 10 seconds; a
            // timeout, interrupt or error returns false, and shutdownNow interrupts the sleeping
            // loop so it does not keep polling.
            Future<Boolean> future = executor.submit(new Callable<Boolean>(){
                @Override
                public Boolean call() throws Exception {
                    while(mBluetoothAdapter.getState()!=BluetoothAdapter.STATE_ON)
                        Thread.sleep(10);
                    return true;
                }
            });
            try {
                return future.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                executor.shutdownNow();
            }
    }

    private void scanWhenOpen(final boolean ble) {
        // When Bluetooth is already on, the scan starts at once on the calling thread; otherwise
        // the enable-and-wait runs on a new thread so the timer thread is not held for up to 10
        // seconds.
        if(isEnabled()){
            if(ble){
                scanBle();
            }else {
                scanCla();
            }
            return;
        }
        new Thread(){
            @Override
            public void run() {
                final boolean open = openWait();
                // The outcome is posted back to timerHandler, and the scan only starts if runTime
                // is still above zero, so a stopScan during the wait cancels it.
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!open){
                            iScanBlueTooth.scanBlueTooth(null,null,new BTException(1002));
                        }else if(runTime>0){
                            if(ble){
                                scanBle();
                            }else {
                                scanCla();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    public void scan(int findTime) {
        try{
            // If AppContextUtil.getInstance throws, the scan is refused and error 1003, saying the
            // context object was not initialised, goes to the scan listener.
            AppContextUtil.getInstance();
        }catch (Exception e){
            iScanBlueTooth.scanBlueTooth(null,null,new BTException("未初始化上下文对象,请在Appcation中初始化AppContextUtil对象", 1003));
            return;
        }
        // A zero or negative time falls back to 10 seconds.
        if(findTime<=0)findTime=10;
        this.findTime = findTime;
        runTime = findTime;
        isMixScan = true;
        BleUtil.devs.clear();
        // A delay of 0 runs the first tick as soon as the Handler's thread is free, not inside
        // this call.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void scan(){
        if(openWait()){
            scanClaHelper.stopScan();
            findBlePrior = false;
            if(Utils.getSDK()>=18){
                findBlePrior = true;
                scanBleHelper.stopScan();
                scanBleHelper.scan(BThHelper.this);
            }
            scanClaHelper.scan(this,BThHelper.this);
        }else{
            iScanBlueTooth.scanBlueTooth(null,null,new BTException(1002));
        }
    }

    /**
     * 使用Ble扫描设备
     */
    private void scanBle(){
        // openWait returns at once when the adapter is already on; when the SDK is below 18 there
        // is no BLE scanner, and error 1000 is reported instead.
        if(openWait()){
            if (Utils.getSDK()>=18) {
                scanBleHelper.stopScan();
                scanBleHelper.scan(BThHelper.this);
            }else {
                iScanBlueTooth.scanBlueTooth(null,null,new BTException(1000));
            }
        }else{
            iScanBlueTooth.scanBlueTooth(null,null,new BTException(1002));
        }
    }

    /**
     * 使用非Ble扫描设备
     */
    private void scanCla(){
        if(openWait()) {
            scanClaHelper.stopScan();
            scanClaHelper.scan(BThHelper.this,BThHelper.this);
        }else{
            iScanBlueTooth.scanBlueTooth(null,null,new BTException(1002));
        }
    }

    /**
     * Must run before scan or connect, because it stores the Activity used by every runOnUiThread
     * and the listeners; it returns the shared instance for chaining.
     */
    public BThHelper build(Activity mActivity, IScanBlueTooth iScanBlueTooth, IConnectCallBack iConnectCallBack) {
        this.iConnectCallBack = iConnectCallBack;
        this.iScanBlueTooth = iScanBlueTooth;
        this.mActivity = mActivity;
        return blueToothHelper;
    }

    public void closeblth(){
        if(mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.disable();
    }

    /**
     * A device flagged non-BLE is re-checked with BleUtil.isBleDev and switched to BLE if that
     * check passes; the flag is changed on the caller's own object.
     */
    public void connect(final ScanDeviceBean connectDev) {
        if(!connectDev.isBle()){
            if(BleUtil.isBleDev(connectDev)){
                connectDev.setIsBle(true);
            }
        }
        // The connect runs on a new thread, and its results arrive through the callback methods
        // below, which hop back to the UI thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                if(connectDev.isBle()){
                    if(Utils.getSDK()>=18){
                        blueToothBleHelper.connectDev(connectDev, BThHelper.this);
                    }else{
                        iConnectCallBack.connectError(new BTException("手机不支持BLE",1000));
                    }
                }else{
                    blueToothClaHelper.connectDev(connectDev,BThHelper.this);
                }
            }
        }.start();
    }

    /**
     * Each callback below re-posts to mActivity's UI thread and is dropped when build was given no
     * connect listener.
     */
    @Override
    public void connectError(final BTException e) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.connectError(e);
                }
            });
        }
    }

    @Override
    public void devBondNone(final ScanDeviceBean scanDeviceBean) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.devBondNone(scanDeviceBean);
                }
            });
        }
    }

    @Override
    public void devBonded(final ScanDeviceBean scanDeviceBean) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.devBonded(scanDeviceBean);
                }
            });
        }
    }

    @Override
    public void devBonding(final ScanDeviceBean scanDeviceBean) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.devBonding(scanDeviceBean);
                }
            });
        }
    }

    public void disConnected() {
        if (blueToothBleHelper != null&&blueToothBleHelper.isConnected()) {
            blueToothBleHelper.disConnected();
        }
        if (blueToothClaHelper != null&&blueToothClaHelper.isConnected()) {
            blueToothClaHelper.disConnected();
        }
    }

    @Override
    public void gattConnect(final ScanDeviceBean scanDeviceBean) {
        // The device remembered here is what getConnectedDev returns while a link is up.
        connectDev = scanDeviceBean;
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.gattConnect(scanDeviceBean);
                }
            });
        }
    }

    @Override
    public void gattDisconnect(final ScanDeviceBean scanDeviceBean) {
        // After a GATT disconnect, the BLE service is unbound and closed; failures there are only
        // logged, since the listener has already been told.
        connectDev = null;
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.gattDisconnect(scanDeviceBean);
                }
            });
        }
        if(blueToothBleHelper!=null){
            try{
                blueToothBleHelper.unbindService();
                blueToothBleHelper.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取当前的设备
     * @return
     */
    public ScanDeviceBean getConnectedDev() {
        // connectDev is cleared whenever neither helper reports a link, so a stale device is not
        // returned.
        if(!isConnected()){
            connectDev = null;
        }
        return connectDev;
    }

    public BThHelper getHelper() {
        return blueToothHelper;
    }

    public int getScanTime() {
        return runTime;
    }

    /**
     * 读取服务列表
     * @return
     */
    public List<BluetoothGattService> getServices() {
        if (blueToothBleHelper != null) {
            return blueToothBleHelper.getServices();
        }
        return null;
    }

    /**
     * BLE is checked first and classic only when BLE is not connected; either one counts as
     * connected.
     */
    public boolean isConnected() {
        boolean state = false;
        if(blueToothBleHelper!=null&&blueToothBleHelper.isConnected()){
            state = true;
        }
        if(!state && blueToothClaHelper!=null&&blueToothClaHelper.isConnected()){
            state = true;
        }
        return state;
    }

    public boolean isDevReady() {
        return mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    public boolean isEnabled() {
        if(mBluetoothAdapter!=null){
            return mBluetoothAdapter.isEnabled();
        }else {
            return false;
        }
    }

    public boolean isFindBlePrior() {
        return findBlePrior;
    }

    public boolean isMixScan() {
        return isMixScan;
    }

    public boolean openblth(){
        if(mBluetoothAdapter!=null&&!mBluetoothAdapter.isEnabled()){
            // Returns the result of the enable request, which only starts turning the adapter on;
            // true is also returned when it is already on or when there is no adapter.
            return mBluetoothAdapter.enable();
        }else {
            return true;
        }
    }

    public void removeBondDev() {
        // Copies the bonded set into an array first, so devices are unpaired from a fixed
        // snapshot.
        Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
        int iSize = set.size();
        BluetoothDevice[] bluetoothDevices = new BluetoothDevice[iSize];
        set.toArray(bluetoothDevices);
        for (int idx = 0; idx < iSize; idx++) {
            unpairDevice(bluetoothDevices[idx]);
        }
    }

    /**
     * The BLE helper wins when both report a connection, and only it receives isWtl; with no link,
     * code "9999" is thrown, and the sent and received strings are logged after the exchange.
     */
    public String sendApdu(String apdu, int timeOut, boolean isAdvancedCommunication,boolean isWtl) throws CardException {
        String recv = null;
        if(blueToothBleHelper!=null&&blueToothBleHelper.isConnected()){
            recv = blueToothBleHelper.sendApdu(apdu, timeOut,isAdvancedCommunication,isWtl);
        }else if(blueToothClaHelper!=null&&blueToothClaHelper.isConnected()){
            recv = blueToothClaHelper.sendApdu(apdu, timeOut,isAdvancedCommunication);
        }else{
            throw new CardException("9999", CardErrorUtil.getErrorMsg("9999"));
        }
        L.e("","SEND:" + apdu);
        L.e("","RECV:" + recv);
        return recv;
    }

    @Override
    public void scanBlueTooth(final List<ScanDeviceBean> devs, final ScanDeviceBean dev, final BTException e) {
        if(iScanBlueTooth!=null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The found device is appended to the given list on the UI thread before the
                    // listener sees it, so devs must be a modifiable list whenever dev is
                    // non-null.
                    if (dev != null) {
                        L.i("devInfo:"+dev.getDevice().getAddress());
                        devs.add(dev);
                    }
                    iScanBlueTooth.scanBlueTooth(devs, dev, e);
                }
            });

        }
        // A report with an error but no device ends the whole scan.
        if (dev == null && e != null) {
            stopScan();
        }
    }

    /**
     * Left empty: the countdown reports its own time from timerRunnable instead.
     */
    @Override
    public void scanTimeCallBack(int runTime) {

    }

    public void stopScan() {
        // Zeroing runTime also stops a pending scanWhenOpen from starting its scan once the
        // adapter opens.
        runTime = 0;
        timerHandler.removeCallbacks(timerRunnable);
        if (scanBleHelper != null) {
            scanBleHelper.stopScan();
        }
        if (scanClaHelper != null) {
            scanClaHelper.stopScan();
        }
    }

    public void unbindService() {
        try{
            if(blueToothBleHelper!=null){
                blueToothBleHelper.unbindService();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is called by reflection, and any failure is only logged, so the caller
            // gets no sign of whether unpairing worked.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(null, String.valueOf(e.getMessage()));
        }
    }

    public void unregisterReceiver() {
        if(scanClaHelper!=null)
            scanClaHelper.unregisterReceiver();
    }

    public void bondDevice(ScanDeviceBean deviceBean) {
        try {
            // Bonding is started by reflection only for a device with no bond; devices already
            // bonded or bonding are left as they are, and createBond's result is not acted on.
            if (deviceBean.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                Boolean returnValue = (Boolean) createBondMethod.invoke(deviceBean.getDevice());
            } else {
                deviceBean.getDevice().getBondState();
            }
        } catch (Exception e) {
            Log.e(null, e.getMessage());
        }
    }

    @Override
    public void writeDescriptorStatus(final boolean isSuccess) {
        if (iConnectCallBack != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iConnectCallBack.writeDescriptorStatus(isSuccess);

                }
            });
        }
    }

}
