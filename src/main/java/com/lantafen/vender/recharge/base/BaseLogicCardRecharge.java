/*
 * Performs the HTTP exchanges of a logic-card recharge: key requests to either of two key servers,
 * the recharge request and a write-result notification. Each send opens its own HttpURLConnection
 * and disconnects it in finally, and takes its endpoint, mSID and package from
 * BaseLogicCardVariable. Key replies go to a caller-supplied IListenerKey, recharge replies go to
 * this object's own IListenerRecharge callbacks, and notifications only log their status. Every
 * call blocks on the network, so on Android it must run off the main thread.
 */
package com.lantafen.vender.recharge.base;

import android.util.Log;

import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.vender.Interface.ICardRecharge;
import com.lantafen.vender.Interface.IListenerKey;
import com.lantafen.vender.Interface.IListenerRecharge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * 逻辑加密卡充值功能实现
 */
public abstract class BaseLogicCardRecharge extends BaseLogicCardVariable implements ICardRecharge, IListenerRecharge {

	public BaseLogicCardRecharge(UtilsBeanRecharge objBeanRecharge) 
	{
		super(objBeanRecharge);
	}

	/**
	 * 构建URL查询参数
	 * @param param - 待构建查询的键值对
	 * @return String - 返回构建好的查询参数
	 */
	private String buildUrlQuery(Map<String, Object> param) throws UnsupportedEncodingException
	{
		// Joins entries as key=value pairs separated by &, in the map's iteration order,
		// URL-encoding only the values; for example {"a":"1 2"} gives a=1+2. A null map yields an
		// empty string.
		StringBuilder sbQuery = new StringBuilder();
		if (param != null) {
			for (Map.Entry<String, Object> entry : param.entrySet()) {
				if (sbQuery.length() > 0) {
					sbQuery.append("&");
				}
				
				// An entry whose key is null or the string "null" contributes its value raw and
				// unencoded, so a ready-made query fragment can be passed as such a value.
				if (String.valueOf(entry.getKey()).equals("null") && !String.valueOf(entry.getValue().toString()).equals("null")) {
					sbQuery.append(entry.getValue());
				}
				
				if (!String.valueOf(entry.getKey()).equals("null")) {
					sbQuery.append(entry.getKey());
					// A key whose value prints as "null" is written bare, without an = sign.
					if (!String.valueOf(entry.getValue()).equals("null")) {
						sbQuery.append("=");
						sbQuery.append(URLEncoder.encode(entry.getValue().toString(), "utf-8"));
					}
				}
			}
		}
		return sbQuery.toString();
	}

	/**
	 * 秦川方式向服务器发起密钥请求数据
	 * @param param - 密钥请求所需的参数
	 * @param handle - 处理响应和异常的监听器
	 */
	public void sendKeyRequest_QC(Map<String, Object> param, final IListenerKey handle)
	{
		HttpURLConnection urlConnection = null;
		try {
			// Posts form-style parameters to mQcKeyURL with 10-second connect and read timeouts;
			// with getQcKeyPackage the body is data1=<encoded info>.
			URL url = new URL(mQcKeyURL);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.connect();
			
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			String content = buildUrlQuery(param);
			out.writeBytes(content);
			out.flush();
			out.close();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			String line = "";
			StringBuffer buffer = new StringBuffer();
			// readLine strips line terminators, so a multi-line reply reaches onResponseKey
			// concatenated without separators.
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
			reader.close();
			
			if (handle != null) {
				handle.onResponseKey(buffer.toString());
			}
		} catch (IOException ex) {
			if (handle != null) {
				handle.onExceptionKey(ex);
			}
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * 向服务器发送密钥请求数据
	 * @param objPackage - 密钥报文
	 * @param handle - 处理密钥的监听器
	 */
	public void sendKeyRequest(JSONObject objPackage, final IListenerKey handle) 
	{
		String url = mXaKeyURL;
		HttpURLConnection urlConnection = null;
		try {
			URL objConnUrl = new URL(url);
			urlConnection = (HttpURLConnection)objConnUrl.openConnection();
			// Unlike the mQcKeyURL path, this one has setHttpRequestParm configure the connection
			// with mSID, and it sends a JSON package such as the one from getKeyPackage as the
			// body.
			setHttpRequestParm(urlConnection, mSID);
			urlConnection.connect();
			DataOutputStream objRequest = new DataOutputStream(urlConnection.getOutputStream());
			objRequest.writeBytes(objPackage.toString());
			objRequest.flush();
			objRequest.close();
			
			InputStream objInputStream = urlConnection.getInputStream();
			// No charset is given, so the reply is decoded with the platform default.
			BufferedReader objReader = new BufferedReader(new InputStreamReader(objInputStream));
			String line = "";
			StringBuilder objResponse = new StringBuilder();
			while ((line = objReader.readLine()) != null) {
				objResponse.append(line);
			}
			/* 密钥请求响应 */
			if (handle != null)
				handle.onResponseKey(objResponse.toString());
			objInputStream.close();
		} catch (Exception ex) {
			if (handle != null)
				handle.onExceptionKey(ex);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * 发送充值通知数据给服务器
	 * @param notify - 通知报文
	 */
	public void sendNotifyRequest(JSONObject notify)
	{
		String url = mNoticeURL;
		HttpURLConnection urlConnection = null;
		try {
			URL objConnUrl = new URL(url);
			urlConnection = (HttpURLConnection)objConnUrl.openConnection();
			setHttpRequestParm(urlConnection, mSID);
			urlConnection.connect();
			DataOutputStream objRequest = new DataOutputStream(urlConnection.getOutputStream());
			// getBytes uses the platform default charset, while the other senders use writeBytes.
			objRequest.write(notify.toString().getBytes());
			objRequest.flush();
			objRequest.close();
			// The outcome is only logged: callers get no success or failure signal, and exceptions
			// are just printed.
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
	 * 向服务器发送充值请求数据
	 * @param request - 充值请求报文
	 */
	public void sendRechargeRequest(JSONObject request)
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
