/*
 * Defines a binder interface with one call, which returns a service binder for an integer id, and
 * the client side of that call. Stub.asInterface returns the local object when the binder is in
 * this process. Otherwise it wraps the binder in a Proxy that marshals the call.
 */
package com.dralero.smartpos.aidl.sys;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 设备服务管理类
 */
public interface AidlDeviceManager extends IInterface {

	IBinder getServiceBinder(int serviceID) throws RemoteException;

	public static abstract class Stub extends Binder implements AidlDeviceManager {
		public static AidlDeviceManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// The same descriptor is written as the interface token in the proxy, so both must
			// match the remote side's descriptor.
			IInterface iin = obj.queryLocalInterface("com.dralero.smartpos.aidl.sys.AidlDeviceManager");
			if ((iin) != null && (iin instanceof AidlDeviceManager)) {
				return (AidlDeviceManager) iin;
			} else {
				return new Proxy(obj);
			}
		}

		private static class Proxy implements AidlDeviceManager {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public IBinder getServiceBinder(int serviceID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.dralero.smartpos.aidl.sys.AidlDeviceManager");
					_data.writeInt(serviceID);
					remote.transact(Stub.TRANSACTION_getServiceBinder, _data, _reply, 0);
					// Rethrows any exception the remote side wrote into the reply, before the
					// binder result is read.
					_reply.readException();
					IBinder _result = _reply.readStrongBinder();
					return _result;
				} finally {
					// Recycling in finally returns both parcels even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		/**
		 * The remote side must dispatch on this same code, the first user transaction code.
		 */
		static final int TRANSACTION_getServiceBinder = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

}
