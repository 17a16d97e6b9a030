/*
 * Sends restore requests to the server and routes each reply to the matching listener callbacks
 * that a subclass implements. sendRestoreRequest and sendRestoreRequestVol post to the same
 * mRestoreURL. They differ only in which response and exception callbacks they call, so the body
 * passed in decides what the request asks of the server. Both run synchronously, so their
 * callbacks finish before the method returns.
 */
package com.lantafen.vender.restore.base;

import com.lantafen.utils.UtilsBeanRestore;
import com.lantafen.vender.Interface.ICardRestore;
import com.lantafen.vender.Interface.IListenerRestore;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class BaseFenneFenCPURestore extends BaseRestoreVariableFenneFenCPU implements ICardRestore, IListenerRestore
{

    public BaseFenneFenCPURestore (UtilsBeanRestore oRestore)
    {
        super(oRestore);
    }

    protected void sendRestoreRequest (JSONObject oRestoreReq)
    {
        URL url;
        OutputStream os = null;
        HttpURLConnection con = null;
        try {
            url = new URL(mRestoreURL);
            con = (HttpURLConnection) url.openConnection();

            // The session id is applied through setHttpRequestParm before connect, because
            // settings cannot change after connecting.
            setHttpRequestParm(con, mSID);

            con.connect();

            os = con.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.writeBytes(oRestoreReq.toString());

            wr.flush();
            wr.close();

            InputStream strInput = con.getInputStream();
            // 追加流到缓冲区
            BufferedReader oBR = new BufferedReader(new InputStreamReader(strInput));
            StringBuilder oSB = new StringBuilder();

            String strRead = "";


            // readLine strips terminators, so the lines are joined without separators.
            while ((strRead = oBR.readLine()) != null) {
                oSB.append(strRead);
            }

            onResponseRestore(oSB.toString());
        } catch (Exception e) {
            // Failures go to onExceptionRestore. These include an HTTP error status raised by
            // getInputStream and any exception thrown inside onResponseRestore.
            onExceptionRestore(e);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    protected void sendRestoreRequestVol (JSONObject oRestoreReq)
    {
        URL url;
        OutputStream os = null;
        HttpURLConnection con = null;
        try {
            url = new URL(mRestoreURL);
            con = (HttpURLConnection) url.openConnection();

            setHttpRequestParm(con, mSID);

            con.connect();

            os = con.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.writeBytes(oRestoreReq.toString());

            wr.flush();
            wr.close();

            InputStream strInput = con.getInputStream();
            // 追加流到缓冲区
            BufferedReader oBR = new BufferedReader(new InputStreamReader(strInput));
            StringBuilder oSB = new StringBuilder();

            String strRead = "";


            while ((strRead = oBR.readLine()) != null) {
                oSB.append(strRead);
            }

            // The steps match sendRestoreRequest; only the response and exception callbacks
            // differ.
            onResponseRestoreVol(oSB.toString());
        } catch (Exception e) {
            onExceptionRestoreVol(e);
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
