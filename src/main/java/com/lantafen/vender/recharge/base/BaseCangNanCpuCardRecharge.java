/*
 * Sends the recharge request and the write-result notice over HTTP, using the URLs, session id and
 * JSON builders inherited from BaseCangNanCPUVariable. sendRechargeRequest posts the body, reads
 * the whole reply and hands it to onResponseRecharge, and any failure goes to onExceptionRecharge.
 * sendNotifyRequest posts the notice and only logs the status code. Both do blocking network I/O
 * on the calling thread.
 */
package com.lantafen.vender.recharge.base;

import android.util.Log;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.vender.Interface.ICardRecharge;
import com.lantafen.vender.Interface.IListenerRecharge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class BaseCangNanCpuCardRecharge extends BaseCangNanCPUVariable implements ICardRecharge, IListenerRecharge
{
	public BaseCangNanCpuCardRecharge( UtilsBeanRecharge bean )
	{
		super( bean );
	}

	@Override
	public void sendRechargeRequest( final JSONObject js )
	{
		HttpURLConnection conn = null;

		try
		{
			URL url = new URL( mRechargeURL );
			conn = (HttpURLConnection) url.openConnection();
			// Request settings are applied before connect(), because HttpURLConnection refuses
			// them once it is connected.
			setHttpRequestParm( conn, mSID );

			conn.connect();

			OutputStream os = conn.getOutputStream();
			DataOutputStream out = new DataOutputStream( os );
			out.writeBytes( js.toString() );

			out.flush();
			out.close();

			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
			String read = null;
			StringBuilder buffer = new StringBuilder();

			// Lines are joined without separators, so a reply with the lines "a" and "b" reaches
			// the listener as "ab".
			while ( ( read = reader.readLine() ) != null )
			{
				buffer.append( read );
			}

			String strRecv = buffer.toString();

			// This call is inside the try, so an exception thrown by onResponseRecharge itself
			// also reaches onExceptionRecharge.
			onResponseRecharge( strRecv );

			is.close();

		}
		catch ( Exception e )
		{
			onExceptionRecharge( e );
		}
		finally
		{
			if ( conn != null )
			{
				conn.disconnect();
			}
		}
	}

	@Override
	public void sendNotifyRequest( final JSONObject js )
	{
		HttpURLConnection conn = null;

		try
		{
			URL url = new URL( mNoticeURL );
			conn = (HttpURLConnection) url.openConnection();
			setHttpRequestParm( conn, mSID );

			conn.connect();

			OutputStream os = conn.getOutputStream();
			DataOutputStream out = new DataOutputStream( os );
			out.write( js.toString().getBytes() );
			// 刷新缓冲区
			out.flush();
			out.close();

			// The reply body is never read; only the status code decides which log line is
			// written, and no listener is told of a failure.
			int code = conn.getResponseCode();

			if ( code == HttpURLConnection.HTTP_OK )
			{
				Log.i( TAG, "Notify Succeed." );
			}
			else
			{
				Log.i( TAG, "Notify Failed." );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			if ( conn != null )
			{
				conn.disconnect();
			}
		}
	}
}
