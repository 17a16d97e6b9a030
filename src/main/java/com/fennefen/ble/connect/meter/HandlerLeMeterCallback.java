package com.fennefen.ble.connect.meter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennefen.flutter_bluetooth_plugin.FlutterBluetoothPlugin;

import io.flutter.plugin.common.BasicMessageChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class HandlerLeMeterCallback extends Handler {
	private static String TAG = "HandlerLeMeterCallback";
	private BasicMessageChannel mMessageChannel = null;
	private WeakReference<Activity> mActivity;
	
	public HandlerLeMeterCallback(Activity activity, BasicMessageChannel msgChannel){
		mActivity = new WeakReference<Activity>(activity);
		mMessageChannel = msgChannel;
	}
	
	private void Notify_Flutter_Meter_Recharge_Result(int MeterState,Bundle data){
		Map<String, String> map = new HashMap<String, String>();
		switch(MeterState){
			// credit for load succeeded
			case 230:
				map.put("code", "1");
				map.put("response", data.get("Balance").toString());
				mMessageChannel.send(map);
				break;
			default:
				map.put("code", "0");
				// A server refusal (245) carries the server's own message.
				map.put("response", data.containsKey("ErrorMessage") ? data.getString("ErrorMessage") : UtilsStatus.getErrorText(MeterState));
				mMessageChannel.send(map);
				break;
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		int MeterState = msg.what;
		Bundle data = msg.getData(); 
	 
		switch (MeterState) {
			// charge data read from the meter; the load needs the meter's last random number next
			case 220:
				FlutterBluetoothPlugin.getLeMeterObject().getUserCode();
				break;
			// user code and last random number read from the meter
			case 200:
				FlutterBluetoothPlugin.getLeMeterObject().getWriteMeterData();
				break;
			// write data received from the server
			case 240:
				FlutterBluetoothPlugin.getLeMeterObject().startCreditLoad();
				break;
			default:
				Notify_Flutter_Meter_Recharge_Result(MeterState, data);
				break;
		}

	}
	
}
