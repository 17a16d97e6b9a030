/*
 * Writes a currency string and an int balance into the wrapped Intent, returning itself so the
 * call can be chained.
 */
package app.terminal;

import android.content.Intent;

public class BalanceIntent extends IntentWrapper {
    public BalanceIntent(Intent intent) {
        super(intent);
    }

    public BalanceIntent withCurrencyAndBalance(String currency, int balance) {
        this.intent.putExtra("currency", currency);
        this.intent.putExtra("balance", balance);
        return this;
    }
}
