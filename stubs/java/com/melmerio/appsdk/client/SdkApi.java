// Stand-in for the client of the vendor's A90 SDK service (com.melmerio.appsdk.client.SdkApi).
// The real client binds the terminal's SDK service and hands out its AIDL handlers; here the
// handlers are local stand-ins for the terminal's fingerprint module, contactless reader, printer
// and GPS.
package com.melmerio.appsdk.client;

public class SdkApi {
	private static final SdkApi instance = new SdkApi();
	private final FingerHandler finger = new FingerHandler();
	private final PiccHandler picc = new PiccHandler();
	private final PrinterHandler printer = new PrinterHandler();
	private final LocationHandler location = new LocationHandler();

	public static SdkApi getInstance() {
		return instance;
	}

	public FingerHandler getFingerHandler() {
		return finger;
	}

	public PiccHandler getPiccHandler() {
		return picc;
	}

	public PrinterHandler getPrinterHandler() {
		return printer;
	}

	public LocationHandler getLocationHandler() {
		return location;
	}
}
