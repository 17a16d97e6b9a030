/*
 * Write-only builder that stores card fields as string extras on the wrapped Intent; each setter
 * overwrites any earlier value under its key.
 */
package app.terminal;

import android.content.Intent;

public class CardDataIntent extends IntentWrapper {
    public void setCardSequenceNumber(String sequenceNumber) {
        this.intent.putExtra("cardSequenceNumber", sequenceNumber);
    }

    public void setExpiredDate(String expiredDate) {
        this.intent.putExtra("expiredDate", expiredDate);
    }

    public void setMaskedPan(String maskedPan) {
        this.intent.putExtra("maskedPAN", maskedPan);
    }

    /**
     * The full PAN goes under "PAN" while the masked form uses the separate key "maskedPAN", so
     * both can be present at once.
     */
    public void setPan(String pan) {
        this.intent.putExtra("PAN", pan);
    }

    public void setTrack2(String track2) {
        this.intent.putExtra("track2", track2);
    }

    public void setTrack2Ex(String track2Ex) {
        this.intent.putExtra("track2Ex", track2Ex);
    }

    public CardDataIntent(Intent in) {
        super(in);
    }
}
