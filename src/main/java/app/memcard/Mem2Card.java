/*
 * Client-side Binder bindings for a memory card service that works with key loading, block
 * verification, buffer and sector writes, block reads, reset and power-off. Stub.asInterface
 * returns a local implementation when one is attached to the binder, and otherwise a Proxy. Each
 * Proxy method writes the descriptor token, then its arguments as ints or byte arrays in a fixed
 * order. It then makes a blocking transact call under its own code, rethrows a reported remote
 * exception, and decodes the reply. The codes and argument order must match the service exactly,
 * and the Proxy enforces no order between calls such as writeKey and verify.
 */
package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Mem2Card extends IInterface {

    /**
     * Proxy sends selectBlock then keyId as ints under code 3, and returns true for a nonzero
     * reply int.
     */
    boolean verify(int selectBlock, int keyId) throws RemoteException;

    boolean writeKey(byte[] key) throws RemoteException;

    boolean reset() throws RemoteException;

    boolean writeBuffer(byte[] buff) throws RemoteException;

    /**
     * Even though it returns nothing, the call waits for the reply, so a service-side failure
     * still reaches the caller as an exception.
     */
    void powerOff() throws RemoteException;

    byte[] readBlock(int selectBlock, int size) throws RemoteException;

    /**
     * secNr goes first and the data array second under code 9, so the service must read them in
     * that order.
     */
    boolean writeSector(int secNr, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements Mem2Card {

        /**
         * Returns null for a null binder. It reuses a local object only when it was registered
         * under this descriptor and implements Mem2Card; otherwise it wraps the binder in a new
         * Proxy.
         */
        public static Mem2Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                if (iInterface != null && iInterface instanceof Mem2Card) {
                    return (Mem2Card) iInterface;
                } else {
                    return new Mem2Card.Stub.Proxy(binder);
                }
            }
        }

        private static class Proxy implements Mem2Card {

            /**
             * Binder of the remote service. Every transaction goes through it, and asBinder hands
             * it back.
             */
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
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // Code 4 carries only the token. readException still runs so that a failure
                    // reported by the service is thrown here.
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readBlock(int selectBlock, int size) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    data.writeInt(selectBlock);
                    // For readBlock(2, 16) the request holds the token, then 2, then 16, both as
                    // ints.
                    data.writeInt(size);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    // The result is copied before finally recycles reply. A null array from the
                    // service comes back as null.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean writeBuffer(byte[] buf) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    data.writeByteArray(buf);
                    // Code 1 selects writeBuffer. A null buf is written as a null-array marker,
                    // not rejected locally.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean verify(int selectBlock, int keyId) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    data.writeInt(selectBlock);
                    data.writeInt(keyId);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // A reply int of 1 or any nonzero value means verification succeeded; 0 means
                    // it did not.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean writeKey(byte[] key) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    data.writeByteArray(key);
                    // Code 8 selects writeKey. The key bytes travel unchanged and are followed by
                    // nothing else.
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean reset() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    // Reset takes no arguments and reports success as a nonzero reply int.
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean writeSector(int secNr, byte[] buf) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem2Card");
                    data.writeInt(secNr);
                    data.writeByteArray(buf);
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply int is success; only 0 yields false.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
