package com.lantafen.utilsEnum;

/**
 * Constants have no explicit codes, so ordinal() follows this order. Add new types at the end if
 * ordinals are ever stored or compared.
 */
public enum EnumDevType {
    TERMINAL_UNKNOWN,               //!< 由于各种原因，找不到设备
    TERMINAL_AUDIO,                 //!< 音频版
    TERMINAL_BLE,                   //!< 蓝牙版
    TERMINAL_POS,                   //!< POS机，如新大陆设备版
    TERMINAL_METER,                 //!< 金卡读卡器版
    TERMINAL_SELF,                  //!< 自助终端版
    TERMINAL_MW,                    //!< 蒙卫终端
    TERMINAL_WQ,                    //!< 握奇终端
    TERMINAL_HTXX,                  //!< 航天信息pos
    TERMINAL_HTPOS,                 //!< 航天POS
    TERMINAL_WQNFC,                 //!< 握奇NFC
    TERMINAL_WQPAD,                 //!< 握奇四合一终端
    TERMINAL_BORUITE,               //!< 博瑞特V80
    TERMINAL_BORUITE_BLE,           //!< 博瑞特带蓝牙版本
    TERMINAL_WQBLE                  // 握奇蓝牙表
}
