// Stand-in for the AIDL callback of the vendor's A90 SDK service (com.melmerio.appsdk) that
// reports the steps of a fingerprint enrollment. Local calls only.
package com.melmerio.appsdk.api.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerEntryProcessAIDL extends IInterface {
	void failed(int ret, int type, int failCount) throws RemoteException;

	void removeFinger() throws RemoteException;

	void entryFinger(int index) throws RemoteException;

	void success(int id) throws RemoteException;

	void upImg() throws RemoteException;

	void putFinger() throws RemoteException;

	abstract class Stub extends Binder implements IFingerEntryProcessAIDL {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
