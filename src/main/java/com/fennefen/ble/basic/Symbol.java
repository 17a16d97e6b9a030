/*
 * Groups string constants: map keys for device information, display texts for connection states,
 * and device-name prefixes.
 */
package com.fennefen.ble.basic;

public class Symbol {
    public static class LeInfoKey {
        public static final String KEY_NAME = "name";// 蓝牙设备的名称
        public static final String KEY_ID = "identifier";// 蓝牙设备的ID
        public static final String KEY_STATE = "state";// 蓝牙设备的连接状态
        public static final String KEY_DEVICE = "device";// 蓝牙设备的对象
    }

    public static class LeState {
        /**
         * State values are Chinese display texts, so any comparison against a state must use these
         * exact strings.
         */
        public static final String STATE_DISCONNECT = "未连接";
        public static final String STATE_CONNECTING = "连接中...";
        public static final String STATE_CONNECTED = "已连接";
    }

    // 蓝牙设备的名称前缀
    public static class LePrefix {
        /**
         * Each prefix is a fixed string tied to one device code.
         */
        public static final String LE_WQ = "W1982";
        public static final String LE_ZX = "ZR";
        public static final String LE_WX = "WXchinagas";
        public static final String LE_HTXX = "BJ";
    }
}
