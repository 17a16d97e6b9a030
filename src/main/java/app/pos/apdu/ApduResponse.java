/*
 * The constructor and both setters take send and receive buffers, but every body is empty, so
 * nothing is stored.
 */
package app.pos.apdu;

import com.ixreno.pos.sdk.utils.PosByteArray;

/**
 * APDU Respond.
 *
 */
public class ApduResponse {

    public ApduResponse(PosByteArray send, PosByteArray recv) {
    }

    public void setSendData(PosByteArray send) {
    }

    public void setRecvData(PosByteArray recv) {
    }
}
