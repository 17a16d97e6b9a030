/*
 * Drives a test screen for the device SDK. On creation it initializes the SDK, registers a
 * receiver for base-state broadcasts, and starts a background thread that reads system
 * information, sets the system key flags, opens FingerActivity, writes keys to the PIN device and
 * probes an SSL host. Both buttons start a serial reader on port 2, whose text reaches the UI
 * through messageHandler as what=1 toasts; the first button also toggles the key flags and runs
 * two PIN entries one after the other. The static pinDone flag is shared between the PIN listener
 * callbacks and the waiting thread: 0 means pending, 1 means finished.
 */
package com.example.a90apiservicestest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melmerio.appsdk.client.ISdkStatue;
import com.melmerio.trans.api.ExComm;
import com.melmerio.trans.api.PedApi;
import com.melmerio.trans.api.Rs232Api;
import com.melmerio.trans.api.SystemApi;
import com.melmerio.transex.ped.IGetPinResultListenner;
import com.melmerio.utils.ByteUtils;
import com.melmerio.utils.CommonConvert;
import com.zrhsh.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Sent for all three key flags on each PIN-button press and then inverted, so successive
	 * presses send false, true, false and so on.
	 */
	boolean homeKeyDisabled = false;
	/**
	 * Volatile so that the polling thread sees writes made by listener callbacks running on other
	 * threads.
	 */
	static volatile int pinDone;
	Context appContext;
	/**
	 * Shows the "state" extra of each broadcast. It is registered on the application context for
	 * "com.melmerio.system.base.state".
	 */
	private static BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String p = intent.getStringExtra("state");
			Toast.makeText(context, p, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Kept so that startSerialReader can refuse to start a second reader while one is alive.
	 */
	Thread serialReaderThread;
	/**
	 * Returns early while a reader is alive; otherwise it opens port 2, sets it with 9600, 8, 0,
	 * 1, logs both status codes, and starts a reader thread that never exits.
	 */
	void startSerialReader() {
		if (serialReaderThread != null && serialReaderThread.isAlive()) {
			return;
		}
		int key = Rs232Api.PortOpen_Api(2);
		Log.w("MainActivity","com 2 portOpen:" + key);
		Toast.makeText(appContext, "com 2 portOpen:" + key, 0).show();
		int p = Rs232Api.PortSetBaud_Api(2, 9600, 8, 0, 1);
		Log.w("MainActivity","com 2 SetBaud:" + p);
		serialReaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts "run thread" as what=1 so the UI shows that the reader started.
				Message msg = new Message();
				msg.obj = "run thread";
				msg.what = 1;
				messageHandler.sendMessage(msg);
				while(true) {
					String result = "";
					// collect data until a read returns nothing, then post it
					while (true) {
						byte[] recvBuf = new byte[1024];
						int len = Rs232Api.PortRecv_Api(2, recvBuf, recvBuf.length, 1000);
						// An empty read ends a message only once something has accumulated; with
						// nothing buffered the loop keeps polling. For example, reads of 5 and 3
						// bytes followed by an empty read post one 8-byte string.
						if (len > 0) {
							byte[] tmp = ByteUtils.subBytes(recvBuf, 0, len);
							result = result + new String(tmp);
						}else {
							if(!result.equals("")) {
								Message msg1 = new Message();
								msg1.obj = new String(result);
								msg1.what = 1;
								messageHandler.sendMessage(msg1);
								// Leaves the inner loop so that the outer loop starts again with
								// an empty result.
								break;
							}
						}
					}
				}
			}
		});
		serialReaderThread.start();
	}
	/**
	 * Opens a TLS socket to the ssl_host resource on port 443 using the default trust managers,
	 * checks the hostname, sends a fixed request and prints at most one read of the reply. The
	 * finally block closes the socket on every path, including a hostname mismatch.
	 */
	void testSslConnection() throws Exception {
		SSLContext sc = SSLContext.getInstance("SSL");
		sc.init(null, null, new SecureRandom());

		SocketFactory factory = sc.getSocketFactory();

		String host = getString(R.string.ssl_host);
		SSLSocket socket = (SSLSocket)factory.createSocket(host, 443);
		try {
		// A raw SSLSocket does not check hostnames itself, so the platform default verifier is
		// applied to the session; getSession performs the handshake, and a mismatch throws before
		// any bytes are sent.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
			throw new SSLPeerUnverifiedException("hostname mismatch");
		}
		System.out.println("ok");
		OutputStream os = socket.getOutputStream();
        InputStream is = socket.getInputStream();

        // The request is kept as hex and decoded to raw bytes, which are written exactly as they
        // are.
        byte[] content = CommonConvert.hexStringToByte(
				"474554202F43434249532F496E7465726E6574506F73536572766C65743F4343425F49425356657273696F6E3D5635265458434F44453D49503130303126786D6C7374723D3C524551554553545F534E3E303030303030303030303030303031383C2F524551554553545F534E3E3C504F535F504B473E414179444D44417845774E554D69654A5745492533643C2F504F535F504B473E3C504F535F4E4F3E313330333534333232373839353834323C2F504F535F4E4F3E3C54585F434F44453E4950313030313C2F54585F434F44453E3C4252414E43485F49443E3031303030303030303C2F4252414E43485F49443E264348414E4E454C5F49443D313220485454502F312E310D0A4163636570743A20746578742F68746D6C2C206170706C69636174696F6E2F7868746D6C2B786D6C2C202A2F2A0D0A4163636570742D4C616E67756167653A207A682D434E0D0A557365722D4167656E743A204D6F7A696C6C612F352E302028636F6D70617469626C653B204D53494520392E303B2057696E646F7773204E5420362E313B2054726964656E742F352E30290D0A4163636570742D456E636F64696E673A20677A69702C206465666C6174650D0A486F73743A20486F73743A203130362E33372E3139332E36363A3434330D0A436F6E6E656374696F6E3A204B6565702D416C6976650D0A0D0A");

        os.write(content); 
        
        System.out.println("sent: alert");
        os.flush();
        byte[] buf = new byte[1024];
        // A single read of at most 1024 bytes. If the peer closes first, read returns -1 and the
        // response is empty.
        int bytesRead = is.read(buf);
        String m = bytesRead > 0 ? new String(buf,0,bytesRead) : "";

        System.out.println("received:"+m);
		} finally {
			socket.close();
		}
	}
	/**
	 * Built on the activity's main thread with no Looper given, so handleMessage runs there and
	 * may show Toasts. what=1 shows "base:" with duration 1 (long), what=2 shows "basePort:" with
	 * duration 0 (short), and other codes are ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// msg.obj must be a String, or the cast throws ClassCastException.
				String key = (String)msg.obj;
				Toast.makeText(MainActivity.this, "base:" + key, 1).show();
				break;
			case 2:
				String s = (String)msg.obj;
				Toast.makeText(MainActivity.this, "basePort:" + s, 0).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Opens the given port, sets it with 38400, 8, 0, 1, and installs an ExComm adapter so the
	 * library's sends and receives go over that port; the adapter captures comport.
	 */
	public void initSerial(int comport) {
		int key = Rs232Api.PortOpen_Api(comport);
		Log.w("MainActivity","comport:" + comport + " PPSerial open:" + key);
		int k = Rs232Api.PortSetBaud_Api(comport, 38400, 8, 0, 1);
		Log.w("MainActivity","comport:" + comport + "PPSerial portSetBaud_Api:" + k);
		Toast.makeText(MainActivity.this, "init pinpad com", Toast.LENGTH_SHORT).show();
		ExComm.setRs232Oper(new ExComm.IRs232Oper() {
			@Override
			public int portSends(byte[] buf, int len) {
				// Copies the first len bytes into a new array so that exactly len bytes are handed
				// to PortSends_Api.
				byte[] temp = new byte[len];
				ByteUtils.memcpy(temp, buf, len);
				int rt = Rs232Api.PortSends_Api(comport, temp, len);
				Log.w("MainActivity","RS232_SEND:"+rt+",comport"+comport);
				return rt;
			}
			@Override
			public int portRecvs(byte[] buf, int len) {
				// Passes 5 * 1000 = 5000 as the timeout and returns the raw count from
				// PortRecv_Api.
				int rt = Rs232Api.PortRecv_Api(comport, buf, len, 5 * 1000);
				Log.w("MainActivity","RS232_RECV"+rt+",comport"+comport);
				return rt;
			}
		});
	}
	/**
	 * Wires the two buttons, initializes the SDK, and moves the blocking device calls and network
	 * calls onto a separate thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Button btnTestPIN = (Button) findViewById(R.id.btn_pin);
		Button btnScanTest = (Button) findViewById(R.id.btn_scan);
		appContext = this.getApplicationContext();
		X500Principal p = new X500Principal("CN=Duke;OU=JavaSoft;O=Sun Microsystems;C=US");
		JSONObject j = new JSONObject();
		try {
			j.put("x500", p);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		IntentFilter filter = new IntentFilter("com.melmerio.system.base.state");
		// The receiver is static and registered on the application context, so it is not bound to
		// this activity instance.
		appContext.registerReceiver(stateReceiver, filter);
		byte[] aa = new byte[2];
		CommonConvert.bytesToShort(aa);
	    try {
			X500Principal p2 = (X500Principal)j.get("x500");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		btnTestPIN.setText("禁用/启用home");
		btnScanTest.setText("扫码测试");
		btnTestPIN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The current value is sent before the toggle, so the first press sends false.
				bundle.putBoolean("STATUSBARKEY", homeKeyDisabled);
				bundle.putBoolean("HOMEKEY", homeKeyDisabled);
				bundle.putBoolean("FUNCTIONKEY", homeKeyDisabled);
				SystemApi.setSystemFunction(bundle);
				homeKeyDisabled = !homeKeyDisabled;
				// Does nothing if the serial reader is already running.
				startSerialReader();

				PedApi.PEDSetPinBoardStyle_Api(6);
				PedApi.setPinBoardFixed(true);
				// Reset before the first request so the waiting thread blocks until a listener
				// sets 1.
				pinDone = 0;
				// Index 0 stays 0 and indices 1 to 9 hold 0x04 to 0x0c; both PEDGetPwd_Api calls
				// receive this same array.
				final byte[] pin = new byte[10];
				pin[1] = 0x04;
				pin[2] = 0x05;
				pin[3] = 0x06;
				pin[4] = 0x07;
				pin[5] = 0x08;
				pin[6] = 0x09;
				pin[7] = 0x0a ;
				pin[8] = 0x0b;
				pin[9] = 0x0c;
				// Every callback except onClick sets pinDone to 1, so cancel, enter, error and
				// timeout all release the waiting thread.
				PedApi.PEDGetPwd_Api("请输入密码", "1234567890123456789".getBytes(), pin, 3,10,3,new IGetPinResultListenner.Stub(){
					@Override
					public void onCancle() throws RemoteException {
						pinDone = 1;
						com.melmerio.utils.Log.writeLog("onCancle  ");
					}
					@Override
					public void onClick(int arg0) throws RemoteException {
						com.melmerio.utils.Log.writeLog("onClick  " + arg0);
					}
					@Override
					public void onEnter(byte[] arg0) throws RemoteException {
						pinDone = 1;
						com.melmerio.utils.Log.writeLog("onEnter  ");
					}
					@Override
					public void onError(int arg0, String arg1) throws RemoteException {
						pinDone = 1;
						com.melmerio.utils.Log.writeLog("onError  " + arg1);
					}
					@Override
					public void onTimerOut() throws RemoteException {
						pinDone = 1;
					}

				});
				// wait off the UI thread until the first PIN entry finishes
				new Thread(new Runnable() {
					@Override
					public void run() {
				// Polls with Delay_Api(100) between checks; if no callback ever arrives, this loop
				// never ends.
				while(pinDone == 0) {
					SystemApi.Delay_Api(100);
				}
				// Reset again so the second request starts from the pending state.
				pinDone = 0;
				// Same request as the first, except 60 in place of 10. Nothing waits for this one,
				// so the thread ends at once.
				PedApi.PEDGetPwd_Api("请输入密码", "1234567890123456789".getBytes(), pin, 3,60,3,new IGetPinResultListenner.Stub(){
					@Override
					public void onCancle() throws RemoteException {
						pinDone = 1;
						com.melmerio.utils.Log.writeLog("onCancle  ");
					}
					@Override
					public void onClick(int arg0) throws RemoteException {
						com.melmerio.utils.Log.writeLog("onClick  " + arg0);
					}
					@Override
					public void onEnter(byte[] arg0) throws RemoteException {
						pinDone = 1;
						com.melmerio.utils.Log.writeLog("onEnter  ");
					}
					@Override
					public void onError(int arg0, String arg1) throws RemoteException {
						pinDone = 1;
						com.melmerio.utils.Log.writeLog("onError  " + arg1);
					}
					@Override
					public void onTimerOut() throws RemoteException {
						pinDone = 1;
					}

				});
					}
				}).start();
			}
		});
		btnScanTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSerialReader();
			}
		});
		// This first initialization passes a status listener that logs whether the SDK came up.
		SystemApi.SystemInit_Api(0,"/mnt/sdcard/test".getBytes(),this, new ISdkStatue() {
			@Override
			public void sdkInitFailed() {
				Log.e("MainActivity","sdkInitFailed");
			}

			@Override
			public void sdkInitSuccessed() {
				Log.e("MainActivity","sdkInitSuccessed");
			}
		});
		// Runs the blocking SDK, PED and socket work off the UI thread. It calls SystemInit_Api a
		// second time, using the three-argument form.
		new Thread(new Runnable(){
			public void run() {
				SystemApi.SystemInit_Api(0,"/mnt/sdcard/test".getBytes(),MainActivity.this);
				Log.i("getversion",SystemApi.GetAllVersion_Api().toString());
				Bundle pp = SystemApi.getSystemInform_Api(MainActivity.this);
				Log.e("systeminform",pp.toString());
				String hardware = pp.getString("hardware");
				Log.e("systeminform",hardware);
				Message msg = new Message();
				msg.obj = "openSuccess";
				msg.what = 2;
				// Reaches the UI as the toast "basePort:openSuccess".
				messageHandler.sendMessage(msg);
				Bundle b = new Bundle();
				b.putBoolean("STATUSBARKEY", true);
				b.putBoolean("HOMEKEY", true);
				b.putBoolean("FUNCTIONKEY", true);
				SystemApi.setSystemFunction(b);
				Intent it = new Intent();
				it.setClass(MainActivity.this, FingerActivity.class);
				startActivity(it);
				SystemApi.SetBaseBroadcast_Api(true);
				byte[] key6F = CommonConvert.hexStringToByte("6F2A62CF498C0282AB903ED371564959");
				byte[] keySession = CommonConvert.hexStringToByte("42353DE2AB008877FAF3665E432CCF6A008EE1FA0AE2464448");
				byte[] keySession2 = CommonConvert.hexStringToByte("CCC5AA92AF99A0EABD2602EA8C7BB122025DD480543ECE6CE9");
				byte[] buf = new byte[64];
				buf[0] = (byte)0xFF;
				// All three key writes share buf. The first write sees only byte 0 set to 0xFF;
				// later writes clear byte 0 and fill the same offsets again.
				PedApi.PEDWriteKey_Api(0,0,key6F,1,48,buf);
				// block layout: [0]=0, [1]=24, 17 bytes from offset 2, [26]=8, 8 bytes from offset 27
				buf[0] = 0x00;
				buf[1] = 24;
				// keySession is 50 hex digits, which is 25 bytes: bytes 0 to 16 go to buf[2..18]
				// and bytes 17 to 24 go to buf[27..34], while buf[19..25] stay 0.
				ByteUtils.memcpy(buf, 2, keySession, 0, 17);
				buf[26] = 0x08;
				ByteUtils.memcpy(buf, 27, keySession, 17, 8);
				PedApi.PEDWriteKey_Api(0, 1, keySession, 1, 131, buf);
				buf[0] = 0x00;
				buf[1] = 24;
				ByteUtils.memcpy(buf, 2, keySession2, 0, 17);
				buf[26] = 0x08;
				ByteUtils.memcpy(buf, 27, keySession2, 17, 8);
				// keySession2 has the same 25-byte length, so it overwrites exactly the offsets
				// filled by the previous block.
				PedApi.PEDWriteKey_Api(1, 1, keySession2, 2, 131, buf);
				try {
					// Runs last; any failure is caught and printed, so it only ends this thread.
					testSslConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
