/*
 * Write-only builder of extras on the wrapped Intent; every setter overwrites its key.
 */
package app.terminal;

import android.content.Intent;

public class OnlineDataIntent extends IntentWrapper {
    public void setIcData(String icData) {
        this.intent.putExtra("icData", icData);
    }

    /**
     * AA_result is stored as an int extra; every other value here is a string.
     */
    public void setAaResult(int aaResult) {
        this.intent.putExtra("AA_result", aaResult);
    }

    public void setCardSeqNum(String cardSeqNum) {
        this.intent.putExtra("cardSeqNum", cardSeqNum);
    }

    /**
     * Has the same effect as setIcData: both write the "icData" key, so whichever call runs last
     * wins.
     */
    public void setIcDataCompat(String icData) {
        setIcData(icData);
    }

    public void setPan(String pan) {
        this.intent.putExtra("PAN", pan);

    }

    public void setReversalData(String data) {
        this.intent.putExtra("reversalData", data);
    }

    public void setTcData(String data) {
        this.intent.putExtra("tcData", data);

    }

    public OnlineDataIntent(Intent intent) {
        super(intent);
    }
}
