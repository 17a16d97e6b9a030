/*
 * Read-only view of transaction parameters held as Intent extras. Each getter supplies a default
 * when its extra is absent. The four use_device methods each test one bit and log the value at
 * error level on every call.
 */
package app.terminal;

import android.content.Intent;

import app.log.Logger;

public class TransParamsIntent extends IntentWrapper {

    /**
     * Reads "amount" whether it was stored as an int or a long. Bundle returns the default 0 when
     * the stored type differs, so a stored 1500L reads as 0 through getIntExtra and the method
     * falls back to getLongExtra, giving 1500. A stored int 250 returns 250 directly.
     */
    public long getAmount() {
        int amount = 0;
        try {
            amount = this.intent.getIntExtra("amount", 0);
            if (amount == 0) {
                return this.intent.getLongExtra("amount", 0);
            }

            return amount;

        } catch (Exception e) {
            return this.intent.getLongExtra("amount", 0);
        }
    }

    public int getTimeout() {
        return this.intent.getIntExtra("timeout", 60);
    }

    public boolean isEcSupported() {
        return this.intent.getBooleanExtra("isSupportEC", false);
    }

    public boolean isEmvLoadSpec() {
        return this.intent.getBooleanExtra("ifEMV_LOAD_SPEC", false);
    }

    public boolean isEmvLoadUnspec() {
        return this.intent.getBooleanExtra("ifEMV_LOAD_UNSPEC", false);
    }

    public boolean isUseDeviceFlagTwo() {
        // Defaults to 7, which sets bits 1, 2 and 4. Without the extra, FlagOne, FlagTwo and
        // FlagFour are true and FlagEight is false; use_device=10 makes FlagTwo and FlagEight
        // true.
        int flag = this.intent.getIntExtra("use_device", 7);
        Logger.logError(TransParamsIntent.class, "flag = " + flag);
        return (flag & 2) > 0;
    }

    public boolean isUseDeviceFlagEight() {
        int flag = this.intent.getIntExtra("use_device", 7);
        Logger.logError(TransParamsIntent.class, "flag = " + flag);
        return (flag & 8) > 0;
    }

    public boolean isUseDeviceFlagOne() {
        int flag = this.intent.getIntExtra("use_device", 7);
        Logger.logError(TransParamsIntent.class, "flag = " + flag);
        return (flag & 1) > 0;
    }

    /**
     * Defaults to true, unlike the other boolean extras here, which default to false.
     */
    public boolean isQpbocSupported() {
        return intent.getBooleanExtra("isSupportQ", true);
    }

    public boolean isUseDeviceFlagFour() {
        int flag = this.intent.getIntExtra("use_device", 7);
        Logger.logError(TransParamsIntent.class, "flag = " + flag);
        return (flag & 4) > 0;
    }

    public TransParamsIntent() {
        super(new Intent());
    }

    public TransParamsIntent(Intent intent) {
        super(intent);
    }
}
