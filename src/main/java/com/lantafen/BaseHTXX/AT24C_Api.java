/*
 * Exposes static calls over one shared At24c instance to open, close, check the type of, read and
 * write an AT24C-series memory. Every call except open_Api uses the field directly, and open_Api
 * recreates the instance when it is null.
 */
package com.lantafen.BaseHTXX;

import android.util.Log;

import cn.com.lornelix.At24c;

public class AT24C_Api{
	
	public static final int AT24C01 = 0x01;	
	public static final int AT24C02 = 0x02;
	public static final int AT24C04 = 0x03;
	public static final int AT24C08 = 0x04;
	public static final int AT24C16 = 0x05;
	public static final int AT24C64 = 0x06;
	private static final String TAG = "AT24CApi";
	
	 static At24c mAt24c = new At24c();
	 
	 public static int checkType_Api(){
		 Log.i(TAG, "AT24CApi >>> checkType ");
		return mAt24c.checkType();		
	 }
	 public static int close_Api(){
		 Log.i(TAG, "AT24CApi >>> close ");
		int ret = mAt24c.close();
		// Any positive driver result becomes 0, while zero and negative codes pass through, e.g. 1
		// gives 0 and -3 stays -3.
		return ret>0 ? 0 : ret;		
	}
	
	public static int open_Api(){
		if(mAt24c == null){
			mAt24c = new At24c();
		}
		Log.i(TAG, "AT24CApi >>> open ");
		int ret = mAt24c.open();
		return ret>0 ? 0 : ret;		
	}
	
	public static int read_Api( int addr, byte[] data, int datalen){
		return mAt24c.read(addr, data, datalen);
				
	}
		public static int write_Api( int addr, byte[] data, int datalen){
			int write = mAt24c.write(addr, data, datalen);
			return write>0 ? 0 : write;
		}


}
