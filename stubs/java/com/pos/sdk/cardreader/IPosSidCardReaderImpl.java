package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/** Stand-in for the vendor SDK's remote ID-card reader interface (an in-process Binder). */
public interface IPosSidCardReaderImpl extends IInterface {
    int open(IBinder cb) throws RemoteException;

    int close(IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int removeCard(int overMs, int retryCount) throws RemoteException;

    int transmitCmd(byte[] cmd, PosByteArray rsp) throws RemoteException;

    int transmitRawCmd(byte[] cmd, PosByteArray rsp) throws RemoteException;

    abstract class Stub extends Binder implements IPosSidCardReaderImpl {
        static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosSidCardReaderImpl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPosSidCardReaderImpl asInterface(IBinder binder) {
            return binder == null ? null : (IPosSidCardReaderImpl) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
