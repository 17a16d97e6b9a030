/*
 * Declares callbacks for an intent-driven exchange: ready and done signals, a status change with a
 * connected flag and integer code, Intent hand-offs (launch, return, share, open, close), a string
 * list, two result-code-with-Intent reports, and onPair with tusn and tdid; every method may throw
 * RemoteException.
 */
package app.callback;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

public interface IntentCallback {
	 void onReady() throws RemoteException;
	 void  onStatusChanged(boolean areaConnected, int terminalCode) throws RemoteException;
	 void  onLaunchIntent(Intent intent) throws RemoteException;
	 void  onReturnIntent(Intent intent) throws RemoteException;
	 void  onShareIntent(Intent intent) throws RemoteException;
	 void  onListResult(List<String> result)  throws RemoteException;
	 void  onResultCode(int resultCode, Intent data) throws RemoteException;
	 void  onHandledResult(int resultCode, Intent data) throws RemoteException;
	 void  onDone() throws RemoteException;
	 void  onOpenIntent(Intent data) throws RemoteException;
	 void  onCloseIntent(Intent data) throws RemoteException;
	 void  onPair(String tusn, String tdid) throws RemoteException;

}
