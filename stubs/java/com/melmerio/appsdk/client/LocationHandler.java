// Stand-in for the GPS handler of the vendor's A90 SDK service. The device side (setFix) gives the
// receiver a position; LocationLoc_Api waits for it up to its timeout. Distances are great-circle
// distances in metres.
package com.melmerio.appsdk.client;

import android.os.RemoteException;

public class LocationHandler {
	private boolean started, located;
	private double fixLat, fixLng, lat, lng;
	private String fixAddress, address = "", error = "";
	private volatile boolean hasFix;

	/** Device side: the receiver gets a position. */
	public synchronized void setFix(double lat, double lng, String address) {
		fixLat = lat;
		fixLng = lng;
		fixAddress = address;
		hasFix = true;
	}

	public synchronized int LocationStart_Api() throws RemoteException {
		started = true;
		error = "";
		return 0;
	}

	public synchronized void LocationStop_Api() throws RemoteException {
		started = false;
	}

	/** Waits up to timeOut seconds for a position. */
	public boolean LocationLoc_Api(int timeOut) throws RemoteException {
		long end = System.currentTimeMillis() + timeOut * 1000L;
		while (started && !hasFix && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		synchronized (this) {
			located = started && hasFix;
			if (located) {
				lat = fixLat;
				lng = fixLng;
				address = fixAddress;
			}
			error = !started ? "location not started" : located ? "" : "location timeout";
			return located;
		}
	}

	/** 0 after a successful LocationLoc_Api, -1 otherwise. */
	public synchronized int LocationResult_Api() throws RemoteException {
		return located ? 0 : -1;
	}

	public synchronized double LocationGetLat_Api() throws RemoteException {
		return lat;
	}

	public synchronized double LocationGetLng_Api() throws RemoteException {
		return lng;
	}

	public synchronized String LocationGetAddress_Api() throws RemoteException {
		return address;
	}

	public synchronized String LocationGetErrInfo_Api() throws RemoteException {
		return error;
	}

	public double LocationCalDistance_Api(double lat2, double lng2, double lat1, double lng1) throws RemoteException {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
