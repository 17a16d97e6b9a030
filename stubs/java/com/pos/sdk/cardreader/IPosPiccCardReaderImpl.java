package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/** Stand-in for the vendor SDK's remote contactless reader interface (an in-process Binder). */
public interface IPosPiccCardReaderImpl extends IInterface {
    int open(IBinder cb) throws RemoteException;

    int close(IBinder cb) throws RemoteException;

    int detect(String mode) throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int getCurrentOperation() throws RemoteException;

    int removeCard(int overMs, int retryCount) throws RemoteException;

    int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) throws RemoteException;

    int transmitRawCmd(byte[] cmd, PosByteArray rsp) throws RemoteException;

    abstract class Stub extends Binder implements IPosPiccCardReaderImpl {
        static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosPiccCardReaderImpl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPosPiccCardReaderImpl asInterface(IBinder binder) {
            return binder == null ? null : (IPosPiccCardReaderImpl) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
