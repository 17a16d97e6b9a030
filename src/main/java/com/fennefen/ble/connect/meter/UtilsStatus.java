/*
 * Defines integer status codes for scanning, Bluetooth connection, meter operations and server
 * queries, and turns any code into a Chinese message for display. Codes are grouped by range: 10x
 * scanning, 11x connection, and 2xy meter operations, where the last digit is 0 for success, 1 for
 * failure, 2 for exception and 3 for timeout. The 24x block covers fetching write data from the
 * server, 8xx covers data queries and 9xx covers common JSON, network and server errors.
 * getErrorText is the only method; it is static and keeps no state.
 */
package com.fennefen.ble.connect.meter;

public class UtilsStatus {
    /**
     * Scan results: 100 is sent while searching, then 101 or 102 depending on whether any device
     * was found.
     */
    public static final int CM_DEVICE_SCANING = 100;
    public static final int CM_DEVICES_SCAN_COMPLETE_HAS_DEVICE = 101;
    public static final int CM_DEVICES_SCAN_COMPLETE_NO_DEVICE = 102;
    /**
     * Connection lifecycle runs from 110 connecting through 113 disconnected; 114 reports an
     * exception during connection, and 112 is shown as the device being in communication.
     */
    public static final int CM_DEVICES_CONNECTING = 110;
    public static final int CM_DEVICES_CONNECTED = 111;
    public static final int CM_DEVICES_PREPARE = 112;
    public static final int CM_DEVICES_DISCONNECTED = 113;
    public static final int CM_DEVICES_CONNECT_EXP = 114;
    /**
     * Each meter operation takes a block of ten: for the card number, 200 is success, 201 failure,
     * 202 exception and 203 timeout. The blocks from 210 to 273 repeat the same last-digit scheme.
     */
    public static final int CM_OP_GET_CARD_NO_SUCCESSED = 200;
    public static final int CM_OP_GET_CARD_NO_FAILED = 201;
    public static final int CM_OP_GET_CARD_NO_EXP = 202;
    public static final int CM_OP_GET_CARD_NO_TIMEOUT = 203;
    public static final int CM_OP_GET_METER_INFO_SUCCESSED = 210;
    public static final int CM_OP_GET_METER_INFO_FAILED = 211;
    public static final int CM_OP_GET_METER_INFO_EXP = 212;
    public static final int CM_OP_GET_METER_INFO_TIMEOUT = 213;
    public static final int CM_OP_CREDIT_INIT_SUCCESSED = 220;
    public static final int CM_OP_CREDIT_INIT_FAILED = 221;
    public static final int CM_OP_CREDIT_INIT_EXP = 222;
    public static final int CM_OP_CREDIT_INIT_TIMEOUT = 223;
    public static final int CM_OP_CREDIT_LOAD_SUCCESSED = 230;
    public static final int CM_OP_CREDIT_LOAD_FAILED = 231;
    public static final int CM_OP_CREDIT_LOAD_EXP = 232;
    public static final int CM_OP_CREDIT_LOAD_TIMEOUT = 233;
    /**
     * The server fetch of meter write data does not follow that scheme: 240 is success, 241 error,
     * 242 JSON, 243 network, 244 server, and 245 a client-side error.
     */
    public static final int CM_OP_CREDIT_WRITE_DATA_QUERY_SUCCESSED = 240;
    public static final int CM_OP_CREDIT_WRITE_DATA_QUERY_ERR = 241;
    public static final int CM_OP_CREDIT_WRITE_DATA_QUERY_JSON_EXP = 242;
    public static final int CM_OP_CREDIT_WRITE_DATA_QUERY_NETWORK_ERR = 243;
    public static final int CM_OP_CREDIT_WRITE_DATA_QUERY_SERVER_EXP = 244;
    public static final int CM_OP_CREDIT_WRITE_DATA_QUERY_ERR_CLIENT = 245;
    public static final int CM_OP_VALVE_CLOSE_SUCCESSED = 250;
    public static final int CM_OP_VALVE_CLOSE_FAILED = 251;
    public static final int CM_OP_VALVE_CLOSE_EXP = 252;
    public static final int CM_OP_VALVE_CLOSE_TIMEOUT = 253;
    public static final int CM_OP_VALVE_OPEN_SUCCESSED = 260;
    public static final int CM_OP_VALVE_OPEN_FAILED = 261;
    public static final int CM_OP_VALVE_OPEN_EXP = 262;
    public static final int CM_OP_VALVE_OPEN_TIMEOUT = 263;
    public static final int CM_OP_VALVE_EXIT_SUCCESSED = 270;
    public static final int CM_OP_VALVE_EXIT_FAILED = 271;
    public static final int CM_OP_VALVE_EXIT_EXP = 272;
    public static final int CM_OP_VALVE_EXIT_TIMEOUT = 273;
    /**
     * 801 is a success code, even though it sits next to the query error code 800.
     */
    public static final int CM_QUERY_DATA_ERR = 800;
    public static final int CM_QUERY_USERINFO_SUCCESSED = 801;
    /**
     * These codes are shared by all server calls; 242 to 244 mirror them for the write-data query.
     */
    public static final int CM_COMMON_JSON_EXP = 900;
    public static final int CM_COMMON_NETWORK_ERROR = 901;
    public static final int CM_COMMON_SERVER_EXP = 902;

