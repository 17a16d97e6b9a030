// Stand-in for the vendor's A90 SDK EMV kernel callbacks: it keeps the offline PIN block that the
// kernel's offline PIN verification reads.
package com.melmerio.emvcb;

public class EmvCallBackImpl {
	static byte[] offlinePin;

	public static void setOfflinePin(byte[] pinBlock) {
		offlinePin = pinBlock.clone();
	}
}
