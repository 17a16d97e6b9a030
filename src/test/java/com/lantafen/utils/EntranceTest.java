package com.lantafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantafen.backend.CardBackend;
import com.lantafen.backend.GasCpuCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.lantafen.utilsEnum.EnumMapKey;
import com.selreza.utils.ShadowCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Card jobs through Entrance as the plug-in calls it, on the MW reader (FTY_MINGHUA) with a
 * virtual card in its slot and the stand-in back end on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class EntranceTest {
    private static final String ZR_NO = "2024000400001234";

    private CardBackend backend;
    private final List<EnumECode> codes = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            codes.add((EnumECode) msg.getData().getSerializable("ECode"));
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = CardBackend.start();
        System.setProperty("qckey.url", backend.url() + "iccardif/getQinchuanPwd.do");
        assertTrue(Entrance.DeviceInit(EnumFactory.FTY_MINGHUA, RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        ShadowCard.insert(null);
        backend.stop();
    }

    /** The map PacketData.createDataObjectForLeReader builds for a recharge. */
    private Map<String, Object> recharge(String cardNo, String master, String gas, String money) {
        Map<String, Object> m = new HashMap<>();
        m.put(EnumMapKey.CKEY_HANDLER.toString(), handler);
        m.put(EnumMapKey.CKEY_OPERATION.toString(), Entrance.getCardOperation());
        m.put(EnumMapKey.CKEY_SERVERIP.toString(), "http://" + backend.serviceUrl() + "/");
        m.put(EnumMapKey.CKEY_SYSTYPE.toString(), Entrance.getZRDeviceID());
        m.put(EnumMapKey.CKEY_CUSTCODE.toString(), "3701001");
        m.put(EnumMapKey.CKEY_COMPCODE.toString(), "0531");
        m.put(EnumMapKey.CKEY_CARDNO.toString(), cardNo);
        m.put(EnumMapKey.CKEY_MASTER.toString(), master);
        m.put(EnumMapKey.CKEY_SLAVE.toString(), "0");
        m.put(EnumMapKey.CKEY_GASCOUNT.toString(), gas);
        m.put(EnumMapKey.CKEY_PAYMONEY.toString(), money);
        m.put(EnumMapKey.CKEY_ENVIR.toString(), "1");
        m.put(EnumMapKey.CKEY_METERSEQ.toString(), "M001");
        m.put(EnumMapKey.CKEY_OLDORGCODE.toString(), "05342");
        m.put(EnumMapKey.CKEY_SID.toString(), "sid-1");
        return m;
    }

    /** Runs a job, waits for the thread Entrance starts and returns the codes the handler got. */
    private List<EnumECode> run(Runnable job) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        job.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(30000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return codes;
    }

    private static GasCpuCard zrCard(String cardNo, String type) {
        return new GasCpuCard(GasCpuCard.ZR, "1234", 0x0A, 0x100, 0x15, 32, 0x08, 16)
                .put(0x0A, 0x0C, cardNo).put(0x15, 8, type).put(0x08, 0, "0102030405060708090A0B0C0D0E0F10");
    }

    @Test
    public void rechargesZrCpuCard() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "12");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card(ZR_NO, "2800", "M001"));

        run(() -> Entrance.goCardCharge(new UtilsBeanRecharge(recharge(ZR_NO, "2800", "15", "45"))));

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals(1500, card.balance);
        assertEquals("11", card.get(0x15, 8, 1));
        assertEquals(backend.cards.get(ZR_NO).gasRandom.toUpperCase(), card.get(0x0A, 0x23, 12));
        assertEquals(1, backend.orders.get(0).getInt("writeResult"));
    }
}
