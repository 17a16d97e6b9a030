/*
 * Callback that delivers a PosByteArray with the raw bytes, or signals an error.
 */
package app.callback2;

import com.pos.sdk.utils.PosByteArray;

public interface BytesCallback {
    void onData(PosByteArray posByteArray, byte[] originalBytes);
    void onError();
}
