/*
 * Holds the recycle state shared by the recycle classes. The constructor copies the caller's
 * UtilsBeanRecycle values and resolves the server URL. A subclass fills the card fields and the
 * response flag. getRecyclePackage then turns the fields into the JSON request body.
 */
package com.lantafen.vender.recycle.base;

import android.os.Handler;

import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utils.UtilsBeanRecycle;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumServerIP;
import com.lantafen.vender.utils.AbsBaseHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRecycleVariableFenneFenCPU extends AbsBaseHttpRequest
{
    public static final String TAG = "China Gas CPU Recycle";

    public Handler mhWnd = null;
    public IDevices mOpCard = null;

    public String mTerminalType = "";
    public String mCompCode = "";
    public String mCustCode = "";
    public String mMeterID = "";
    public String mCardNo = "";
    public String mGasCount = "";

    /**
     * Both start empty and are not set by the constructor; a subclass must fill them before the
     * package is built, or readInfo and info are sent empty.
     */
    public String mReadInfo = "";
    public String mWriteInfo = "";
    public String mEnvir = "1";
    public String mSID = "";

    /**
     * Only the subclass's response handler sets this to true, when the server reports success; the
     * recycle flow writes the card only after seeing it true.
     */
    public boolean mbRechargeResponse = false;

    public String mRecycleURL = "";

    public BaseRecycleVariableFenneFenCPU (UtilsBeanRecycle oRecycleParam)
    {
        mhWnd = oRecycleParam.getMhWnd();
        mOpCard = oRecycleParam.getmOpCard();

        mTerminalType = oRecycleParam.getmTerminalType();
        mCompCode = oRecycleParam.getmCompCode();
        mCustCode = oRecycleParam.getmCustCode();
        mMeterID = oRecycleParam.getmMeterID();
        mCardNo = oRecycleParam.getmCardNo();
        mGasCount = oRecycleParam.getmGasCount();
        mEnvir = oRecycleParam.getmEnvir();
        mSID = oRecycleParam.getmSID();

        // The URL is fixed at construction and is not recomputed later.
        mRecycleURL = EnumServerIP.getRecycleURL(oRecycleParam.getmServerIP());
    }

    public JSONObject getRecyclePackage ()
    {
        JSONObject root = new JSONObject();
        try{
            root.put("sysType", mTerminalType);
            root.put("custCode", mCustCode);
            root.put("compCode", mCompCode);
            root.put("meterSeq", mMeterID);
            root.put("cardNo", mCardNo);
            // UtilsRecycleFenneFenCPU overwrites mGasCount with the balance read from the card, so
            // buyQty carries that balance.
            root.put("buyQty", mGasCount);
            root.put("readInfo", mReadInfo);
            root.put("info", mWriteInfo);
            root.put("envir", mEnvir);
        } catch (JSONException e) {
            // On a JSONException the error is posted to the handler and the partly filled object
            // is still returned, so the request goes out anyway.
            EnumECode.postMessageToWnd(mhWnd, EnumECode.setUNDDesc(e.getMessage()));
        }

        return root;
    }
}
