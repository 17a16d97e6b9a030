/*
 * Forwards device-management requests to a system service reached by AIDL binding: screen locks,
 * app install and removal, system update, reboot, network, mobile-data and APN settings, usage
 * stats and tracking. bindSystemAppService must run first, and since binding is asynchronous the
 * interface field fills only when onServiceConnected fires. Most int-returning methods report -100
 * while unbound, -200 on RemoteException and 1 on success. The methods declared to throw
 * RemoteException call the service directly and leave failures to the caller.
 */
package cn.com.lornelix;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import cn.com.lornelix.config.MyIpConfiguration;
import cn.com.systemserverapp.ISystemAppAidlInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SystemApp {
  /**
   * These codes are shared by the int-returning methods. -400 is also what installApp and
   * unInstallApp return for an empty path.
   */
  private static final int ACTIVITY_MANAGER_CODE = -400;
  private static boolean INSTALL_THREAD = true;
  private static final int INTERFACE_NULL_CODE = -100;
  private static final int REMOTE_EXCEPTION_CODE = -200;
  private static final int SUCCESS_CODE = 1;
  private static final String TAG = "SystemApp";

  /**
   * It is set by bindSystemAppService and checked only by the four disable methods, which return
   * -400 while it is null.
   */
  private ActivityManager activityManager;
  private Context mContext;
  private PosManager mPosManager;
  private ServiceConnection serviceConnection;

  /**
   * The field is null until onServiceConnected delivers a binder, and again after
   * unBindSystemAppService. Guarded methods read it at call time.
   */
  private ISystemAppAidlInterface systemAppAidlInterface;
  private Thread thread_getInstallInfo;
  private Thread thread_getUnInstallInfo;

  protected SystemApp() {
    mPosManager = PosManager.create();
  }

  public int addApn(ContentValues value) throws RemoteException {
    return systemAppAidlInterface.addApn(value);
  }

  /**
   * Stores the context for later unbinding and binds with an explicit action and package using
   * BIND_AUTO_CREATE. It returns before the connection exists, so calls made right after it still
   * see a null interface.
   */
  public void bindSystemAppService(final Context mContext,
      final SystemAppConnect systemAppConnect) {
    this.mContext = mContext;
    activityManager =
        (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("SystemAppAidlInterface", "connect");
        systemAppAidlInterface =
            ISystemAppAidlInterface.Stub.asInterface(service);
        // For a null binder, asInterface gives null, which the caller is told as false.
        if (systemAppAidlInterface != null) {
          systemAppConnect.onServiceConnected(true);
        } else {
          systemAppConnect.onServiceConnected(false);
        }
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        Log.d("SystemAppAidlInterface", "disConnect");
      }

    };
    Intent intent = new Intent();
    intent.setAction("cn.com.systemserverapp.systemappservice");
    intent.setPackage("cn.com.systemserverapp");
    this.mContext.bindService(intent, serviceConnection,
        Context.BIND_AUTO_CREATE);
    Log.d("SystemAppAidlInterface", "startBindService");
  }

  /**
   * The binding is checked before the activity manager, so an instance missing both reports -100.
   */
  public int disableHome(boolean disable) {
    if (this.systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    if (activityManager == null) {
      return ACTIVITY_MANAGER_CODE;
    }

    try {
      this.systemAppAidlInterface.disableHome(disable);
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  public int disableMenu(boolean disable) {
    if (this.systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    if (activityManager == null) {
      return ACTIVITY_MANAGER_CODE;
    }

    try {
      this.systemAppAidlInterface.disableMenu(disable);
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  /**
   * Follows the same contract as the other disable methods: 1 on success and -200 after a printed
   * RemoteException.
   */
  public int disableNotify(boolean disable) {
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    if (activityManager == null) {
      return ACTIVITY_MANAGER_CODE;
    }
    try {
      this.systemAppAidlInterface.disableNotify(disable);
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return REMOTE_EXCEPTION_CODE;
  }

  public int disableStatusbar(boolean disable) {
    if (this.systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    if (activityManager == null) {
      return ACTIVITY_MANAGER_CODE;
    }

    try {
      this.systemAppAidlInterface.disableStatusbar(disable);
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  /**
   * Binding must have completed first, and RemoteException is left to the caller.
   */
  public boolean getDataEnabled() throws RemoteException {
    return systemAppAidlInterface.getDataEnabled();
  }

  public int getDefaultDataSubId() throws RemoteException {
    return systemAppAidlInterface.getDefaultDataSubId();
  }

  /**
   * 成功return MyIpConfiguration 类实例
   * 失败返回null
   * 
   * 先调用bindSystemAppService 方法绑定system 服务
   * 调用此接口时，systemAppAidlInterface 不能为空，否则返回null
   * 有问题先看system服务是否在运行中
   */
  public MyIpConfiguration getIpConfiguration() {
    if (systemAppAidlInterface == null) {
      Log.e("getIpConfiguration", "systemAppAidlInterface is null");
      return null;
    }
    MyIpConfiguration ipc = null;
    try {
      // A RemoteException is printed and leaves ipc null, the same result the caller gets from an
      // unbound service.
      ipc = systemAppAidlInterface.getConfiguration();
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return ipc;
  }

  /**
   * @param yyyyMMdd
   * example: 20191118
   * @return
   * usage stats of that day
   *
   * error code
   *
   * null pointer : null
   * date format error: null
   * interface error: null
   * 
   */

  public List<UsageStats> getUsageStats(String yyyyMMdd) {
    List<UsageStats> ustats = null;
    if (yyyyMMdd == null) {
      Log.e("getUsageStats", "String yyyyMMdd should not be null");
      return null;
    }
    if (systemAppAidlInterface == null) {
      Log.e("getUsageStats", "systemAppAidlInterface is null");
      return null;
    }
    // date begin
    String dateFormat = "yyyyMMdd";
    // 注意format的格式要与日期String的格式相匹配
    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
    sdf.setLenient(false);
    // 设置是否宽松，默认是true 会自动识别不合法的 ，没有进行校验的严格性
    Date date = null;
    try {
      date = sdf.parse(yyyyMMdd);
    } catch (ParseException e) {
      e.printStackTrace();
      Log.e("getUsageStats", "String yyyyMMdd format wrong");
      return null;
    }
    // The window runs from local midnight of the parsed day to local midnight of the next, in the
    // default time zone. Adding a calendar day rather than a fixed number of milliseconds keeps
    // the end on midnight across month and year ends and daylight-saving changes.
    Calendar instance = Calendar.getInstance();//日期加减
    instance.setTime(date);
    long start = instance.getTimeInMillis();
    instance.add(Calendar.DAY_OF_YEAR, 1);
    long end = instance.getTimeInMillis();

    try {
      // A RemoteException is printed and null is returned, matching the other failures.
      ustats = systemAppAidlInterface.queryUsageStats(0, start, end);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return ustats;
  }

  /**
   * Path and s1 go to the service, and its own result is returned. A null or empty path gives
   * -400, and this is checked before binding.
   */
  public int installApp(String packagePath, IAppInstallObserver observer,
      String s1) {
    if (packagePath == null || packagePath.equals("")) {
      return ACTIVITY_MANAGER_CODE;
    }
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      return this.systemAppAidlInterface.installApp(packagePath, s1);
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  public int reboot() {
    if (this.systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      this.systemAppAidlInterface.reboot();
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  /**
   * Call this only after binding completes; a remote failure surfaces as an exception.
   */
  public void resetFactory() throws RemoteException {
    systemAppAidlInterface.resetFactory();
  }

  public int saveDhcpConfig() {
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      this.systemAppAidlInterface.saveDhcpConfig();
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return REMOTE_EXCEPTION_CODE;
  }

  /**
   * The four strings are forwarded as given, and the service's own code is returned.
   */
  public int saveStaticConfig(String ipAddr, String gateway, String netMask,
      String dns) {
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      return this.systemAppAidlInterface.saveStaticConfig(ipAddr, gateway,
          netMask, dns);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
    return REMOTE_EXCEPTION_CODE;
  }

  public void setDataEnabled(boolean enabled) throws RemoteException {
    systemAppAidlInterface.setDataEnabled(enabled);
  }

  public boolean setDefaultApn(int apnId) throws RemoteException {
    return systemAppAidlInterface.setDefaultApn(apnId);
  }

  public void setDefaultDataSubId(int subId) throws RemoteException {
    systemAppAidlInterface.setDefaultDataSubId(subId);
  }

  /**
   * Both tracking calls follow one pattern: 1 when delivered, -100 while unbound and -200 on
   * remote failure.
   */
  public int trackStart() {
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      this.systemAppAidlInterface.Trackstart();
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  public int trackStop() {
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      this.systemAppAidlInterface.Trackstop();
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  /**
   * Guarded only by having bound once. Calling it again after unbinding does nothing, and the
   * interface field is cleared so guarded methods report not bound.
   */
  public void unBindSystemAppService() {
    if (mContext != null && serviceConnection != null) {
      mContext.unbindService(serviceConnection);
      serviceConnection = null;
      systemAppAidlInterface = null;
    }
  }

  /**
   * Returns 1 once the remote call completes, not a code from the service. A null or empty name
   * gives -400.
   */
  public int unInstallApp(String packageName, IAppDeleteObserver observer) {
    if (packageName == null || packageName.equals("")) {
      return ACTIVITY_MANAGER_CODE;
    }
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      systemAppAidlInterface.unInstallApp(packageName);
      return SUCCESS_CODE;
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  /**
   * Unlike installApp, an empty path here returns -1; otherwise the service's result is passed
   * back.
   */
  public int updateAndroid(String packagePath) {
    if (packagePath == null || packagePath.equals("")) {
      return -1;
    }
    if (systemAppAidlInterface == null) {
      return INTERFACE_NULL_CODE;
    }
    try {
      return systemAppAidlInterface.updateAndroid(packagePath);
    } catch (RemoteException e) {
      e.printStackTrace();
      return REMOTE_EXCEPTION_CODE;
    }
  }

  /**
   * This overload takes a subscription id. Like the no-argument form, it needs a completed binding
   * and propagates RemoteException.
   */
  public boolean getDataEnabled(int subId) throws RemoteException {
    return systemAppAidlInterface.getDataEnabled1(subId);
  }

  public void setDataEnabled(int subId, boolean enabled) throws RemoteException {
    systemAppAidlInterface.setDataEnabled2(subId, enabled);
  }

  public interface IAppDeleteObserver {

    public void onDeleteFinished(String packageName, int returnCode,
        String msg);
  }

  public interface IAppInstallObserver {

    void onInstallFinished(String packageName, int returnCode, String msg);
  }

  /**
   * Told once per onServiceConnected whether a usable interface arrived.
   */
  public interface SystemAppConnect {
    public abstract void onServiceConnected(boolean isconnect);
  }
}
