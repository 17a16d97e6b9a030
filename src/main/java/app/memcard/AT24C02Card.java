/*
 * Client-side Binder bindings for an AT24C02 memory card service. Stub.asInterface turns a service
 * IBinder into either the in-process implementation or a Proxy that marshals each call. Every
 * Proxy method writes the descriptor token and then its arguments in a fixed order. It sends a
 * blocking transaction under its own code, rethrows any exception the service reported, and
 * decodes the reply. The argument order and the transaction codes are the wire contract with the
 * service, so changing either breaks calls even though the code still compiles.
 */
package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AT24C02Card extends IInterface {

    boolean isPresent() throws RemoteException;

    /**
     * Proxy sends mode, block and key in that order under code 4, and returns true for any nonzero
     * reply int.
     */
    boolean authenticate(byte mode, byte block, byte[] key) throws RemoteException;

    byte status() throws RemoteException;

    byte[] readBytes(byte addr, byte len) throws RemoteException;

    abstract class Stub extends Binder implements AT24C02Card {

        /**
         * Returns null for a null binder. queryLocalInterface finds a local object only if one was
         * attached under this exact descriptor, so this string must match the token the Proxy
         * writes.
         */
        public static AT24C02Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                if (iInterface != null && iInterface instanceof AT24C02Card) {
                    return (AT24C02Card) iInterface;
                } else {
                    return new AT24C02Card.Stub.Proxy(binder);
                }
            }
        }

        private static class Proxy implements AT24C02Card {

            /**
             * Binder of the remote service, shared by every call and returned unchanged by
             * asBinder.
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
            public byte[] readBytes(byte addr, byte len) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    data.writeByte(addr);
                    data.writeByte(len);
                    // Code 3 selects readBytes on the service, and flags 0 blocks until the reply
                    // arrives. For addr 0x10 and len 8, the request holds the token, then 0x10,
                    // then 8.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // The array is built before finally recycles reply, so the caller keeps valid
                    // bytes. It is null if the service wrote a null array.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPresent() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    // Booleans travel as ints: 1 or any other nonzero value gives true, and 0
                    // gives false.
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
            public boolean authenticate(byte mode, byte block, byte[] key) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    data.writeByte(mode);
                    data.writeByte(block);
                    // Parcel writes a null key as a null-array marker instead of failing here, so
                    // the service decides how to treat it.
                    data.writeByteArray(key);
                    this.mRemote.transact(4, data, reply, 0);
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
            public byte status() throws RemoteException {
                byte status = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMemAT24C02");
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    // The reply carries one byte after the exception header. If readException
                    // throws, the initial 0 is never returned.
                    status = reply.readByte();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return status;
            }
        }
    }
}
