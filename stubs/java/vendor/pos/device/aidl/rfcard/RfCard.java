package vendor.pos.device.aidl.rfcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the POS vendor's contactless-card service interface (a device service reached over
 * Binder). Only the calls DeviceOfBRTPOS makes; a service in the same process hands out a Stub.
 */
public interface RfCard extends IInterface {

    void powerOff() throws RemoteException;

    byte[] reset() throws RemoteException;

    byte[] transceive(byte[] apdu) throws RemoteException;

    int getFactory() throws RemoteException;

    abstract class Stub extends Binder implements RfCard {
        private static final String DESCRIPTOR = "vendor.pos.device.aidl.rfcard.RfCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RfCard asInterface(IBinder binder) {
            return binder == null ? null : (RfCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
