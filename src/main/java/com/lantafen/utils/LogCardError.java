/*
 * Reports a failed card operation to a logging service. setRechargeParam copies the server
 * address, customer code, SID and a one-line summary of a recharge bean into static fields.
 * LogSendToService then takes the latest error description from EnumECode and POSTs custCode, info
 * and failureReason as JSON to the log URL, with SID in a request header. Because the fields are
 * static, the values from the most recent setRechargeParam call are the ones sent.
 */
package com.lantafen.utils;

import android.util.Log;

import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumServerIP;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志接口！
 */

public class LogCardError {

    private final static String TAG = "CardLog";

    private static String CustCode = "";

    private static String Time = "";

    private static String Param = "";

    private static String ErrorDsp="";

    private static String ServerAddr = "http://card-log.example/";

    private static String LogCatURL = "";

    public static String SID = "";
    /**
     * 发送日志错误
     */
    public static void LogSendToService() {
        //读取最近一次的错误描述
        ErrorDsp = EnumECode.getLatestCodeDesp();
        // The HTTP exchange runs on the calling thread, so this returns only once the exchange
        // ends or times out.
        sendLogRequest(getLogObject(), SID);

    }

    public static JSONObject getLogObject() {
        /*
         * 组装日志内容
		 */
        JSONObject object = new JSONObject();
        try {
            object.put("custCode", CustCode);
            object.put("info", Param);
            object.put("failureReason", ErrorDsp);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * 发送日志请求
     *
     * @param object 请求参数
     */
    public static void sendLogRequest(JSONObject object, String SID) {
        HttpURLConnection httpConn = null;
        try {
            // Before setRechargeParam runs, LogCatURL is empty, and this constructor throws
            // MalformedURLException, which the catch below prints.
            URL httpurl = new URL(LogCatURL);
            httpConn = (HttpURLConnection) httpurl.openConnection();
            setHttpRequestParm(httpConn, SID);

            httpConn.connect();
            DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
            // getBytes uses the platform default charset, which on Android is UTF-8 and so matches
            // the Charset header.
            dos.write(object.toString().getBytes());
            dos.flush();
            dos.close();

            int responseCode = httpConn.getResponseCode();
            // Only 200 counts as success; any other code is logged and is neither thrown nor
            // retried.
            if (responseCode == 200) {
                Log.i(TAG, "LogCat Notify Succeed.");
            } else {
                Log.i(TAG, "LogCat Notify Failed.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * 设置日志提交的http头
     *
     * @param httpConn httpConnection
     * @param SID      特征值
     * @throws ProtocolException
     */
    public static void setHttpRequestParm(HttpURLConnection httpConn, String SID) throws ProtocolException {
        httpConn.setDoOutput(true);//允许输出
        httpConn.setDoInput(true);//允许输入
        httpConn.setUseCaches(false);//禁止缓存
        // A chunk length of zero selects the default chunk size, so the body streams without a
        // Content-Length header.
        httpConn.setChunkedStreamingMode(0);
        httpConn.setConnectTimeout(30000);//30s超时请求
        httpConn.setReadTimeout(30000);//30s超时读取
        httpConn.setRequestMethod("POST");//Post
        httpConn.setRequestProperty("Content-Type", "application/json");
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestProperty("Charset", "UTF-8");
        httpConn.setRequestProperty("x-mas-app-info", SID);
    }

    /**
     * 设置日志log
     */
    public static void setRechargeParam(UtilsBeanRecharge utilsBeanRecharge) {

        //服务器地址
        ServerAddr = utilsBeanRecharge.getmServerIP();

        //日志url
        LogCatURL = "";
        // The URL is the server address followed directly by the I_CHARGE_LOGCAT text, so any
        // separating slash must come from the address. The Param built below joins the fields as
        // key:value pairs separated by "|"; for a card number 123 and a payment of 50, it contains
        // "|cardno:123|" and ends with "|money:50".
        LogCatURL = ServerAddr + EnumServerIP.I_CHARGE_LOGCAT.toString();
        //客户编号
        CustCode = utilsBeanRecharge.getmCustCode();
        //请求头特征值
        SID = utilsBeanRecharge.getmSID();

        //日志参数
        Param = "ip:" + utilsBeanRecharge.getmServerIP()
                + "|tid:" + utilsBeanRecharge.getmTerminalType()
                + "|custcode:" + utilsBeanRecharge.getmCustCode()
                + "|compcode:" + utilsBeanRecharge.getmCompCode()
                + "|cardno:" + utilsBeanRecharge.getmCardNo()
                + "|masterct:" + utilsBeanRecharge.getmCardTypeMaster() + "|slavect:" + utilsBeanRecharge.getmCardTypeSlave()
                + "|gascount:" + utilsBeanRecharge.getmGasCount()
                + "|money:" + utilsBeanRecharge.getmPayMoney();
    }
}
