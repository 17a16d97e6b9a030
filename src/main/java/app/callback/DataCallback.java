/*
 * Declares the callbacks a data operation reports through: cancellation, an integer error code,
 * whole byte payloads, byte chunks with a last-chunk flag, and a two-integer input event.
 */
package app.callback;

import android.os.RemoteException;

public interface DataCallback {
	   /**
     * 定义处理信息的两个抽象方法
     */
    void onCancel() throws RemoteException;
    
    void onError(int errorCode) throws RemoteException;
    
    void onData(byte[] data) throws RemoteException;
    
    void onChunk(byte[] data, boolean isLast) throws RemoteException;
    
    void onInput(int touchNum, int escape) throws RemoteException;
}
