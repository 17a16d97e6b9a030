/*
 * Bridges an Android activity's NFC tag reading and card recharge to Flutter through two message
 * channels, each wrapped in its own Handler: one reports recharge results, the other reports tag
 * connection state. registerNFC installs a listener whose enable callback lazily creates the tag
 * reader and publishes it in the static DeviceOfWQNFC.wdnfc. onNewIntent, onPause and onResume act
 * only once that reader exists. onNewIntent sets mbNfcConnected from the reader's result and posts
 * a matching state message. nfcStartCardRecharge initialises the device and starts the charge, or
 * reports an init failure through the recharge handler.
 */
package com.fennefen.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lantafen.BaseDevice.DeviceOfWQNFC;
import com.lantafen.utils.Entrance;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.fennefen.ble.basic.PacketData;
import com.fennefen.ble.basic.UtilsMessage;

import app.nfc.NfcTagReader;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.Map;

public class NfcCardObject
{
    private static String TAG = "NfcCardObject";
    private NfcTagReader nfcDevice = null;
    /**
     * Single listener instance handed to NFCUtils.RegisterNFC, so each registration reuses the
     * same callback object.
     */
    private NfcState mNfcCallbak = new NfcState();
    /**
     * Written only by onNewIntent; true only while the most recently handled intent returned 0
     * from the reader.
     */
    public boolean mbNfcConnected = false;
    private Activity mNfcActivity = null;
    private Handler mhNfcRecharge = null;
    private Handler mhNfcState = null;


    /**
     * Called by NFCUtils with the adapter's enabled state; only the enabled case acts, so turning
     * NFC off leaves an existing reader in place.
     */
    class NfcState implements NFCUtils.implNfcStateListener {
        @Override
        public void onNfcState(boolean bEnabled) {
            Log.d(TAG, "NfcState: nfc state ----------------------------" + bEnabled);
            if(bEnabled){
                createNfcObject();
            }
        }
    }

    /**
     * Both handlers implicitly call the no-argument Handler constructor, so they bind to the
     * Looper of the thread running this constructor, which must have one.
     */
    public NfcCardObject(Activity activity,BasicMessageChannel messageChannel,BasicMessageChannel messageChannelState){
        Log.d(TAG, "plugin NfcCardObject---------------------------");
        mNfcActivity = activity;
        mhNfcRecharge = new cbHandlerNfcRecharge(activity,messageChannel);
        mhNfcState = new cbHandlerNfcState(activity,messageChannelState);
    }
    /**
     * 创建NFC对象
     */
    public void createNfcObject(){
        Log.d(TAG, "plugin createNfcObject---------------------------");
        // The null check keeps this idempotent: repeated enable callbacks reuse the first reader,
        // and the static DeviceOfWQNFC.wdnfc is assigned only once.
        if(nfcDevice == null) {
            nfcDevice = new NfcTagReader(mNfcActivity);
            DeviceOfWQNFC.wdnfc = nfcDevice;
        }
    }
    /**
     * 是否支持
     */
    public boolean isNFCSupport(){
        Log.d(TAG, "plugin isNFCSupport---------------------------");
        return NFCUtils.isNFCSupport(mNfcActivity);
    }
    /**
     * 是否连接
     */
    public boolean isNfcConnected(){
        Log.d(TAG, "plugin isNfcConnected---------------------------");
        return mbNfcConnected;
    }
    /**
     * 开始卡表充值
     */
    public void nfcStartCardRecharge(Map<String, Object> parameters)
    {
        //1.打开设备
        boolean ret = Entrance.DeviceInit(EnumFactory.FTY_WQNFC, mNfcActivity);
        // The recharge handler is passed into the packet data on success and used directly on
        // failure, so results reach Flutter on both paths.
        if(ret) {
            //2.启动表充值
            Map<String, Object> data = PacketData.createDataObjectForNFC(parameters,mhNfcRecharge);
            Entrance.goCardCharge(new UtilsBeanRecharge(data));
        }else
        {
            UtilsMessage.sendMessageToWnd(mhNfcRecharge, EnumECode.EC_DEVICE_INIT_FAILED);
        }
    }
    /**
     * 系统返回刷卡数据时调用
     */
    public void onNewIntent(Intent intent){
        Log.d(TAG, "plugin onNewIntent---------------------------");
        // Intents that arrive before the reader is created are dropped without sending any state
        // message.
        if(nfcDevice != null) {

            // Only a return of 0 counts as connected; any other value, for example -1 or 2, is
            // reported as not connected.
            int iRet = nfcDevice.handleIntent(intent);
            if (iRet == 0) {
                mbNfcConnected = true;
                Message message = new Message();
                message.what = cbHandlerNfcState.NFC_STATE_CONNECTED;
                mhNfcState.sendMessage(message);
            } else {
                mbNfcConnected = false;
                Message message = new Message();
                message.what = cbHandlerNfcState.NFC_STATE_NOT_CONNECTED;
                mhNfcState.sendMessage(message);
            }
        }
    }
    /**
     * 暂停
     */
    public void onPause(){
        Log.d(TAG, "plugin onPause---------------------------");
        if(nfcDevice != null) {
            // Foreground dispatch is set to 0 here and to 1 in onResume; both calls are skipped
            // until createNfcObject has run.
            nfcDevice.setForeground(0);
            Log.d(TAG, "plugin onPause setNfc---------------------------");
        }
    }
    /**
     * 恢复
     */
    public void onResume(){
        Log.d(TAG, "plugin onResume---------------------------");
        if(nfcDevice != null) {
            nfcDevice.setForeground(1);
            Log.d(TAG, "plugin onResume setNfc---------------------------");
        }
    }
    /**
     * 打开系统默认NFC配置界面
     */
    public void openNfcSettingPage(){
        Log.d(TAG, "plugin initNFC---------------------------");
        // The settings page is opened only when NFC is currently off.
        if(!NFCUtils.isNfcEnable(mNfcActivity)) {
            NFCUtils.OpenNFC(mNfcActivity);
        }
    }
    /**
     * 注册NFC
     */
    public void registerNFC(){
        Log.d(TAG, "plugin registerNFC---------------------------");

        // Registration must happen before NFC is enabled for the reader to be created through the
        // callback.
        NFCUtils.RegisterNFC(mNfcActivity,mNfcCallbak);
    }
    /**
     * 取消注册NFC
     */
    public void unRegisterNFC(){
        Log.d(TAG, "plugin unRegisterNFC---------------------------");
        NFCUtils.unRegisterNFC(mNfcActivity);
    }

}
