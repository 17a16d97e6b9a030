/*
 * Sends the recharge request and the write-result notification for a TianXin CPU card, using the
 * endpoints, SID and packages held in BaseTianXinCPUVariable. Each send opens its own
 * HttpURLConnection, configured by setHttpRequestParm with mSID, and disconnects it in finally.
 * The recharge reply goes to this object's IListenerRecharge callbacks, while the notification
 * only logs its status. Both calls block on the network.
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
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 天信CPU加密卡充值功能实现
 */
public abstract class BaseTianXinCPUCardRecharge extends BaseTianXinCPUVariable implements ICardRecharge, IListenerRecharge
{

	public BaseTianXinCPUCardRecharge(UtilsBeanRecharge objBeanRecharge) 
	{
		// The superclass constructor fills the URLs, SID and card fields from the bean.
		super(objBeanRecharge);
	}
	
	/**
	 * 发送至服务器充值通知报文
	 * @param notify - 通知的报文
	 */
	protected void sendNotifyRequest(JSONObject notify) 
	{
		String url = mNoticeURL;
		HttpURLConnection urlConnection = null;
		try {
			URL objConnUrl = new URL(url);
			urlConnection = (HttpURLConnection)objConnUrl.openConnection();
			setHttpRequestParm(urlConnection, mSID);
			urlConnection.connect();
			DataOutputStream objRequest = new DataOutputStream(urlConnection.getOutputStream());
			// The notification package, such as the one from getNoticePackage, is encoded with the
			// platform default charset, and any failure is only printed.
			objRequest.write(notify.toString().getBytes());
			objRequest.flush();
			objRequest.close();
			if (urlConnection.getResponseCode() == 200) {
				Log.i(TAG, "Notify Succeed.");
			} else {
				Log.i(TAG, "Notify Failed.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * 发送至服务器充值请求报文
	 * @param request - 发送充值请求的报文
	 */
	protected void sendRechargeRequest(JSONObject request) 
	{
		String url = mRechargeURL;
		HttpURLConnection urlConnection = null;
		try {
			URL objConnUrl = new URL(url);
			urlConnection = (HttpURLConnection)objConnUrl.openConnection();
			setHttpRequestParm(urlConnection, mSID);
			urlConnection.connect();
			DataOutputStream objRequest = new DataOutputStream(urlConnection.getOutputStream());
			objRequest.writeBytes(request.toString());
			objRequest.flush();
			objRequest.close();
			
			InputStream objInputStream = urlConnection.getInputStream();
			BufferedReader objReader = new BufferedReader(new InputStreamReader(objInputStream));
			String line = "";
			StringBuilder objResponse = new StringBuilder();
			while ((line = objReader.readLine()) != null) {
				objResponse.append(line);
			}
			/* 充值请求响应 */
			onResponseRecharge(objResponse.toString());
			objInputStream.close();
		} catch (Exception ex) {
			onExceptionRecharge(ex);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

}
