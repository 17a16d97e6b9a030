package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client view of the Mem2Card service over Binder. The proxy enforces no call order between
 * verify, writeKey and the block or sector calls.
 */
public interface Mem2Card extends IInterface {

    boolean verify(int selectBlock, int keyId) throws RemoteException;

    boolean writeKey(byte[] key) throws RemoteException;

    boolean reset() throws RemoteException;

    boolean writeBuffer(byte[] buff) throws RemoteException;

    void powerOff() throws RemoteException;

    byte[] readBlock(int selectBlock, int size) throws RemoteException;

    boolean writeSector(int secNr, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements Mem2Card {

        /**
         * Null binder gives null. A same-process service is returned directly, and any other
         * binder is wrapped in a proxy.
         */
        public static Mem2Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                if (iInterface != null && iInterface instanceof Mem2Card) {
                    return (Mem2Card) iInterface;
                } else {
                    Mem2Card.Stub.Proxy proxy = new Mem2Card.Stub.Proxy(binder);
                    return proxy;
                }
            }
        }

        /**
         * Transaction codes 1, 3, 4, 5, 6, 8 and 9 and each argument order must match what the
         * service reads. Codes not listed here are never sent by this proxy.
         */
        private static class Proxy implements Mem2Card {

            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void powerOff() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // The reply is read even though nothing is returned, so an exception thrown by
                    // the service still reaches the caller.
                    this.mRemote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public byte[] readBlock(int i, int i1) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // Both arguments are ints, so swapping these writes would silently swap block
                    // and size on the service side.
                    parcel.writeInt(i);
                    parcel.writeInt(i1);
                    this.mRemote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                    // A null array written by the service arrives here as null rather than as an
                    // empty array.
                    byte[] bytes = parcel1.createByteArray();
                    return bytes;
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public boolean writeBuffer(byte[] buf) throws RemoteException {
                boolean z = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // A null buf is written as length -1 and reaches the service as null.
                    parcel.writeByteArray(buf);
                    this.mRemote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                    if (parcel1.readInt() != 0) {
                        z = true;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return z;
            }

            @Override
            public boolean verify(int i, int i1) throws RemoteException {
                boolean z = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // selectBlock goes first and keyId second; both are ints, so the order cannot
                    // be checked by type.
                    parcel.writeInt(i);
                    parcel.writeInt(i1);
                    this.mRemote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                    if (parcel1.readInt() != 0) {
                        z = true;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return z;
            }

            @Override
            public boolean writeKey(byte[] b) throws RemoteException {
                boolean z = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    parcel.writeByteArray(b);
                    this.mRemote.transact(8, parcel, parcel1, 0);
                    parcel1.readException();
                    if (parcel1.readInt() != 0) {
                        z = true;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return z;
            }

            @Override
            public boolean reset() throws RemoteException {
                boolean b = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    this.mRemote.transact(6, parcel, parcel1, 0);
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
            public boolean writeSector(int x, byte[] buf) throws RemoteException {
                boolean z = false;
                Parcel parcel = Parcel.obtain();
                Parcel parcel1 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // The sector number precedes the data; the service must read them in that
                    // order.
                    parcel.writeInt(x);
                    parcel.writeByteArray(buf);
                    this.mRemote.transact(9, parcel, parcel1, 0);
                    parcel1.readException();
                    if (parcel1.readInt() != 0) {
                        z = true;
                    }
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return z;
            }
        }
    }
}
