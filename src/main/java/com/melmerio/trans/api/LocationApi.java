/*
 * Wraps the location functions of the remote SDK service, getting the location handler from the
 * SdkApi singleton on each call and passing arguments through. On RemoteException the stack trace
 * is printed and a fixed fallback is returned. That fallback is 0 for distance, an empty string
 * for the address and error text, -1 for latitude, longitude, result and start, and false for the
 * locate call; stop returns nothing.
 */
package com.melmerio.trans.api;

import android.os.RemoteException;

import com.melmerio.appsdk.client.SdkApi;

public class LocationApi {
	/**
	 * The second point's coordinates come first and are handed to the service in that same order.
	 */
	public static double LocationCalDistance_Api(double lat2,double lng2,double lat1,double lng1) {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationCalDistance_Api(lat2,lng2,lat1,lng1);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}
	public static String LocationGetAddress_Api() {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationGetAddress_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}
	public static String LocationGetErrInfo_Api() {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationGetErrInfo_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return "";
		}
	}
	public static double LocationGetLat_Api() {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationGetLat_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}
	public static double LocationGetLng_Api() {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationGetLng_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}
	public static boolean LocationLoc_Api(int timeOut) {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationLoc_Api(timeOut);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}
	public static int LocationResult_Api() {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationResult_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}
	public static int LocationStart_Api() {
		try {	
			return SdkApi.getInstance().getLocationHandler().LocationStart_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}
	/**
	 * Being void, a failed stop is only logged.
	 */
	public static void LocationStop_Api() {
		try {	
			SdkApi.getInstance().getLocationHandler().LocationStop_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
