package com.lantafen.backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantafen.utils.Entrance;
import com.lantafen.utils.UtilsBeanRecharge;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.lantafen.utilsEnum.EnumMapKey;
import com.selreza.utils.ShadowCard;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The card library's example: starts the stand-in back end, puts a ZR CPU gas card into the MW
 * reader (FTY_MINGHUA) and recharges it through Entrance with the map the plug-in builds, then
 * prints what the Handler got, the card and the back end's order.
 * Run: mvn -B -q test-compile exec:exec -Dstart=com.lantafen.backend.EntranceExample
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EntranceExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void recharge() throws Exception {
        CardBackend backend = CardBackend.start();
        String cardNo = "2024000400001234";
        backend.add(new CardBackend.Card(cardNo, "2800", "M001"));
        GasCpuCard card = new GasCpuCard(GasCpuCard.ZR, "1234", 0x0A, 0x100, 0x15, 32, 0x08, 16)
                .put(0x0A, 0x0C, cardNo).put(0x15, 8, "12");
        ShadowCard.insert(card);
        System.out.println("DeviceInit(FTY_MINGHUA): " + Entrance.DeviceInit(EnumFactory.FTY_MINGHUA, RuntimeEnvironment.getApplication()));

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                EnumECode code = (EnumECode) msg.getData().getSerializable("ECode");
                System.out.println("Handler: " + code + " " + code.getDescription());
            }
        };
        Map<String, Object> m = new HashMap<>();
        m.put(EnumMapKey.CKEY_HANDLER.toString(), handler);
        m.put(EnumMapKey.CKEY_OPERATION.toString(), Entrance.getCardOperation());
        m.put(EnumMapKey.CKEY_SERVERIP.toString(), backend.url());
        m.put(EnumMapKey.CKEY_SYSTYPE.toString(), Entrance.getZRDeviceID());
        m.put(EnumMapKey.CKEY_CUSTCODE.toString(), "3701001");
        m.put(EnumMapKey.CKEY_COMPCODE.toString(), "0531");
        m.put(EnumMapKey.CKEY_CARDNO.toString(), cardNo);
        m.put(EnumMapKey.CKEY_MASTER.toString(), "2800");
        m.put(EnumMapKey.CKEY_SLAVE.toString(), "0");
        m.put(EnumMapKey.CKEY_GASCOUNT.toString(), "15");
        m.put(EnumMapKey.CKEY_PAYMONEY.toString(), "45");
        m.put(EnumMapKey.CKEY_ENVIR.toString(), "1");
        m.put(EnumMapKey.CKEY_METERSEQ.toString(), "M001");
        m.put(EnumMapKey.CKEY_OLDORGCODE.toString(), "");
        m.put(EnumMapKey.CKEY_SID.toString(), "example-session");

        // Entrance runs the card work on a thread of its own: wait for it, then deliver the messages.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Entrance.goCardCharge(new UtilsBeanRecharge(m));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(30000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("card: balance " + card.balance + " fen, card type " + card.get(0x15, 8, 1)
                + ", pay random " + card.get(0x0A, 0x23, 12));
        System.out.println("back end orders: " + backend.orders);
        ShadowCard.insert(null);
        backend.stop();
    }
}
