/*
 * Write-only builder of an int result plus script, reversal and TC data strings. The reversalData
 * and tcData keys are the same ones OnlineDataIntent writes.
 */
package app.terminal;

import android.content.Intent;

public class ScriptResultIntent extends IntentWrapper {
    public void setResult(int result) {
        this.intent.putExtra("result", result);
    }

    public void setReversalData(String reversalData) {
        this.intent.putExtra("reversalData", reversalData);
    }

    public void setScriptData(String data) {
        this.intent.putExtra("scriptData", data);
    }

    public void setTcData(String data) {
        this.intent.putExtra("tcData", data);
    }

    public ScriptResultIntent(Intent intent) {
        super(intent);
    }
}
