// Stand-in for the AIDL callback of the vendor's A90 SDK service (com.melmerio.appsdk), called
// while the fingerprint module waits for a finger. Local calls only.
package com.melmerio.appsdk.api.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerGrapImgProcessAIDL extends IInterface {
	void putFinger() throws RemoteException;

	abstract class Stub extends Binder implements IFingerGrapImgProcessAIDL {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