    /**
     * Returns the display text for any code, including success and progress codes, not only
     * errors. For example, 230 gives the credit-load success text and 999 gives the
     * unknown-information text.
     */
    public static final String getErrorText(int error_code)
    {
        // This initial server-connection-exception text is returned only for 902 and 244, whose
        // cases assign nothing; every other path overwrites it.
        String error_text = "服务器连接异常！";
        switch(error_code)
        {
            case UtilsStatus.CM_DEVICES_CONNECTING:
            {
                error_text = "正在连接蓝牙设备...";
                break;
            }
            case UtilsStatus.CM_DEVICES_CONNECTED:
            {
                error_text = "蓝牙设备已连接！";
                break;
            }
            case UtilsStatus.CM_DEVICES_PREPARE:
            {
                error_text = "蓝牙设备已通信！";
                break;
            }
            case UtilsStatus.CM_DEVICES_DISCONNECTED:
            {
                error_text = "蓝牙设备断开连接！";
                break;
            }
            case UtilsStatus.CM_DEVICES_CONNECT_EXP:
            {
                error_text = "蓝牙设备连接出现异常！";
                break;
            }
            case UtilsStatus.CM_QUERY_DATA_ERR:
            {
                error_text = "后台数据获取错误！";
                break;
            }
            case UtilsStatus.CM_QUERY_USERINFO_SUCCESSED:// 查询用户信息成功
            {
                error_text = "用户信息查询成功！";
                break;
            }
            case UtilsStatus.CM_COMMON_JSON_EXP: //Json 异常
            {
                error_text = "JSON异常！";
                break;
            }
            case UtilsStatus.CM_COMMON_NETWORK_ERROR: //网络请求错误
            {
                error_text = "网络请求错误！";
                break;
            }
            // No assignment here, so 902 returns the initial server-connection-exception text.
            case UtilsStatus.CM_COMMON_SERVER_EXP: {//后台返回异常
                break;
            }
            case UtilsStatus.CM_DEVICE_SCANING: {//搜索设备中..
                error_text = "设备搜索中...";
                break;
            }
            case UtilsStatus.CM_DEVICES_SCAN_COMPLETE_HAS_DEVICE: {//已经扫描到设备
                error_text = "设备搜索完成,找到蓝牙设备！";
                break;
            }
            case UtilsStatus.CM_DEVICES_SCAN_COMPLETE_NO_DEVICE: {//未搜到设备
                error_text = "设备搜索完成,未找到蓝牙设备！";
                break;
            }
            case CM_OP_GET_CARD_NO_SUCCESSED:{
                error_text = "成功获取表具里的卡号！";
                break;
            }
            case CM_OP_GET_CARD_NO_FAILED:{
                error_text = "获取表具里的卡号返回失败！";
                break;
            }
            case CM_OP_GET_CARD_NO_EXP:{
                error_text = "获取表具里的卡号返回异常！";
                break;
            }
            case CM_OP_GET_CARD_NO_TIMEOUT:{
                error_text = "获取表具里的卡号返回超时！";
                break;
            }
            case CM_OP_GET_METER_INFO_SUCCESSED:{
                error_text = "成功获取表具信息！";
                break;
            }
            case CM_OP_GET_METER_INFO_FAILED:{
                error_text = "获取表具信息返回失败！";
                break;
            }
            case CM_OP_GET_METER_INFO_EXP:{
                error_text = "获取表具信息返回异常！";
                break;
            }
            case CM_OP_GET_METER_INFO_TIMEOUT:{
                error_text = "获取表具信息返回超时！";
                break;
            }
            case CM_OP_CREDIT_INIT_SUCCESSED:{
                error_text = "成功进行圈存初始化！";
                break;
            }
            case CM_OP_CREDIT_INIT_FAILED:{
                error_text = "圈存初始化返回失败！";
                break;
            }
            case CM_OP_CREDIT_INIT_EXP:{
                error_text = "圈存初始化返回异常！";
                break;
            }
            case CM_OP_CREDIT_INIT_TIMEOUT:{
                error_text = "圈存初始化返回超时！";
                break;
            }
            case CM_OP_CREDIT_LOAD_SUCCESSED:{
                error_text = "成功进行圈存！";
                break;
            }
            case CM_OP_CREDIT_LOAD_FAILED:{
                error_text = "圈存返回失败！";
                break;
            }
            case CM_OP_CREDIT_LOAD_EXP:{
                error_text = "圈存返回异常！";
                break;
            }
            case CM_OP_CREDIT_LOAD_TIMEOUT:{
                error_text = "圈存返回超时！";
                break;
            }
            case CM_OP_CREDIT_WRITE_DATA_QUERY_SUCCESSED:{
                error_text = "成功从后台获取写表数据！";
                break;
            }
            case CM_OP_CREDIT_WRITE_DATA_QUERY_ERR:{
                error_text = "从后台获取写表数据错误！";
                break;
            }
            // 242 and 243 return the same texts as 900 and 901, so the message alone does not show
            // which call failed.
            case CM_OP_CREDIT_WRITE_DATA_QUERY_JSON_EXP:{
                error_text = "JSON异常！";
                break;
            }
            case CM_OP_CREDIT_WRITE_DATA_QUERY_NETWORK_ERR:{
                error_text = "网络请求错误！";
                break;
            }
            // Like 902, 244 keeps the initial server-connection-exception text.
            case CM_OP_CREDIT_WRITE_DATA_QUERY_SERVER_EXP:{
                break;
            }
            case CM_OP_VALVE_CLOSE_SUCCESSED:{
                error_text = "成功关阀！";
                break;
            }
            case CM_OP_VALVE_CLOSE_FAILED:{
                error_text = "关阀失败！";
                break;
            }
            case CM_OP_VALVE_CLOSE_EXP:{
                error_text = "关阀异常！";
                break;
            }
            case CM_OP_VALVE_CLOSE_TIMEOUT:{
                error_text = "关阀超时！";
                break;
            }
            case CM_OP_VALVE_OPEN_SUCCESSED:{
                error_text = "成功开阀！";
                break;
            }
            case CM_OP_VALVE_OPEN_FAILED:{
                error_text = "开阀失败！";
                break;
            }
            case CM_OP_VALVE_OPEN_EXP:{
                error_text = "开阀异常！";
                break;
            }
            case CM_OP_VALVE_OPEN_TIMEOUT:{
                error_text = "开阀超时！";
                break;
            }
            case CM_OP_VALVE_EXIT_SUCCESSED:{
                error_text = "成功退出！";
                break;
            }
            case CM_OP_VALVE_EXIT_FAILED:{
                error_text = "退出失败！";
                break;
            }
            case CM_OP_VALVE_EXIT_EXP:{
                error_text = "退出异常！";
                break;
            }
            case CM_OP_VALVE_EXIT_TIMEOUT:{
                error_text = "退出超时！";
                break;
            }
            // Any unlisted code ends up here, including 245, which has a constant but no case.
            default:{
                error_text ="未知信息！";
                break;
            }
        }
        return error_text;
    }
}
