/*
 * Sends the recycle request to the server and passes the reply to the listener callbacks that a
 * subclass implements. sendRecycleRequest runs synchronously. It posts the JSON body, reads the
 * whole reply, then calls onResponseRecycle, or onExceptionRecycle on any failure. A caller can
 * therefore check the fields those callbacks set as soon as the method returns.
 */
package com.lantafen.vender.recycle.base;

import com.lantafen.utils.UtilsBeanRecycle;
import com.lantafen.vender.Interface.ICardRecycle;
import com.lantafen.vender.Interface.IListenerRecycle;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class BaseFenneFenCPURecycle extends BaseRecycleVariableFenneFenCPU implements ICardRecycle, IListenerRecycle
{

    public BaseFenneFenCPURecycle (UtilsBeanRecycle oRecycleParam)
    {
        super(oRecycleParam);
    }

    protected void sendRecycleRequest (JSONObject oRecyleParam)
    {
        URL url;
        OutputStream os = null;
        HttpURLConnection con = null;

        try {
            url = new URL(mRecycleURL);
            con = (HttpURLConnection) url.openConnection();

            // The inherited setHttpRequestParm prepares the connection with the session id before
            // connect, because request settings can no longer be changed once connected.
            setHttpRequestParm(con, mSID);

            con.connect();

            os = con.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.writeBytes(oRecyleParam.toString());

            wr.flush();
            wr.close();

            InputStream strInput = con.getInputStream();

            BufferedReader oBR = new BufferedReader(new InputStreamReader(strInput));
            StringBuilder oSB = new StringBuilder();

            String strRead = "";


            // readLine drops line terminators, so a multi-line reply reaches onResponseRecycle
            // joined into one line.
            while ((strRead = oBR.readLine()) != null) {
                oSB.append(strRead);
            }

            onResponseRecycle(oSB.toString());
        } catch (Exception e) {
            onExceptionRecycle(e);
        } finally {
            // Disconnect runs on success and on failure; con stays null if building the URL or
            // opening the connection failed.
            if (con != null)
                con.disconnect();
        }
    }
}
