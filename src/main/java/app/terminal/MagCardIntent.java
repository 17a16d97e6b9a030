/*
 * Extends the track view with magnetic-card fields stored as string extras. The PAN is kept under
 * lowercase "pan", unlike the "PAN" key the other card views use, so getPan returns only what
 * setPan here wrote. Tracks 2 and 3 are stored as hex strings under their own keys.
 */
package app.terminal;

import android.content.Intent;

public class MagCardIntent extends TrackInfoIntent {
    public String getPan() {
        return this.intent.getStringExtra("pan");
    }

    public void setExpiredDate(String date) {
        this.intent.putExtra("expiredDate", date);
    }

    public void setMaskedPan(String maskedPan) {
        this.intent.putExtra("maskedPAN", maskedPan);
    }

    public void setPan(String pan) {
        this.intent.putExtra("pan", pan);
    }

    public void setServiceCode(String serviceCode) {
        this.intent.putExtra("serviceCode", serviceCode);
    }

    public void setTrack2Hex(String track2Hex) {
        this.intent.putExtra("track2WithHexString", track2Hex);
    }

    public void setTrack3Hex(String track3Hex) {
        this.intent.putExtra("track3WithHexString", track3Hex);

    }

    public MagCardIntent(Intent intent) {
        super(intent);
    }
}
