/*
 * Reads and writes card fields as string extras on the wrapped Intent. Values set here read back
 * through the getters under the same keys: expiredDate, maskedPAN and PAN have both a setter and a
 * getter, while cardSeqNum, icData and track2 are write-only in this view.
 */
package app.terminal;

import android.content.Intent;

public class CardInfoIntent extends IntentWrapper {

    public String getExpiredDate() {
        return this.intent.getStringExtra("expiredDate");
    }

    public String getMaskedPan() {

        return this.intent.getStringExtra("maskedPAN");
    }

    public String getPan() {
        return this.intent.getStringExtra("PAN");
    }

    /**
     * Uses the key "cardSeqNum", the same key OnlineDataIntent writes.
     */
    public void setCardSeqNum(String cardSequeceNumber) {

        this.intent.putExtra("cardSeqNum", cardSequeceNumber);

    }

    public void setExpiredDate(String expiredDate) {
        this.intent.putExtra("expiredDate", expiredDate);
    }

    public void setIcData(String icData) {
        this.intent.putExtra("icData", icData);
    }

    public void setMaskedPan(String maskedPan) {
        this.intent.putExtra("maskedPAN", maskedPan);
    }

    public void setPan(String pan) {
        this.intent.putExtra("PAN", pan);
    }

    public void setTrack2(String track2) {
        this.intent.putExtra("track2", track2);
    }

    public CardInfoIntent(Intent intent) {
        super(intent);
    }
}
