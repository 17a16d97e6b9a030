/*
 * Read-only view over the wrapped Intent's string extras authCode, icData and respCode; each
 * getter returns null when its extra is absent.
 */
package app.terminal;

import android.content.Intent;

public class AuthResultIntent extends IntentWrapper {


    public String getAuthCode() {
        return this.intent.getStringExtra("authCode");
    }

    public String getIcData() {
        return this.intent.getStringExtra("icData");
    }

    public String getRespCode() {
        return this.intent.getStringExtra("respCode");
    }

    public AuthResultIntent(Intent intent) {
        super(intent);
    }
}
