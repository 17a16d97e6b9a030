/*
 * Stores the card type as an int extra and the serial number as a byte-array extra under
 * "mserialno".
 */
package app.terminal;

import android.content.Intent;

public class CardTypeIntent extends IntentWrapper {

    public void setCardType(int mcardtype) {
        this.intent.putExtra("cardType", mcardtype);

    }

    public void setSerialNo(byte[] mSerialno) {
        this.intent.putExtra("mserialno", mSerialno);

    }

    public CardTypeIntent(Intent intent) {
        super(intent);
    }
}
