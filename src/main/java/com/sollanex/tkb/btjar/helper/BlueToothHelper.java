/*
 * Gives the app one shared facade over the BThHelper instance, forwarding scan, connect, pairing
 * and Bluetooth power calls to it. It also builds the short command strings for a version query
 * and for reading, authenticating and writing M1 card blocks. Every command goes through sendApdu
 * to whichever link BThHelper has open, so build and a successful connect must come first.
 */
package com.sollanex.tkb.btjar.helper;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import com.sollanex.tkb.btjar.base.IConnectCallBack;
import com.sollanex.tkb.btjar.base.IScanBlueTooth;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.Utils;

import java.util.List;

public class BlueToothHelper {
    private BThHelper btHelper;
    public boolean isThisOperate;
    private static BlueToothHelper blueToothHelper;

    /**
     * 构造方法private
     */
    private BlueToothHelper(){
        // Wraps the shared BThHelper instance, so every BlueToothHelper call acts on the same scan
        // and connection state.
        this.btHelper = BThHelper.getInstrance();
    }

    /**
     * 获取唯一的blueToothHelper实例
     *
     * @return
     */
    public static BlueToothHelper getInstrance(){
        if(blueToothHelper == null){
            blueToothHelper = new BlueToothHelper();
        }
        return blueToothHelper;
    }

    /**
     * 停止扫描蓝牙
     */
    public void stopScan(){
        btHelper.stopScan();
    }

    public void unpairDevice(BluetoothDevice bluetoothDevice) {
        btHelper.unpairDevice(bluetoothDevice);
    }

    /**
     * 移除配对设备
     */
    public void removeBondDev(){
        btHelper.removeBondDev();
    }

    /**
     * 解除蓝牙绑定
     */
    public void unbindService(){
        btHelper.unbindService();
    }

    /**
     * 取消扫描
     */
    public void unregisterReceiver(){
        btHelper.unregisterReceiver();
    }

    /**
     * 断开连接
     */
    public void disConnected(){
        btHelper.disConnected();
    }

    /**
     * 获取设备版本对象
     * @throws CardException
     * @return
     */
    public String getDevVer() throws CardException {
        // Sends "73" with a 3-second wait; a null, unparsable or shorter-than-10-byte reply gives
        // null, otherwise ByteUtil.hexToStr builds the version from offset 4 of the reply.
        String sendData = sendApdu("73", 3000,true);
        if(sendData!=null){
            byte[] result = ByteUtil.hexStr2Byte(sendData);
            if(result!=null){
                if(result.length>=10) {
                    return ByteUtil.hexToStr(result, 4, 6);
                }
            }
        }
        return null;
    }

    /**
     * 关闭蓝牙
     */
    public void closeblth() {
        btHelper.closeblth();
    }

    public String sendApdu(String str, int waitTime, boolean isAdvance) throws CardException{
        // Defaults isWtl to false, which only the BLE link takes into account.
        return sendApdu(str, waitTime,isAdvance,false);
    }
    public String sendApdu(String str, int waitTime, boolean isAdvance,boolean isWtl) throws CardException{
        return btHelper.sendApdu(str, waitTime,isAdvance,isWtl);
    }
    /**
     * 开启蓝牙 *
     * @return
     */
    public boolean openblth(){
        return btHelper.openblth();
    }

    public boolean isEnabled(){
        return btHelper.isEnabled();
    }
    /**
     * 是否准备好打开设备
     * @return  true 已准备  false,未准备
     */
    public boolean isDevReady() {
        return btHelper.isDevReady();
    }

    /**
     * 连接设备
     */
    public void connect(ScanDeviceBean scanDeviceBean){
        btHelper.connect(scanDeviceBean);
    }
    public void bondDevice(ScanDeviceBean scanDeviceBean) {
        btHelper.bondDevice(scanDeviceBean);
    }

