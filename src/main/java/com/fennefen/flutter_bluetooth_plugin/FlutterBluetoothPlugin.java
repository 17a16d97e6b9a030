/*
 * Bridges Flutter and the Bluetooth, meter and NFC objects: one method channel receives commands,
 * and seven basic message channels carry asynchronous results back. Engine attach creates the
 * channels. Activity attach must follow, building the handlers, scan object and NFC object that
 * take those channels and that the commands then use. A scan fills the shared device list,
 * leConnect looks up the chosen device and creates a reader or meter object by name prefix, and
 * recharge commands go to whichever object exists. Objects live in static fields so the static
 * getters give other classes the current ones.
 */
package com.fennefen.flutter_bluetooth_plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fennefen.ble.basic.PacketData;
import com.fennefen.ble.basic.UtilsPermission;
import com.fennefen.ble.connect.bleBaseObject;
import com.fennefen.ble.connect.meter.HandlerLeMeterCallback;
import com.fennefen.ble.connect.meter.leMeterObject;
import com.fennefen.ble.connect.reader.HandlerLeConnectCallback;
import com.fennefen.ble.connect.reader.leReaderObject;
import com.fennefen.ble.scan.HandlerLeScanCallback;
import com.fennefen.ble.scan.bleScanObject;
import com.fennefen.nfc.NfcCardObject;
import com.fennefen.nfc.UtilsManufacturer;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.Map;

