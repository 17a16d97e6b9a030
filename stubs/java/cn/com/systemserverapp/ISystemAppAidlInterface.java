package cn.com.systemserverapp;

import android.app.usage.UsageStats;
import android.content.ContentValues;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.com.lornelix.config.MyIpConfiguration;

import java.util.List;

/**
 * Stand-in for the AIDL interface of the terminal's system app (action
 * cn.com.systemserverapp.systemappservice). Stub.asInterface hands back a service object that
 * lives in this process.
 */
public interface ISystemAppAidlInterface extends IInterface {
    int addApn(ContentValues values) throws RemoteException;

    void disableHome(boolean disable) throws RemoteException;

    void disableMenu(boolean disable) throws RemoteException;

    void disableNotify(boolean disable) throws RemoteException;

    void disableStatusbar(boolean disable) throws RemoteException;

    boolean getDataEnabled() throws RemoteException;

    boolean getDataEnabled1(int subId) throws RemoteException;

    void setDataEnabled(boolean enabled) throws RemoteException;

    void setDataEnabled2(int subId, boolean enabled) throws RemoteException;

    int getDefaultDataSubId() throws RemoteException;

    void setDefaultDataSubId(int subId) throws RemoteException;

    boolean setDefaultApn(int apnId) throws RemoteException;

    MyIpConfiguration getConfiguration() throws RemoteException;

    List<UsageStats> queryUsageStats(int interval, long begin, long end) throws RemoteException;

    int installApp(String path, String installer) throws RemoteException;

    void unInstallApp(String packageName) throws RemoteException;

    int updateAndroid(String path) throws RemoteException;

    void reboot() throws RemoteException;

    void resetFactory() throws RemoteException;

    void saveDhcpConfig() throws RemoteException;

    int saveStaticConfig(String ipAddr, String gateway, String netMask, String dns) throws RemoteException;

    void Trackstart() throws RemoteException;

    void Trackstop() throws RemoteException;

    abstract class Stub extends Binder implements ISystemAppAidlInterface {
        private static final String DESCRIPTOR = "cn.com.systemserverapp.ISystemAppAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemAppAidlInterface asInterface(IBinder obj) {
            return obj == null ? null : (ISystemAppAidlInterface) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
