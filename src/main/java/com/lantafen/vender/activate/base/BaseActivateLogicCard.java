/*
 * Supplies the HTTP step for logic-card issuing subclasses: sendActivateRequest runs on the
 * calling thread and blocks there. It posts the JSON body to mActivateURL with request settings
 * derived from mSID, then reports through onResponseActivate or onExceptionActivate.
 */
package com.lantafen.vender.activate.base;

import com.lantafen.utils.UtilsBeanActivate;
import com.lantafen.vender.Interface.ICardActivate;
import com.lantafen.vender.Interface.IListenerActivate;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 逻辑卡发卡抽象类，逻辑卡发卡子类请统一继承此类
 */
public abstract class BaseActivateLogicCard 
extends BaseActivateVariableLogicCard implements ICardActivate, IListenerActivate {

	public BaseActivateLogicCard(UtilsBeanActivate bean) {
		super(bean);
	}

	/**
	 * http发卡函数
	 * @param jSend 发卡需要的报文数据
	 */
	protected void sendActivateRequest(JSONObject jSend)
	{
		HttpURLConnection uHttpConn = null;
		try {
			URL PostUrl = new URL(mActivateURL);
			uHttpConn = (HttpURLConnection)PostUrl.openConnection();
			//设置请求参数
			setHttpRequestParm(uHttpConn, mSID);
		    // setHttpRequestParm must run before this call, since request properties cannot be set
		    // on an HttpURLConnection that is already connected.
		    uHttpConn.connect();
		    
		    DataOutputStream out = new DataOutputStream(uHttpConn.getOutputStream());
		    out.writeBytes(jSend.toString());  
		    out.flush();
		    out.close();
		    
		    // getInputStream throws IOException for error status codes, so a server error reaches
		    // onExceptionActivate rather than onResponseActivate.
		    InputStream is = uHttpConn.getInputStream();
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = "";
		    while ((line = br.readLine()) != null)
		    {
		       sb.append(line);
		    }
		    
		    //设置http发卡响应结果
		    this.onResponseActivate(sb.toString());
		
		    is.close();
		} catch (Exception e) {
			//设置http发卡异常结果
			this.onExceptionActivate(e);
		}
		finally {
			// disconnect runs on success and on failure; the null guard covers the case where the
			// exception was thrown before openConnection returned.
			if (null != uHttpConn)
				uHttpConn.disconnect();
		}
	}
}
