/*
 * Callback that receives a PosByteArray result, or an error signal with no details.
 */
package app.callback2;

import com.pos.sdk.utils.PosByteArray;

public interface ArrayCallback {
    void onData(PosByteArray posByteArray);
    void onError();

}
