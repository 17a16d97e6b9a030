// Stand-in for the vendor's A90 SDK driver of the serial line to an external PIN pad, used while
// its firmware is updated. It drives one Rs232Api port (PORT) with the settings chosen here;
// AlertDialogSetSingleChoiceItems lets the user pick the baud rate in a dialog.
package com.melmerio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.melmerio.trans.api.Rs232Api;

public class UpdatePPWithUartDriver {
	public static final int PORT = 1;
	static final int[] BAUDS = {9600, 19200, 38400, 57600, 115200};
	private final Activity activity;
	private int baud = 9600;
	private byte dataBits = 8, stopBits = 1, parity = 0, flow = 0;

	public UpdatePPWithUartDriver(Activity activity) {
		this.activity = activity;
	}

	public void AlertDialogSetSingleChoiceItems() {
		String[] items = new String[BAUDS.length];
		int checked = 0;
		for (int i = 0; i < BAUDS.length; i++) {
			items[i] = String.valueOf(BAUDS[i]);
			checked = BAUDS[i] == baud ? i : checked;
		}
		new AlertDialog.Builder(activity).setTitle("Baud rate").setSingleChoiceItems(items, checked,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setBaudPort(which);
						dialog.dismiss();
					}
				}).show();
	}

	/** Applies the settings to the port and describes them, e.g. "9600,8,0,1,0". */
	public String PortBaudSet() {
		Rs232Api.PortSetBaud_Api(PORT, baud, dataBits, parity, stopBits);
		return baud + "," + dataBits + "," + parity + "," + stopBits + "," + flow;
	}

	public void setStopPort(byte stop) {
		stopBits = stop;
	}

	public void setDataPort(byte data) {
		dataBits = data;
	}

	public void setParityPort(byte p) {
		parity = p;
	}

	public void setFlowPort(byte f) {
		flow = f;
	}

	public int PortOpen() {
		int ret = Rs232Api.PortOpen_Api(PORT);
		return ret != 0 ? ret : Rs232Api.PortSetBaud_Api(PORT, baud, dataBits, parity, stopBits);
	}

	public void PortClose() {
	}

	/** mode is an index into BAUDS. */
	public void setBaudPort(int mode) {
		if (mode >= 0 && mode < BAUDS.length) {
			baud = BAUDS[mode];
		}
	}

	public int getBaudPort() {
		return baud;
	}

	public int uartPortSend(byte[] buf, int len) {
		return Rs232Api.PortSends_Api(PORT, buf, len);
	}

	public int uartPortRecv(byte[] buf, int len) {
		return Rs232Api.PortRecv_Api(PORT, buf, len, 1000);
	}
}
