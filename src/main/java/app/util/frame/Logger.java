/*
 * log has an empty body, so every message passed to it is dropped.
 */
package app.util.frame;

public class Logger {

	public Logger() {
		super();
	}
	
	public static void log(String s) {
	}

}