/** FlutterBluetoothPlugin */
public class FlutterBluetoothPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * The method channel takes this name. The BMC_ names label the result channels created in
   * onAttachedToEngine.
   */
  public static String BASIC_MESSAGE_CHANNEL = "flutter_bluetooth_plugin";
  public static String BMC_SCN_DEVICES = "le_scan_reslut";
  public static String BMC_DEV_CNNT = "le_device_connect";
  public static String BMC_DEV_DISCNNT = "le_device_disconnect";
  public static String BMC_RECHARGE = "le_recharge_result";
  public static String BMC_METER_RECHARGE = "le_meter_recharge_result";
  public static String BMC_NFC_STATE = "nfc_state_result";
  public static String BMC_NFC_RECHARGE = "nfc_recharge_result";

  private static String TAG = "BluetoothPlugin";

  public Context appContext;
  private Activity activity;
  private MethodChannel channel;

  /**
   * Static so all plugin instances share them. Each engine attach replaces all seven, and the
   * handlers built later keep the ones current at that time.
   */
  static BasicMessageChannel basicMessageChannel_scan = null;
  static BasicMessageChannel basicMessageChannel_cnnt = null;
  static BasicMessageChannel basicMessageChannel_discnnt = null;
  static BasicMessageChannel basicMessageChannel_meter_recharge = null;
  static BasicMessageChannel basicMessageChannel_recharge = null;
  static BasicMessageChannel basicMessageChannel_nfc_recharge = null;
  static BasicMessageChannel messageChannel_nfc_state = null;

  private UtilsPermission mPluginPermission = null;
  private Handler mScanHandler = null;
  private Handler mLeConnectHandler = null;
  private Handler mLeMeterHandler = null;

  private static leMeterObject mLeMeter = null;
  private static leReaderObject mLeReader = null;
  private static bleScanObject mScanObject = null;
  private static NfcCardObject mNfcObject = null;
  /**
   * True after connecting a meter-prefixed device and false after any reader; leDisconnect uses it
   * to pick the target.
   */
  private static boolean isConnectLeMeter = false;

  //插件注册会回调这个方法
  public static void registerWith(Registrar registrar) {
    Log.d(TAG, "registerWith------------------------------------");
    final MethodChannel channel = new MethodChannel(registrar.messenger(), BASIC_MESSAGE_CHANNEL);
    FlutterBluetoothPlugin bluetoothPlugin = new FlutterBluetoothPlugin();
    //注册Channel
    channel.setMethodCallHandler(bluetoothPlugin);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    Log.d(TAG, "onAttachedToEngine--------------0");
    appContext = binding.getApplicationContext();

    final DartExecutor executor = binding.getFlutterEngine().getDartExecutor();
    channel = new MethodChannel(executor, BASIC_MESSAGE_CHANNEL);
    channel.setMethodCallHandler(this);

    // All channels use the standard codec, so messages must be built from maps, lists, strings,
    // numbers and booleans. That is why the scan handler strips the bean from each entry.
    basicMessageChannel_scan = new BasicMessageChannel(executor, BMC_SCN_DEVICES, StandardMessageCodec.INSTANCE);
    basicMessageChannel_cnnt = new BasicMessageChannel(executor, BMC_DEV_CNNT, StandardMessageCodec.INSTANCE);
    basicMessageChannel_discnnt = new BasicMessageChannel(executor, BMC_DEV_DISCNNT, StandardMessageCodec.INSTANCE);
    basicMessageChannel_recharge = new BasicMessageChannel(executor, BMC_RECHARGE, StandardMessageCodec.INSTANCE);
    basicMessageChannel_meter_recharge = new BasicMessageChannel(executor, BMC_METER_RECHARGE, StandardMessageCodec.INSTANCE);
    messageChannel_nfc_state = new BasicMessageChannel(executor, BMC_NFC_STATE, StandardMessageCodec.INSTANCE);
    basicMessageChannel_nfc_recharge = new BasicMessageChannel(executor, BMC_NFC_RECHARGE, StandardMessageCodec.INSTANCE);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Only getPlatformVersion, isSupportNFC, askNfcPermission and nfcCheckState reply through
    // result, and unknown methods get notImplemented. The other commands return nothing and report
    // later through the basic message channels.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    }
    else if (call.method.equals("startLeScan")) {
      // Reader mode: results for "ZR", "BJ" and "W1982" names arrive on the scan channel.
      mScanObject.startLeScan(false);
    }
    else if (call.method.equals("startLeScanMeter")) {
      mScanObject.startLeScan(true);
    }
    else if (call.method.equals("leConnect")) {
      // Expects arguments shaped like {device: {identifier: ...}}, matching the entries the scan
      // channel sent. The scan is stopped before connecting.
      Map<String, Object> device = (Map<String, Object>) call.arguments;
      String identifier = ((Map) device.get("device")).get("identifier").toString();
      mScanObject.stopLeScan();
      leConnectDevice(identifier);
    }
    else if (call.method.equals("leDisconnect")) {
      // The disconnect target follows the kind of device that was connected last, not the mode of
      // the last scan.
      if (isConnectLeMeter) {
        if (null != mLeMeter) {
          mLeMeter.leDisconnect();
        }
      } else {
        if (null != mLeReader) {
          mLeReader.leDisconnect();
        }
      }
    }
    else if (call.method.equals("leRecharge")) {
      // Ignored unless an earlier leConnect created a reader. The packet builder is given the
      // connect handler, which holds the recharge channel.
      if (null != mLeReader) {
        Map dataMap = (Map) call.arguments;
        Map<String, Object> data = PacketData.createDataObjectForLeReader(dataMap, mLeConnectHandler);
        mLeReader.startLeReaderRecharge(data);
      }
    }
    else if (call.method.equals("leMeterRecharge")) {
      // Same rule for meters: a meter object exists only after connecting a meter-prefixed device.
      if (null != mLeMeter) {
        Map dataMap = (Map) call.arguments;
        Bundle bleMeterInfo = PacketData.createDataObjectForLeMeter(dataMap);
        mLeMeter.startCreditLoadInit(bleMeterInfo);
      }
    }
    else if (call.method.equals("isSupportNFC")) {
      result.success(mNfcObject.isNFCSupport());
    }
    else if (call.method.equals("askNfcPermission")) {
      // On MIUI the answer is the result of the MIUI permission check; on other systems it is
      // always true.
      boolean checkMiui = UtilsManufacturer.isMIUI();
      if (checkMiui) {
        boolean isMiuiPermission = UtilsManufacturer.checkMIUIPermission(activity);
        result.success(isMiuiPermission);
      } else {
        result.success(true);
      }
    }
    else if (call.method.equals("openMIUIPermissionPage")) {
      UtilsManufacturer.openMIUIPermissionsPage(activity);
    }
    else if (call.method.equals("nfcCheckState")) {
      result.success(mNfcObject.isNfcConnected());
    }
    else if (call.method.equals("startNfcRecharge")) {
      Map params = (Map) call.arguments;
      mNfcObject.nfcStartCardRecharge(params);
    }
    else if (call.method.equals("enableNFC")) {
      mNfcObject.openNfcSettingPage();
    }
    else if (call.method.equals("askBlePermisson")) {
      // Requests coarse location only when it is not yet granted. The outcome is not sent back on
      // this call.
      if (!mPluginPermission.checkPermissionIsGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        //未授予
        mPluginPermission.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
      }
    } else if(call.method.equals("compressImage")) {
      // accepted without a reply
    }
    else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the method handler is removed; the static channels and objects stay until replaced.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    Log.d(TAG, "onAttachedToActivity--------------1");
    activity = binding.getActivity();

    // Order matters: each handler needs its channel from onAttachedToEngine. The scan object needs
    // its handler, which it posts to after each found device.
    mPluginPermission = new UtilsPermission(activity);
    mScanHandler = new HandlerLeScanCallback(activity, basicMessageChannel_scan);
    mScanObject = new bleScanObject(mScanHandler, activity);
    mLeConnectHandler = new HandlerLeConnectCallback(activity, basicMessageChannel_cnnt, basicMessageChannel_discnnt, basicMessageChannel_recharge);
    mLeMeterHandler = new HandlerLeMeterCallback(activity, basicMessageChannel_meter_recharge);

    mNfcObject = new NfcCardObject(activity, basicMessageChannel_nfc_recharge, messageChannel_nfc_state);
    // NFC listening is set up only on devices that support it, and the detach methods check the
    // same condition before unregistering.
    if (mNfcObject.isNFCSupport()) {
      mNfcObject.registerNFC();
      mNfcObject.createNfcObject();
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    Log.d(TAG, "onDetachedFromActivityForConfigChanges--------------2");
    // A configuration change unregisters NFC and frees the scan helper but keeps any reader or
    // meter connection. onReattachedToActivityForConfigChanges then rebuilds the handlers, scan
    // object and NFC object through onAttachedToActivity.
    if (null != mNfcObject && mNfcObject.isNFCSupport()) {
      mNfcObject.unRegisterNFC();
    }
    if (null != mScanObject) {
      mScanObject.freeScan();
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    Log.d(TAG, "onReattachedToActivityForConfigChanges--------------3");
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    Log.d(TAG, "onDetachedFromActivity--------------4");
    // Full detach also closes the reader and disconnects the meter, if they were ever created.
    if (null != mNfcObject && mNfcObject.isNFCSupport()) {
      mNfcObject.unRegisterNFC();
    }
    if (null != mLeReader) {
      mLeReader.closeLeReaderDevice();
    }
    if (null != mLeMeter) {
      mLeMeter.leDisconnect();
    }
    if (null != mScanObject) {
      mScanObject.freeScan();
    }
  }

  public void leConnectDevice(String identifier) {

    // Finds the scan bean whose address equals identifier in the current scan list. The device
    // kind then follows its name prefix; for example, a name "BJ01" goes to
    // createLeReaderObject_HTXX.
    ScanDeviceBean device = bleBaseObject.getLeConnectDevice(identifier, mScanObject.getLeScanDeviceList());
    String bluetoothName = device.getDevice().getName();

    // Each connect replaces the previous reader or meter object with a new one. The "ZR" reader
    // gets the scan object itself, while "BJ" and "W1982" get only its list. A name matching no
    // prefix connects nothing and leaves the flag as it was.
    if (bluetoothName.startsWith("ZR")) {
      isConnectLeMeter = false;
      mLeReader = new leReaderObject();
      mLeReader.createLeReaderObject_ZX(activity, mLeConnectHandler, mScanObject);
      mLeReader.leConnect(device);
    } else if (bluetoothName.startsWith("BJ")) {
      isConnectLeMeter = false;
      mLeReader = new leReaderObject();
      mLeReader.createLeReaderObject_HTXX(activity, mLeConnectHandler, mScanObject.getLeScanDeviceList());
      mLeReader.leConnect(device);
    } else if (bluetoothName.startsWith("W1982")) {
      isConnectLeMeter = false;
      mLeReader = new leReaderObject();
      mLeReader.createLeReaderObject_WQ(activity, mLeConnectHandler, mScanObject.getLeScanDeviceList());
      mLeReader.leConnect(device);
    } else if (bluetoothName.startsWith("WXchinagas")) {
      isConnectLeMeter = true;
      mLeMeter = new leMeterObject();
      mLeMeter.createLeMeterObject_WX(activity, mLeConnectHandler, mLeMeterHandler);
      mLeMeter.leConnect(device);
    }

  }

  /**
   * These static getters hand other classes the object from the latest connect or attach, or null
   * if none was made.
   */
  public static leMeterObject getLeMeterObject() {
    return mLeMeter;
  }

  public static leReaderObject getLeReaderObject() {
    return mLeReader;
  }

  public static NfcCardObject getNfcCardObject() {
    return mNfcObject;
  }
}
