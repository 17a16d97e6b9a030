package com.lantafen.vender.utils;

import com.lantafen.utils.LogCardError;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.json.JSONObject;

/**
 * HTTP base of the vendor classes: the request headers, and the two posts that each
 * recharge base class sends in its own way.
 */
public abstract class AbsBaseHttpRequest {

    /**
     * POST with a JSON body, 30 s timeouts and the SID header, as the error log sends it.
     */
    protected void setHttpRequestParm(HttpURLConnection httpConn, String SID) throws ProtocolException {
        LogCardError.setHttpRequestParm(httpConn, SID);
    }

    protected void sendRechargeRequest(JSONObject request) {
    }

    protected void sendNotifyRequest(JSONObject notify) {
    }
}
