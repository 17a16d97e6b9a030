/*
 * Runs meter operations over Bluetooth and one HTTP exchange, and reports each outcome to the
 * handler from setHandler as a Message whose what code names the step and result.
 * creditForLoadInit stores the order details and sends a charge command, and its reply fills the
 * fields that jsonForMeterWriteFromServer posts to the server. getUserCode keeps the meter's last
 * random number. A successful server reply stores mac2, date, time and part of a new random, which
 * creditForLoad writes to the meter, so the load step relies on fields set by the earlier calls.
 * The valve and info queries stand alone.
 */
package com.fennefen.ble.connect.meter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import f.o.a.ble.BluetoothClient;
import f.o.a.bluetooth.MeterListener;
import f.o.a.meter.ValveState;
import app.model.record.AckRecord;
import app.model.record.CodeRecord;
import app.model.record.MeterRecord;
import app.model.record.PairRecord;
import app.model.record.TransactionRecord;
import app.codec.response.D2RecordParser;
import app.codec.response.CRecordParser;
import app.codec.response.E2RecordParser;
import app.codec.response.FRecordParser;
import app.codec.response.BRecordParser;
import app.protocol.command.CardCommand;
import app.protocol.command.ChargeCommand;
import app.protocol.command.DeviceInfoCommand;
import app.protocol.command.QueryCommand;
import app.protocol.command.ResetCommand;
import app.result.ValueHolder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CPUMeterOperation {
	/**
	 * creditForLoadInit replaces this with the bundle's "server" value, and the request URL is
	 * this joined directly to m_CpuMeterDataUrl with no separator added.
	 */
	private String mServerIP = "http://meter-server.example/";
	private String m_CpuMeterDataUrl = "crm_controller/iccz/toWriteBtMeterForApp";
	
	private BluetoothClient btManager = null;
	private Handler mWndHandler = null;
	public String mSID="";
	
	/**
	 * Sent as "sysType" in the server request, and no method here changes it.
	 */
	private String mTerminalType="4";
	/**
	 * The order fields below start as "0" until creditForLoadInit or the charge reply overwrites
	 * them, so a server call made before those steps posts the defaults.
	 */
	private String mCustCode="0";
	private String mCompCode="0";
	private String mPayMoney="0";
	private String mCardNo="0";
	private String mDisperData="0";
	private String mMac1="0";
	private String mOldMoney="0";
	private String mLoadMoney="0";
	private String mTerminalId="0";
	private String mVRandom="0";
	private String mTransNumber="0";
	/**
	 * These start empty and are filled by a server reply or, for mLastRandomNo, by the user-code
	 * reply; creditForLoad reads all of them.
	 */
	private String mMac2="";
	private String mTime="";
	private String mDate="";
	private String mNewRandom="";
	private String mLastRandomNo="";	
	
	public CPUMeterOperation(BluetoothClient btClient){
		btManager = btClient;
	}
	
	/**
	 * True for null, empty or whitespace-only text, so " " gives true; the replies below treat a
	 * blank error code as success.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0; 
	}
	
	/**
	 * Builds the request body from the current order fields plus envir; if a put throws, the error
	 * is printed and the partly filled object is still returned.
	 */
	private JSONObject jsonForMeterWriteFromServer(String envir){
		JSONObject jMd = new JSONObject();
		try{
			jMd.put("custCode", mCustCode);
			jMd.put("compCode", mCompCode);
			jMd.put("money", mPayMoney);
			jMd.put("cardNo", mCardNo);
			jMd.put("sysType", mTerminalType);
			jMd.put("envir",envir);
			jMd.put("disperData", mDisperData);
			jMd.put("mac1", mMac1);
			jMd.put("oldMoney", mOldMoney);
			jMd.put("buyQty", mLoadMoney);
			jMd.put("terminalId", mTerminalId);
			jMd.put("vRandom",mVRandom);
			jMd.put("transNumber", mTransNumber);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return jMd;
	}

	

	/**
	 * Requires setHandler to have been called first, since mWndHandler starts null.
	 */
	private void showMessage(int arrayIndex){
		Message message = new Message();
		message.what = arrayIndex;
		mWndHandler.sendMessage(message);
	}
		
	
	/**
	 * Attaches sendData so the receiving handler can read the values from the message's getData.
	 */
	private void showMessage(int arrayIndex,Bundle sendData){
		Message message = mWndHandler.obtainMessage();
		message.what = arrayIndex;
		message.setData(sendData);
		mWndHandler.sendMessage(message);
	}
	
	
	// Result codes: 210 success, 211 failure, 212 error, 213 timeout
	public void getCpuMeterInfo(){
		// The E2 parser's reply must be a MeterRecord with a blank error code to report 210 with
		// the readings; any other reply, including a null result, reports 211.
		QueryCommand command = new QueryCommand();
		command.setParser(new E2RecordParser());
		command.build();
		btManager.send(command, new MeterListener() {		
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSend2BuleDeviceComplete() {
			}
			
			@Override
			public void onResponse2Mobile(ValueHolder result) {
				if(result != null){
					Object object = result.getValue();
					if(object instanceof MeterRecord){
						MeterRecord record = (MeterRecord)object;
						if(record != null){
							String errorCode = record.getValue();
							if(errorCode == null || errorCode.length() == 0){
								Bundle sendData = new Bundle();
								sendData.putString("TotalGas", record.getTotalCharge());
								sendData.putString("ResidualGas", record.getRemainingCharge());
								sendData.putString("LastChargeGas", record.getLastChargeValue());
								sendData.putString("MeterTime", record.getMeterTime());
								sendData.putString("Voltage", record.getBatteryVoltage());
								sendData.putString("ValveState", record.getGateStatus());
								sendData.putString("MeterError", record.getErrorState());
								showMessage(210,sendData);	
								return;
							}
						}
					}
				}
				showMessage(211);
			}
			
			@Override
			public void onOutOfTime() {
				showMessage(213);
			}
			
			@Override
			public void onError(Exception e) {
				showMessage(212);
			}
		});
	}
	
	
	// Result codes: 200 success, 201 failure, 202 error, 203 timeout
	public void getUserCode(){
		// The reply must be a PairRecord with a blank error code: its first value goes to the
		// handler as "CardNo" and its second is kept in mLastRandomNo for creditForLoad.
		ResetCommand command = new ResetCommand();
		command.build();
		command.setParser(new FRecordParser());
		btManager.send(command, new MeterListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSend2BuleDeviceComplete() {
				
			}
			
			@Override
			public void onResponse2Mobile(ValueHolder result) {		
				if(result != null){
					Object obj = result.getValue();
					if(obj instanceof PairRecord){
						PairRecord record = (PairRecord)obj;
						String errorCode = record.getValue();
						if(isBlank(errorCode)){
							Bundle sendData = new Bundle();
							sendData.putString("CardNo", record.getFirstValue());
							mLastRandomNo = record.getSecondValue();
							showMessage(200,sendData);							
							return;
						}
					}
				}
				showMessage(201);
			}
			
			@Override
			public void onOutOfTime() {
				showMessage(203);
			}
			
			@Override
			public void onError(Exception e) {
				showMessage(202);
			}
		});
		
	}

	
	// Result codes: 240 success, 241 empty reply, 242 bad JSON, 243 HTTP failure, 244 request failure, 245 server error
	public boolean getWriteCpuMeterDataFromServer(String envir){
		// Does blocking network I/O on the calling thread and returns true only when the server
		// answers HTTP 200 with status 1.
		JSONObject jMd=jsonForMeterWriteFromServer(envir);
		HttpURLConnection conn = null;
		try{
			String uRL = mServerIP + m_CpuMeterDataUrl;
			URL url = new URL(uRL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// Carries the session id that creditForLoadInit read from the "sid" key.
			conn.setRequestProperty("x-mas-app-info",mSID);
			conn.connect();
			
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			// writeBytes writes the low eight bits of each char, so the body is sent as single
			// bytes.
			os.writeBytes(jMd.toString());
			os.flush();
			os.close();
			
			if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){
				InputStream istream = conn.getInputStream();
				BufferedReader bf = new BufferedReader(new InputStreamReader(istream));
				// Only the first line of the body is parsed, and an empty body ends with 241.
				String retData = bf.readLine();
				if(retData == null){
					bf.close();
					istream.close();
					showMessage(241);
					return false;
				}
				try{
					// A missing key throws JSONException and reports 242; a reply that is not a
					// JSON object fails the cast and reaches the outer catch as 244.
					JSONObject jPackage = (JSONObject)new JSONTokener(retData).nextValue();
					int iStatus = jPackage.getInt("status");
					if(iStatus == 1){
						JSONObject jObject = jPackage.getJSONObject("data");
						mMac2 = jObject.getString("mac2");
						mDate = jObject.getString("transDate");
						mTime = jObject.getString("transTime");
						mNewRandom = jObject.getString("newRandom");
						// Keeps the second half. For example, a 16-character value keeps its last
						// 8 characters, and a 9-character value keeps its last 5 because 9/2 is 4.
						mNewRandom = mNewRandom.substring(mNewRandom.length()/2,mNewRandom.length());
						showMessage(240);
						return true;
					}else{
						// Any status other than 1 sends 245 with the server's "message", and the
						// method then returns false.
						Bundle sendData = new Bundle();
						sendData.putString("ErrorMessage", jPackage.getString("message"));
						showMessage(245,sendData);
					}
				}catch(JSONException e){
					showMessage(242);
				}finally{
					conn.disconnect();
					bf.close();
					istream.close();
				}
			}else{
				showMessage(243);
			}
		}catch(Exception e){
			showMessage(244);
		}finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		return false;
	}
	
	
	// Result codes: 260 success, 261 failure, 262 error, 263 timeout
	public void valveOpen(){
		// A null result or a non-blank ack value reports 261, and a blank ack value reports 260.
		DeviceInfoCommand command = new DeviceInfoCommand();		
		command.setDeviceInfo(ValveState.VALVE_OPEN_QZ);
		command.setParser(new D2RecordParser());
		command.build();
		btManager.send(command, new MeterListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSend2BuleDeviceComplete() {
				
			}
			
			@Override
			public void onResponse2Mobile(ValueHolder result) {
				if(result == null){
					showMessage(261);//未打开阀门，请重试
				} else {
					Object obj = result.getValue();
					AckRecord record = (AckRecord)obj;
					if(record != null && isBlank(record.getValue())){
						showMessage(260);
					} else {
						showMessage(261);
					}
 				}
			}
			
			@Override
			public void onOutOfTime() {
				showMessage(263);
			}
			
			@Override
			public void onError(Exception e) {
				showMessage(262);
			}
		});
	}
	
	
	// Result codes: 270 success, 271 failure, 272 error, 273 timeout
	public void valveExit(){
		// Same steps as valveOpen with VALVE_EXIT, reporting 270 on a blank ack value and 271
		// otherwise.
		DeviceInfoCommand command = new DeviceInfoCommand();		
		command.setDeviceInfo(ValveState.VALVE_EXIT);
		command.setParser(new D2RecordParser());
		command.build();
		btManager.send(command, new MeterListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSend2BuleDeviceComplete() {
				
			}
			
			@Override
			public void onResponse2Mobile(ValueHolder result) {
				if(result == null){
					showMessage(271);
				} else {
					Object obj = result.getValue();
					AckRecord record = (AckRecord)obj;
					if(record != null && isBlank(record.getValue())){
						showMessage(270);
					} else {
						showMessage(271);
					}
 				}
			}
			
			@Override
			public void onOutOfTime() {
				showMessage(273);
			}
			
			@Override
			public void onError(Exception e) {
				showMessage(272);
			}
		});
	}		
	
	
	// Result codes: 250 success, 251 failure, 252 error, 253 timeout
	public void valveClose(){
		// Same steps as valveOpen with VALVE_CLOSE_QZ, reporting 250 on a blank ack value and 251
		// otherwise.
		DeviceInfoCommand command = new DeviceInfoCommand();		
		command.setDeviceInfo(ValveState.VALVE_CLOSE_QZ);
		command.setParser(new D2RecordParser());
		command.build();
		btManager.send(command, new MeterListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSend2BuleDeviceComplete() {
				
			}
			
			@Override
			public void onResponse2Mobile(ValueHolder result) {
				if(result == null){
					showMessage(251);
				} else {
					Object obj = result.getValue();
					AckRecord record = (AckRecord)obj;
					if(record != null && isBlank(record.getValue())){
						showMessage(250);
					} else {
						showMessage(251);
					}
 				}
			}
			
			@Override
			public void onOutOfTime() {
				showMessage(253);
			}
			
			@Override
			public void onError(Exception e) {
				showMessage(252);
			}
		});
	}
	
	
	// Result codes: 220 success, 221 failure, 222 error, 223 timeout
	public void creditForLoadInit(Bundle  data){
		// Overwrites the server address, order fields and session id from the bundle, and any key
		// missing from the bundle becomes null.
		mServerIP=data.getString("server");
		mCustCode=data.getString("custcode");
		mCompCode=data.getString("compcode");
		mPayMoney=data.getString("price");
		mCardNo=data.getString("cardno");
		mLoadMoney=data.getString("gascount");
		mSID=data.getString("sid");
		
		ChargeCommand command = new ChargeCommand();
		// "gascount" must be decimal integer text, so "50" gives 50; null or other text throws
		// NumberFormatException before any command is sent.
		command.setAmount(Integer.valueOf(mLoadMoney));
		command.setParser(new BRecordParser());
		command.build();
		btManager.send(command, new MeterListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onSend2BuleDeviceComplete() {
				
			}
			
			@Override
			public void onResponse2Mobile(ValueHolder result) {
				if(result != null){
					Object object = result.getValue();
					if(object instanceof TransactionRecord){
						TransactionRecord record = (TransactionRecord)object;
						String errorCode = record.getValue();
						// On success the meter's transaction data replaces the request fields, and
						// mCardNo takes the meter's user number in place of the bundle's "cardno".
						if(record != null && (errorCode == null || errorCode.length() == 0)){
							mDisperData = record.getEsamFactor();
							mMac1 = record.getMac1();
							mCardNo = record.getUserNo();
							// The balance is turned into text for the "oldMoney" request field.
							mOldMoney = String.valueOf(record.getBalance());
							mTerminalId = record.getTerminalNo();
							mVRandom = record.getRandom1();
							mTransNumber = record.getSerialNo();

							showMessage(220);
							return;
						}
					}
				}
				showMessage(221);
			}
			
			@Override
			public void onOutOfTime() {
				showMessage(223);
			}
			
			@Override
			public void onError(Exception e) {
				showMessage(222);
			}
		});

	}
	
	/**
	 * Must be called before any operation, because every result is sent through this handler.
	 */
	public void setHandler(Handler mHandler){
		mWndHandler = mHandler;
	}
	
	
	// Result codes: 230 success, 231 failure, 232 error, 233 timeout
	public void  creditForLoad(){
		// Sends the date, time, new random and mac2 from the server step and the last random from
		// getUserCode; if either step has not run, the matching fields are still empty strings.
		CardCommand cmd=new CardCommand();
		cmd.setDate(mDate);
		cmd.setTime(mTime);
		cmd.setNewRandom(mNewRandom);
		cmd.setLastRandomNo(mLastRandomNo);
		cmd.setMac2(mMac2);
		cmd.setParser(new CRecordParser());
		cmd.build();
		btManager.send(cmd, new MeterListener() {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onSend2BuleDeviceComplete() {
				
			}

			@Override
			public void onResponse2Mobile(ValueHolder result) {
				if(result != null){
					Object obj = result.getValue();
					if(obj instanceof CodeRecord){
						CodeRecord record = (CodeRecord)obj;
						String errorCode = record.getValue();
						if(record != null && (errorCode == null || errorCode.length() == 0)){
							Bundle sendData = new Bundle();
							// On a CodeRecord with a blank error code, the record's code goes to
							// the handler as "Balance".
							sendData.putString("Balance", record.getCode());
							showMessage(230,sendData);
							return;
						}
					}
				}
				showMessage(231);
			}

			@Override
			public void onOutOfTime() {
				showMessage(233);
			}

			@Override
			public void onError(Exception e) {
				showMessage(232);
			}
		});
	}
	
}
