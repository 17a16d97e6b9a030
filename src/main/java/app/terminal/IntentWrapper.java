/*
 * Base for the Intent views. A null Intent is replaced by a new empty one, so the field is
 * non-null after construction.
 */
package app.terminal;

import android.content.Intent;

public class IntentWrapper {
    protected Intent intent = null;

    public IntentWrapper(Intent intent) {
        this.intent = intent != null ? intent : new Intent();
    }

    public Intent getIntent() {
        return this.intent;
    }
}
