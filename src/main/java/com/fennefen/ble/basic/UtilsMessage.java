/*
 * Wraps an EnumECode in a Bundle under the key ECode and sends it to the given Handler. The
 * Message's what and obj are left unset.
 */
package com.fennefen.ble.basic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lantafen.utilsEnum.EnumECode;

public class UtilsMessage {
    // 向父窗口发送消息
    public static final void sendMessageToWnd(Handler lpHandler, EnumECode lvCode) {
        Message pMsg = new Message();
        Bundle pBundle = new Bundle();

        pBundle.putSerializable("ECode", lvCode);
        pMsg.setData(pBundle);
        lpHandler.sendMessage(pMsg);
    }

}
