// Stand-in for the AIDL listener of the vendor's A90 SDK PED (PIN entry device) service. Local
// calls only.
package com.melmerio.transex.ped;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGetPinResultListenner extends IInterface {
	void onCancle() throws RemoteException;

	/** Called after each key with the number of digits entered so far. */
	void onClick(int count) throws RemoteException;

	void onEnter(byte[] pinBlock) throws RemoteException;

	void onError(int code, String message) throws RemoteException;

	void onTimerOut() throws RemoteException;

	abstract class Stub extends Binder implements IGetPinResultListenner {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
