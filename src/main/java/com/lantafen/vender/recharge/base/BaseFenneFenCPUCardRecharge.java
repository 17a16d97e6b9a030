/*
 * Handles the network side of a CPU card recharge: posting the recharge request, posting the card
 * write notice and querying the price at mUrlUPrice. Each method opens a new HttpURLConnection,
 * applies setHttpRequestParm with the session id mSID, writes the JSON body and disconnects in
 * finally. Recharge replies go to this object's onResponseRecharge or onExceptionRecharge. Price
 * replies go to the listener passed in, and notice replies are only logged by status code.
 */
package com.lantafen.vender.recharge.base;

import android.util.Log;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.vender.Interface.ICardRecharge;
import com.lantafen.vender.Interface.IHttpPriceUpdate;
import com.lantafen.vender.Interface.IListenerRecharge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public abstract class BaseFenneFenCPUCardRecharge extends BaseFenneFenCPUVariable implements ICardRecharge, IListenerRecharge, IHttpPriceUpdate
{
	public BaseFenneFenCPUCardRecharge( UtilsBeanRecharge bean )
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
			setHttpRequestParm( conn, mSID );

			conn.connect();

			OutputStream os = conn.getOutputStream();
			DataOutputStream out = new DataOutputStream( os );
			out.writeBytes( js.toString() );

			out.flush();
			out.close();

			// On an HTTP error status getInputStream throws IOException, so such replies end in
			// onExceptionRecharge instead of onResponseRecharge.
			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
			String read = null;
			StringBuilder buffer = new StringBuilder();

			while ( ( read = reader.readLine() ) != null )
			{
				buffer.append( read );
			}

			String strRecv = buffer.toString();

			// The reply passed on has no line breaks, since readLine strips them and append adds
			// none.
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

			// Only the status code is checked; the notice reply body is ignored and exceptions are
			// only printed.
			int code = conn.getResponseCode();

			if ( code == HttpURLConnection.HTTP_OK )
			{
				Log.i( "CHINA GAS CPU", "Notify Succeed." );
			}
			else
			{
				Log.i( "CHINA GAS CPU", "Notify Failed." );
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

	/**
	 * Reports to the listener passed in rather than to this object's own IHttpPriceUpdate methods;
	 * with a null listener the request is still sent, but the reply and any error are dropped.
	 */
	protected void sendUPriceRequest( JSONObject js, IHttpPriceUpdate listen )
	{
		Log.i( "CHINA GAS CPU", ">>> js object: " + js );
		Log.i( "CHINA GAS CPU", ">>> request url: " + mUrlUPrice );

		HttpURLConnection conn = null;

		try
		{
			URL url = new URL( mUrlUPrice );
			conn = (HttpURLConnection) url.openConnection();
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

			while ( ( read = reader.readLine() ) != null )
			{
				buffer.append( read );
			}

			if ( listen != null )
			{
				listen.onHRspUPrice( buffer.toString() );
			}

			is.close();

		}
		catch ( Exception e )
		{
			if ( listen != null )
			{
				listen.onHExpUPrice( e );
			}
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
