/*
 * Client-side Binder bindings for a general memory card service that offers reset, block reads,
 * PIN checks, buffer and secure writes, response retrieval and power-off. Stub.asInterface gives
 * callers either the local implementation or a Proxy over the service binder. Each Proxy method
 * writes the descriptor token and its arguments in a fixed order. It then blocks on transact under
 * a per-method code, rethrows any exception the service reported, and decodes a byte array, an
 * int-encoded boolean, or nothing. VerticalMemCard uses the same codes for its matching methods
 * but a different descriptor token.
 */
package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// memory card service
public interface MemCardService extends IInterface {

    // reset card
    boolean reset() throws RemoteException;

    /**
     * Proxy sends mode then block under code 4 and returns the service's byte array, which is null
     * if the service wrote none.
     */
    byte[] readBlock(byte mode, byte block) throws RemoteException;

    void powerOff() throws RemoteException;

    /**
     * sn is written before the data array under code 11, and success is a nonzero reply int.
     */
    boolean writeSecure(byte sn, byte[] data) throws RemoteException;

    /**
     * Sends no arguments under code 7, so the returned bytes depend entirely on the service's
     * state.
     */
    byte[] readResponse() throws RemoteException;

    // check pin
    boolean checkPin(byte mode, byte block) throws RemoteException;

    /**
     * Sent under code 1; a null buffer travels as a null-array marker.
     */
    boolean writeBuffer(byte[] buffer) throws RemoteException;

    abstract class Stub extends Binder implements MemCardService {

        /**
         * Null binder gives null. A local object is reused only if it was attached under this
         * descriptor and implements MemCardService; otherwise a new Proxy wraps the binder.
         */
        public static MemCardService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                if (iInterface != null && iInterface instanceof MemCardService) {
                    return (MemCardService) iInterface;
                } else {
                    return new MemCardService.Stub.Proxy(binder);
                }
            }
        }

        private static class Proxy implements MemCardService {

            /**
             * Remote service binder shared by every Proxy call and returned by asBinder.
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
            public boolean checkPin(byte mode, byte block) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    data.writeByte(mode);
                    data.writeByte(block);
                    // Code 12 selects checkPin. For mode 1 and block 0 the request holds the
                    // token, then 1, then 0.
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    // A nonzero reply int, such as 1, means the PIN check passed; 0 means it
                    // failed.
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
            public boolean writeBuffer(byte[] buffer) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    data.writeByteArray(buffer);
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
            public boolean writeSecure(byte sn, byte[] bytes) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    data.writeByte(sn);
                    data.writeByteArray(bytes);
                    // The service must read sn before the array, in the order written here.
                    this.mRemote.transact(11, data, reply, 0);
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
            public void powerOff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    // Code 3 with no arguments. The call still waits for the reply so that a
                    // remote failure is thrown.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readBlock(byte mode, byte block) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    data.writeByte(mode);
                    data.writeByte(block);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    // The array is created before finally recycles reply, so the returned bytes
                    // remain usable.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean reset() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    // Code 9 selects reset, and only the token is sent.
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }

                    // Returning inside try still runs finally. result is a local boolean, so
                    // recycling reply afterwards does not affect it.
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public byte[] readResponse() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemCard");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    // A null array from the service is returned as null.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