    /**
     * 判断当前是否已连接
     * @return  true 已连接设备    false 未连接设备
     */
    public boolean isConnected(){
        return btHelper.isConnected();
    }

    /**
     * 获取当前连接的设备
     * @return
     */
    public ScanDeviceBean getConnectedDev(){
        return btHelper.getConnectedDev();
    }

    /**
     * 初始化蓝牙设备
     * @param activity
     * @param iScanBlueTooth
     * @param iConnectCallBack
     * @return
     */
    public BlueToothHelper build(Activity activity,IScanBlueTooth iScanBlueTooth , IConnectCallBack iConnectCallBack ){
        // Returns the shared instance so calls can be chained, as in build(...).scan(10).
        if(btHelper !=null){
            btHelper.build(activity, iScanBlueTooth, iConnectCallBack);
        }
        return blueToothHelper;
    }


    public void scan(int scanTime){
        // scanTime is in seconds; zero or less becomes 10 inside BThHelper.
        btHelper.scan(scanTime);
    }

    /**
     * 获取BlueToothHelper的实例对象
     * @return
     */
    public BlueToothHelper getHelper(){
        return blueToothHelper;
    }

    /**
     * 是否优先扫描Ble设备
     * @return
     */
    public boolean isFindBlePrior() {
        return btHelper.isFindBlePrior();
    }

    /**
     * 是否混合扫描
     * @return
     */
    public boolean isMixScan() {
        return btHelper.isMixScan();
    }

    /**
     * 获取当前的扫描时间
     * @return
     */
    public int getScanTime(){
        return btHelper.getScanTime();
    }

    /**
     *  所有的服务列表
     * @return
     */
    public List<BluetoothGattService> getServices() {

        return btHelper.getServices();
    }
    /**
     * 按照块读取M1卡
     *
     * @param blockIndex 块指针
     * @return 16进制的String
     */
    public String readM1Block(int blockIndex) throws CardException {

        // The command is the "B1" prefix followed by the block number as one hex byte; the raw
        // reply is returned without checking its status.
        String cmd = "B1";

        //区块块数
        cmd = cmd + ByteUtil.intToRevHexString(blockIndex, 1);

        return btHelper.sendApdu(cmd, 3000,false,false);
    }
    /**
     * 验证M1卡密码
     *
     * @param blockIndex  块指针
     * @param keyType     key类型
     * @param pwd         密码
     * @return
     */
    public boolean AuthM1Block(int blockIndex, int keyType ,String pwd) throws CardException {


        //验证密码

        String cmd = "B0";

        //区块块数
        cmd = cmd + ByteUtil.intToRevHexString(blockIndex, 1);

        //key类型
        cmd = cmd + ByteUtil.intToRevHexString(keyType, 1);

        // After the "B0" prefix and block byte come the key type byte and then the key text
        // converted by Utils.initM1Key.
        cmd = cmd + Utils.initM1Key(pwd);
        String revApdu = "";
        // Success means the reply contains "9000" anywhere in it; a reply without it returns false
        // rather than throwing.
        revApdu = btHelper.sendApdu(cmd, 3000,false,false);


        //验证返回数值
        if (revApdu.indexOf("9000") >= 0) {


            return true;

        } else {

            return false;

        }
    }

    /**
     * 按照块写入M1卡
     *
     * @param blockIndex 块指针
     * @param data 数据区
     * @return
     */
    public boolean writeM1Block(int blockIndex, String data) throws CardException {


        //写块数
        String cmd = "B2";

        //区块块数
        cmd = cmd + ByteUtil.intToRevHexString(blockIndex, 1);

        // data is appended as given, so it must already be the hex text of the block contents;
        // unlike the read and authenticate commands, this one is sent with isAdvance true.
        cmd = cmd + data;

        String revApdu = "";
        revApdu = btHelper.sendApdu(cmd, 3000,true,false);


        //验证返回数值
        if (revApdu.indexOf("9000") >= 0) {
            return true;
        } else {
            return false;
        }
    }
}
