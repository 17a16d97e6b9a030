/*
 * Opens, closes and exchanges frames with the tax-control device through the native layer, copying
 * each reply into the caller's buffer and returning its length.
 */
package cn.com.lornelix;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class TaxControl {
  private static final String TAG = "tax_control";
  private TelephonyManager telephonyManager;
  private PosManager mPosManager;
  private Context mContext;

  public TaxControl() {
    mPosManager = PosManager.create();
  }

  protected TaxControl(Context ctx) {
    mPosManager = PosManager.create();
    this.mContext = ctx;
  }

  public int TaxControlClosedev() {
    return mPosManager.taxControlClose();
  }

  public int TaxControlOpendev() {
    return mPosManager.taxControlOpen();
  }

  /**
   * Uses a fixed 2000 ms timeout.
   */
  public int TaxControlSenddev(byte[] in, byte[] out) {
    int timeout_ms = 2000;
    return TaxControlSenddevWithTimeOut(in, out, timeout_ms);
  }

  /**
   * Replies land in a 32 KiB scratch buffer and negative native codes pass through. A reply longer
   * than out returns -101 without copying; otherwise rc bytes are copied, logged and counted in
   * the return value.
   */
  public int TaxControlSenddevWithTimeOut(byte[] in, byte[] out, int timeout) {
    byte[] reBuffer = new byte[32 * 1024];

    int rc = this.mPosManager.taxControlSend(in, reBuffer, timeout);
    Log.d(TAG, "ret***************************: " + rc);
    if (rc < 0) {
      return rc;
    }

    if (rc > out.length) {
      return -101;
    }

    for (int i = 0; i < rc; i++) {
      Log.d(TAG, "rebuffer[i]*********** " + reBuffer[i]);
      out[i] = reBuffer[i];
    }

    return rc;
  }
}
