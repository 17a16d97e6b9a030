/*
 * Stores transaction flags in the private preferences file "tran_file", separate from the
 * "term_file" that TermSettings uses. Each setter commits synchronously through one editor created
 * in the constructor. tradeWayBtn reads back false if it was never set.
 */
package app.terminal;

import android.content.Context;
import android.content.SharedPreferences;

public class TransPrefs {

    private SharedPreferences prefs;

    private SharedPreferences.Editor prefsEditor;


   private Context context;
    public TransPrefs(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("tran_file", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

    }

    public boolean isTradeWayButton() {
        return prefs.getBoolean("tradeWayBtn", false);
    }

    public void setReverseFlag(String reverseFlag) {
        this.prefsEditor.putString("ReverseFlag", reverseFlag);
        this.prefsEditor.commit();
    }

    public void setTradeWayButton(boolean tradeWayBtn) {
        this.prefsEditor.putBoolean("tradeWayBtn", tradeWayBtn);
        this.prefsEditor.commit();
    }
}
