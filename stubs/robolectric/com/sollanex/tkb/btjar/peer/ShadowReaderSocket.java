package com.sollanex.tkb.btjar.peer;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for the RFCOMM link to a classic ZR reader: Robolectric's socket shadow, whose connect
 * reaches the {@link ZrReaderPeer} with that address, or fails when there is none. Use with
 * {@code @Config(shadows = ShadowReaderSocket.class)}.
 */
@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket realSocket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		ZrReaderPeer peer = ZrReaderPeer.PEERS.get(realSocket.getRemoteDevice().getAddress());
		if (peer == null) {
			throw new IOException("no reader at " + realSocket.getRemoteDevice().getAddress());
		}
		super.connect();
		peer.serve(getOutputStreamSink(), getInputStreamFeeder());
	}
}
