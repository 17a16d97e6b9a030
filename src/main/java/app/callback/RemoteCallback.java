/*
 * Declares two notifications, a finish signal and a string message, each allowed to throw
 * RemoteException.
 */
package app.callback;

import android.os.RemoteException;

public interface RemoteCallback {

    /**
     * 定义处理信息的两个抽象方法
     */

    void onFinish() throws RemoteException;

    void onMessage(String message) throws RemoteException;
}
