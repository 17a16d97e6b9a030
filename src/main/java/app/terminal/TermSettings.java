/*
 * Persists terminal settings in the private preferences file "term_file". Each write is committed
 * synchronously through one editor created in the constructor. Setting the merchant name also
 * pushes it into the EMV core's terminal parameters before it is saved.
 */
package app.terminal;

import android.content.Context;
import android.content.SharedPreferences;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TermSettings {

    private SharedPreferences prefs;

    private SharedPreferences.Editor prefsEditor;


   private Context context;
    public TermSettings(Context context) {
        this.context = context;
       prefs = context.getSharedPreferences("term_file", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

    }


    /**
     * The timeout is kept as a string, and "30" is returned when it was never stored.
     */
    public String getIdleTimeoutSec() {
        return prefs.getString("IdleTimeoutSec", "30");

    }

    public String getMerchantName() {
        return prefs.getString("MerchantName", "");
    }

    public void setMerchantId(String merchantId) {
        this.prefsEditor.putString("MerchantID", merchantId);
        this.prefsEditor.commit();

    }

    public void setMerchantName(String name) {
        // Initialises the EMV environment, reads the current terminal parameters, replaces only
        // the merchant name and writes the parameters back. Preferences are saved only after
        // EmvSetTermPara returns, so an exception before that point leaves the stored name
        // unchanged.
        PosEmvCoreManager posEmvCoreManager = PosEmvCoreManager.getDefault();
        posEmvCoreManager.EmvEnvInit();
        PosEmvParam posEmvParam = posEmvCoreManager.EmvGetTermPara();
        byte[] bytes1 = null;
        try {
            bytes1 = name.getBytes("gb2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Zero-fill first so that a shorter name leaves no bytes of the previous one. The encoded
        // name must not be longer than MerchName, or arraycopy throws.
        Arrays.fill(posEmvParam.MerchName, (byte) 0x00);

        System.arraycopy(bytes1, 0, posEmvParam.MerchName, 0, bytes1.length);
        posEmvCoreManager.EmvSetTermPara(posEmvParam);

        this.prefsEditor.putString("MerchantName", name);
        this.prefsEditor.commit();
    }

    public void setTermId(String termId) {
        this.prefsEditor.putString("termId", termId);
        this.prefsEditor.commit();
    }
}
