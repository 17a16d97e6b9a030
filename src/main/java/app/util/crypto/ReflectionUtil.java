package app.util.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Calls the bonding methods of a Bluetooth device through reflection.
 */
public class ReflectionUtil {

    public static boolean createBond(Class<?> cls, BluetoothDevice device) throws Exception {
        return (Boolean) cls.getMethod("createBond").invoke(device);
    }

    /** Sets the PIN that the next pairing with the device answers with. */
    public static boolean setPin(Class<?> cls, BluetoothDevice device, String pin) throws Exception {
        return (Boolean) cls.getMethod("setPin", byte[].class).invoke(device, (Object) pin.getBytes());
    }
}
