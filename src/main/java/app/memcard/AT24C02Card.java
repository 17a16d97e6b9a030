package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client view of the AT24C02Card service over Binder. Calls block until the service replies.
 */
public interface AT24C02Card extends IInterface {

    boolean isPresent() throws RemoteException;

    boolean authenticate(byte mode, byte block, byte[] key) throws RemoteException;

    byte status() throws RemoteException;

    /**
     * Java bytes are signed. A value such as 200 must be cast and travels as (byte) -56.
     */
    byte[] readBytes(byte addr, byte len) throws RemoteException;

    abstract class Stub extends Binder implements AT24C02Card {

        /**
         * Null binder gives null. A same-process service is returned directly, and any other
         * binder is wrapped in a proxy.
         */
        public static AT24C02Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                if (iInterface != null && iInterface instanceof AT24C02Card) {
                    return (AT24C02Card) iInterface;
                } else {
                    AT24C02Card.Stub.Proxy proxy = new AT24C02Card.Stub.Proxy(binder);
                    return proxy;
                }
            }
        }

        private static class Proxy implements AT24C02Card {

            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public byte[] readBytes(byte b, byte b1) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    parcel.writeByte(b);
                    // addr is written before len. The service must read the two bytes in that
                    // order.
                    parcel.writeByte(b1);
                    this.mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                    byte[] bytes = parcel1.createByteArray();
                    return bytes;
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean isPresent() throws RemoteException {
                boolean b = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    this.mRemote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                    if (parcel1.readInt() != 0) {
                        b = true;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return b;
            }

            @Override
            public boolean authenticate(byte b, byte b1, byte[] bytes) throws RemoteException {
                boolean b3 = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    parcel.writeByte(b);
                    parcel.writeByte(b1);
                    parcel.writeByteArray(bytes);
                    this.mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                    if (parcel1.readInt() != 0) {
                        b3 = true;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return b3;
            }

            @Override
            public byte status() throws RemoteException {
                byte b = 0;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    this.mRemote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                    // Read only after readException, so a service-side failure throws and never
                    // shows up as a 0 status.
                    b = parcel1.readByte();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return b;
            }
        }
    }
}
