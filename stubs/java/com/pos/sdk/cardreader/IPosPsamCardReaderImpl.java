package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/** Stand-in for the vendor SDK's remote PSAM reader interface (an in-process Binder). */
public interface IPosPsamCardReaderImpl extends IInterface {
    int open(int slot, byte[] atrTlv, IBinder cb) throws RemoteException;

    int close(IBinder cb) throws RemoteException;

    int detect() throws RemoteException;

    int reset() throws RemoteException;

    PosCardReaderInfo getCardReaderInfo() throws RemoteException;

    int getNumberOfSlots() throws RemoteException;

    void setTransmitApduGetRspType(int type) throws RemoteException;

    void setTransmitApduTimeout(long timeout) throws RemoteException;

    int switchSlot(int slot, byte[] baudTlv) throws RemoteException;

    int transmitApdu(byte[] apdu, PosByteArray rsp, PosByteArray sw) throws RemoteException;

    abstract class Stub extends Binder implements IPosPsamCardReaderImpl {
        static final String DESCRIPTOR = "com.pos.sdk.cardreader.IPosPsamCardReaderImpl";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPosPsamCardReaderImpl asInterface(IBinder binder) {
            return binder == null ? null : (IPosPsamCardReaderImpl) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
