/*
 * Holds restore state shared by the restore classes. The constructor copies values from
 * UtilsBeanRestore and resolves the restore URL. Two builders then turn the fields into JSON
 * request bodies. The constructor does not set mCsnRandom or mWriteInfo, so they are sent empty
 * unless a subclass fills them before a package is built.
 */
package com.lantafen.vender.restore.base;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utils.UtilsBeanRestore;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumServerIP;
import com.lantafen.vender.utils.AbsBaseHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRestoreVariableFenneFenCPU extends AbsBaseHttpRequest
{
    public static final String TAG = "China Gas CPU Restore";

    public Handler mhWnd = null;
    public IDevices mOpCard = null;

    public String mTerminalType = "";
    public String mCompCode = "";
    public String mCustCode = "";
    public String mMeterID = "";
    public String mOperType = "";
    public String mCsnRandom = "";
    public String mPriceOfOpenCard = "";
    public String mWriteInfo = "";
    public String mEnvir = "1";
    public String mSID = "";

    /**
     * Nothing in this class sets or resets these flags, so a reused object keeps whatever earlier
     * requests left in them.
     */
    public boolean mbRestoreResponse = false;
    public boolean mbGetVolOK = false;

    public String mRestoreURL = "";

    public BaseRestoreVariableFenneFenCPU (UtilsBeanRestore oRestore)
    {
        mhWnd = oRestore.getMhWnd();
        mOpCard = oRestore.getmOpCard();

        mTerminalType = oRestore.getmTerminalType();
        mCompCode = oRestore.getmCompCode();
        mCustCode = oRestore.getmCustCode();
        mMeterID = oRestore.getmMeterID();
        mOperType = oRestore.getmOperType();
        mPriceOfOpenCard = oRestore.getmPrice();

        mEnvir = oRestore.getmEnvir();
        mSID = oRestore.getmSID();

        // Resolved once at construction; both request kinds post to this URL.
        mRestoreURL = EnumServerIP.getRestoreURL(oRestore.getmServerIP());
    }


    public JSONObject getRestorePackage ()
    {
        JSONObject root = new JSONObject();
        try {
            root.put("sysType", mTerminalType);
            root.put("compCode", mCompCode);
            root.put("custCode", mCustCode);
            root.put("meterSeq", mMeterID);
            root.put("readInfo", mCsnRandom);
            root.put("czType", mOperType);
            root.put("info", mWriteInfo);
            root.put("envir", mEnvir);
        } catch (JSONException e) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        }

        return root;
    }

    public JSONObject getRestorePackageVol ()
    {
        // Carries the same eight keys from the same fields as getRestorePackage, so the two bodies
        // differ only in the order the keys are put.
        JSONObject root = new JSONObject();
        try {
            root.put("sysType", mTerminalType);
            root.put("custCode", mCustCode);
            root.put("compCode", mCompCode);
            root.put("meterSeq", mMeterID);
            root.put("czType", mOperType);
            root.put("readInfo", mCsnRandom);
            root.put("info", mWriteInfo);
            root.put("envir", mEnvir);
        } catch (JSONException e) {
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        }

        return root;
    }

}
