/*
 * Declares a listener that receives either plain text or a GpsSource value.
 */
package app.callback;

import app.terminal.GpsSource;

public interface MessageListener {

	public void onText(String text);

	public  void onData(GpsSource gps);
	
	
}
