package com.lantafen.utilsEnum;

/**
 * ordinal() follows this order, so append new factories at the end if ordinals are ever persisted.
 */
public enum EnumFactory {
    FTY_MINGHUA,        //!< 明华
    FTY_WOQI,           //!< 卧奇
    FTY_YOUBOXUN,       //!< 邮博讯
    FTY_ZHEXING,        //!< 哲行
    FTY_HANGTIANXINXI,  //!< 航天信息
    FTY_HANGTIANPOS,    //!< pos版本的航天读卡设备，base64
    FTY_WQNFC,          //!< 握奇NFC版本
    FTY_WQPAD,          //!< WQ四合一终端读卡设备
    FTY_BORUITE,        //!< 博瑞特触屏版本读卡设备广云V80
    FTY_BORUITE_BLE,    //!< 带蓝牙功能的广云V80设备
    FTY_WQBLE           //!< WQ蓝牙读卡器
}
