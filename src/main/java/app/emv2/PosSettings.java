package app.emv2;

import android.content.Context;

import com.tormerix.verify.VerifyDataInfo;

import app.terminal.CommandResult;
import app.terminal.TermSettings;
import app.terminal.TransContext;

/**
 * The state the services share: the context, the running transaction, the terminal settings, the
 * verification data and the flags the card, PIN and scan services leave for each other.
 * pinpadMode is the kind of card found (257 none, 258 magnetic, 259 IC, 260 contactless, 261 M1);
 * the keypad mode (0 local, 1 online) is a separate value behind get/setPinpadMode. aidInitialized
 * and capkInitialized are the EC-load flags of a transaction; whether the AIDs and CAPKs are loaded
 * into the kernel is kept apart, behind is/setAidInitialized and is/setCapkInitialized.
 */
public class PosSettings {
    private static final PosSettings instance = new PosSettings();

    public Context context;
    public TransContext cardReader;
    public TermSettings secureStorage;
    public VerifyDataInfo verifier = new VerifyDataInfo();
    public TerminalInfo terminalInfo = new TerminalInfo();
    public AppInfo appInfo = new AppInfo();
    public CommandResult[] capkRecords = newRecords();
    public CommandResult[] aidRecords = newRecords();
    public int pinpadMode;
    public boolean enabled;
    public int retryCount;
    public long timeoutSeconds;
    public String lastError;
    public boolean aidInitialized;
    public boolean capkInitialized;
    private boolean aidLoaded;
    private boolean capkLoaded;
    private int keypadMode = 1;

    public static PosSettings getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        this.cardReader = new TransContext(context);
        this.secureStorage = new TermSettings(context);
        this.appInfo.applicationID = context.getPackageName();
    }

    private static CommandResult[] newRecords() {
        CommandResult[] records = new CommandResult[129];
        for (int i = 0; i < records.length; i++) {
            records[i] = new CommandResult();
        }
        return records;
    }

    public int getPinpadMode() {
        return keypadMode;
    }

    public void setPinpadMode(int mode) {
        this.keypadMode = mode;
    }

    public boolean isAidInitialized() {
        return aidLoaded;
    }

    public void setAidInitialized(boolean loaded) {
        this.aidLoaded = loaded;
    }

    public boolean isCapkInitialized() {
        return capkLoaded;
    }

    public void setCapkInitialized(boolean loaded) {
        this.capkLoaded = loaded;
    }

    /** The terminal's response code for the host, and whether the contactless retry is allowed. */
    public static class TerminalInfo {
        private boolean enabled;
        private String code;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /** The application that uses the services (its package name owns the keys it loads). */
    public static class AppInfo {
        public String applicationID;
    }
}
