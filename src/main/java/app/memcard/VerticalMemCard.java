/*
 * Client-side Binder bindings for a vertical memory card service that offers reset, block reads,
 * PIN checks and power-off. Stub.asInterface yields the in-process implementation or a Proxy. The
 * Proxy writes the descriptor token and its arguments in a fixed order, waits on transact,
 * rethrows reported remote exceptions and decodes the reply. Its transaction codes (4, 3, 12 and
 * 9) match MemCardService's codes for the same methods, so only the descriptor token tells the two
 * interfaces apart.
 */
package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VerticalMemCard extends IInterface {

    // reset card
    boolean reset() throws RemoteException;

    /**
     * Proxy sends mode then block under code 4 and returns the service's byte array, or null if
     * none was written.
     */
    byte[] readBlock(byte mode, byte block) throws RemoteException;

    /**
     * Sent under code 12 with mode then block; true for a nonzero reply int.
     */
    boolean checkPin(byte mode, byte block) throws RemoteException;

    void powerOff() throws RemoteException;

    abstract class Stub extends Binder implements VerticalMemCard {

        /**
         * Returns null for a null binder. It reuses a local object registered under this
         * descriptor and otherwise creates a Proxy.
         */
        public static VerticalMemCard asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlVerticalMemCard");
                if (iInterface != null && iInterface instanceof VerticalMemCard) {
                    return (VerticalMemCard) iInterface;
                } else {
                    return new VerticalMemCard.Stub.Proxy(binder);
                }
            }
        }

        private static class Proxy implements VerticalMemCard {

            /**
             * Binder of the remote service, used for all four transactions and returned by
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
            public byte[] readBlock(byte mode, byte block) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlVerticalMemCard");
                    data.writeByte(mode);
                    data.writeByte(block);
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    // The bytes are copied before finally recycles reply. For mode 0 and block 3
                    // the request holds the token, then 0, then 3.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void powerOff() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlVerticalMemCard");
                    // Code 3 sends only the token. The wait for the reply lets a remote failure
                    // surface through readException.
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkPin(byte mode, byte block) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlVerticalMemCard");
                    data.writeByte(mode);
                    data.writeByte(block);
                    this.mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply int, such as 1, counts as a passed check.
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
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlVerticalMemCard");
                    // Code 9 selects reset, and the token is the only thing sent.
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }

                    // The local result survives the recycling in finally because it was already
                    // read from reply.
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
