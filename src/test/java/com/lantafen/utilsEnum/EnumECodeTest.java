package com.lantafen.utilsEnum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lantafen.backend.CardBackend;
import com.lantafen.utils.LogCardError;
import com.lantafen.utils.UtilsBeanRecharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EnumECodeTest {

    @Test
    public void onlyFailuresAreUploadedToTheErrorLog() throws Exception {
        CardBackend backend = CardBackend.start();
        Map<String, Object> m = new HashMap<>();
        for (EnumMapKey key : EnumMapKey.values()) {
            m.put(key.toString(), "1");
        }
        m.remove(EnumMapKey.CKEY_HANDLER.toString());
        m.remove(EnumMapKey.CKEY_OPERATION.toString());
        m.put(EnumMapKey.CKEY_SERVERIP.toString(), backend.url());
        LogCardError.setRechargeParam(new UtilsBeanRecharge(m));
        Handler handler = new Handler(Looper.getMainLooper());

        for (EnumECode code : new EnumECode[]{EnumECode.CHARGE_SUCCEED, EnumECode.ISSUE_SUCCEED,
                EnumECode.RECYCLE_SUCCEED, EnumECode.EC_CARD_NOT_INSERT}) {
            EnumECode.postMessageToWnd(handler, code);
        }
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();

        assertEquals(1, backend.logs.size());
        assertEquals(EnumECode.EC_CARD_NOT_INSERT.getDescription(), backend.logs.get(0).getString("failureReason"));
    }
}
