/*
 * Client-side Binder bindings for a 1608 memory card service, covering presence check, password
 * authentication, reset, and framed reads and writes. Stub.asInterface returns the in-process
 * object when the binder holds one, and otherwise wraps the binder in a Proxy. Each Proxy method
 * writes the descriptor token and its arguments in a fixed order, blocks on transact, rethrows any
 * exception the service reported, and decodes the reply. Proxies share no state beyond mRemote and
 * enforce no call order, so any required sequence, such as authenticating before writing, is left
 * to the caller and the service.
 */
package app.memcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Mem1608Card extends IInterface {

    boolean isPresent() throws RemoteException;

    /**
     * Sent under code 5 as sn, frame, then pwd; true when the reply int is nonzero.
     */
    boolean authenticate(byte sn, byte frame, byte[] pwd) throws RemoteException;

    boolean reset() throws RemoteException;

    /**
     * size is an int, so it can exceed 127, which is the top of the byte range that limits sn and
     * frame.
     */
    byte[] readData(byte sn, byte frame, int size) throws RemoteException;

    boolean writeData(byte sn, byte frame, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements Mem1608Card {

        /**
         * A remote binder gets a new Proxy on each call, so two calls return distinct proxies over
         * the same binder.
         */
        public static Mem1608Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.dralero.smartpos.aidl.memcard.AidlMem1608");
                if (iInterface != null && iInterface instanceof Mem1608Card) {
                    return (Mem1608Card) iInterface;
                } else {
                    return new Mem1608Card.Stub.Proxy(binder);
                }
            }
        }

        private static class Proxy implements Mem1608Card {

            /**
             * Remote service binder, used by every transaction and exposed through asBinder.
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
            public boolean isPresent() throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem1608");
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    // A nonzero reply int, such as 1, reports the card as present; 0 reports it
                    // absent.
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
            public boolean authenticate(byte sn, byte frame, byte[] pwd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem1608");
                    data.writeByte(sn);
                    data.writeByte(frame);
                    // A null pwd is written as a null-array marker and is not rejected on this
                    // side.
                    data.writeByteArray(pwd);
                    this.mRemote.transact(5, data, reply, 0);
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
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem1608");
                    // Reset sends only the token under code 6; the service's success flag comes
                    // back as an int.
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
            public byte[] readData(byte sn, byte frame, int size) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem1608");
                    data.writeByte(sn);
                    data.writeByte(frame);
                    // For readData(1, 2, 16) the request holds the token, then 1, then 2, then 16,
                    // and the service must read them in this order.
                    data.writeInt(size);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // The byte array is copied out before finally recycles reply. It is null if
                    // the service returned a null array.
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean writeData(byte sn, byte frame, byte[] bytes) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dralero.smartpos.aidl.memcard.AidlMem1608");
                    data.writeByte(sn);
                    data.writeByte(frame);
                    data.writeByteArray(bytes);
                    // Code 8 selects writeData. flags 0 makes the caller wait until the service
                    // has finished handling the write.
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    int res = reply.readInt();
                    // Only 0 maps to false; any other int, such as 1 or -1, counts as success.
                    result = res != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
