package com.lantafen.utils;

import static com.sollanex.tkb.btjar.peer.ZrCard.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantafen.backend.CardBackend;
import com.dralero.smartpos.service.SmartPosService;
import com.lantafen.backend.GasCpuCard;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.lantafen.utilsEnum.EnumMapKey;
import com.pos.sdk.card.PosCardManager;
import com.selreza.utils.ShadowCard;
import com.shine.cardso.zjwxrqbface;

import cn.com.lornelix.MemoryCard;
import cn.com.lornelix.ShadowPosManager;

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
 * Card jobs through Entrance as the plug-in calls it, on the MW reader (FTY_MINGHUA), or the WQ
 * (FTY_WOQI) or BRT (FTY_BORUITE) terminal, with a virtual card in its slot and the stand-in back
 * end on this machine.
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
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, null);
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

    private static byte[] read(MemoryCard card, int offset, int len) {
        byte[] b = new byte[len];
        card.read(offset, b, len);
        return b;
    }

    private void charge(String cardNo, String master, String gas) throws InterruptedException {
        run(() -> Entrance.goCardCharge(new UtilsBeanRecharge(recharge(cardNo, master, gas, "30"))));
    }

    @Test
    public void recharges4442CardAndRefusesASecondWhileItHoldsGas() throws Exception {
        MemoryCard card = MemoryCard.sle4442(hex("123456"));
        card.verify(hex("123456"));
        card.write(14, hex("20240001"), 4);
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("20240001", "3", "M001")).key1 = "123456";

        charge("20240001", "3", "48");
        charge("20240001", "3", "13");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED, EnumECode.EC_UNDEFINED), codes);
        assertEquals("卡内有余气，请先上表", EnumECode.EC_UNDEFINED.getDescription());
        assertArrayEquals(hex("0048"), read(card, 35, 2));
        assertEquals(1, backend.orders.size());
        assertEquals("sid-1", backend.orders.get(0).getString("sid"));
        assertEquals(1, backend.orders.get(0).getInt("writeResult"));
    }

    @Test
    public void recharges102CardWithKeyFromKeyServer() throws Exception {
        MemoryCard card = MemoryCard.at88sc102(hex("1234"));
        card.verify(hex("1234"));
        card.write(17, hex("20240002"), 4);
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("20240002", "1801", "M001")).key1 = "1234";

        charge("20240002", "1801", "300");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertArrayEquals(hex("012C"), read(card, MemoryCard.ZONES_102[1] + 5, 2));
    }

    /** A blank 1608 card whose zone 7 and zone 2 passwords derive from its data as the WXMY cards' do. */
    private static MemoryCard card1608() {
        MemoryCard card = MemoryCard.at88sc1608(hex("000000"), hex("000000"));
        byte[] config = new byte[12];
        System.arraycopy(card.config, 12, config, 0, 12);
        String[] zone2 = zjwxrqbface.rqbGasAreaRWPwd("ff".repeat(24));
        return card.passwords(7, hex(zjwxrqbface.rqbUserAreaRPwd("05342", UtilsCard.byteToHexStringWOT(config).toUpperCase())), hex("000000"))
                .passwords(2, hex(zone2[0]), hex(zone2[1]));
    }

    @Test
    public void recharges1608Card() throws Exception {
        MemoryCard card = card1608();
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("20240003", "8", "M001"));

        charge("20240003", "8", "40");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        card.zone = 2;
        assertArrayEquals(hex("00000028"), read(card, 16, 4));
    }

    @Test
    public void recharges1608CardOnTheHangtianPos() throws Exception {
        MemoryCard card = card1608();
        ShadowPosManager.reset();
        ShadowPosManager.insert(0, card);
        assertTrue(Entrance.DeviceInit(EnumFactory.FTY_HANGTIANPOS, RuntimeEnvironment.getApplication()));
        backend.add(new CardBackend.Card("20240003", "8", "M001"));

        charge("20240003", "8", "40");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        card.zone = 2;
        assertArrayEquals(hex("00000028"), read(card, 16, 4));
    }

    @Test
    public void recharges24CardAfterThe442Probe() throws Exception {
        MemoryCard card = MemoryCard.at24c02();
        card.write(4, hex("20240004"), 4);
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("20240004", "2", "M001"));

        charge("20240004", "2", "50");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertArrayEquals(hex("00000032"), read(card, 32, 4));
    }

    @Test
    public void rechargesTianXinCpuCard() throws Exception {
        GasCpuCard card = new GasCpuCard(GasCpuCard.TX, "000000", 0x0A, 8, 0x15, 20, 0x1E, 2, 0x09, 8, 0x08, 12)
                .put(0x0A, 0, "2024000500001234");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("2024000500001234", "13", "M001"));

        charge("2024000500001234", "13", "20");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals(20, card.balance);
        assertEquals("0001", card.get(0x1E, 0, 2));
    }

    @Test
    public void rechargesCangNanGasCard() throws Exception {
        GasCpuCard card = new GasCpuCard(GasCpuCard.CN_QL, "", 0x15, 9, 0x16, 6).put(0x15, 0, "202400060000123402");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("2024000600001234", "4", "M001"));

        charge("2024000600001234", "4", "35");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals("000100000023", card.get(0x16, 0, 6));
    }

    @Test
    public void rechargesCangNanAmountCard() throws Exception {
        GasCpuCard card = new GasCpuCard(GasCpuCard.CN_JE, "", 0x15, 9, 0x16, 2).put(0x15, 0, "202400070000123401");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("2024000700001234", "3100", "M001"));

        charge("2024000700001234", "3100", "0");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals(30, card.balance);
        assertEquals("0001", card.get(0x16, 0, 2));
    }

    @Test
    public void rechargesStoredValueCardAndUpdatesItsPrices() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "12");
        ShadowCard.insert(card);
        CardBackend.Card account = backend.add(new CardBackend.Card(ZR_NO, "5200", "M001"));
        account.price.put("ruleTypeCode", "01").put("nowPriceDate", "20240101").put("nowCycleDate", "0101")
                .put("level1Gas", "100").put("level1Price", 3.2).put("level2Gas", "200").put("level2Price", 3.8);

        run(() -> Entrance.goCardCharge(new UtilsBeanRecharge(recharge(ZR_NO, "5200", "0", "60"))));

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals(6000, card.balance);
        assertEquals("04", card.get(0x0A, 0, 1));
        assertEquals("00320000000100003800", card.get(0x0A, 0x36, 10));
    }

    @Test
    public void storedValueCardGetsAStepPriceOf201As2010() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "12");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card(ZR_NO, "5200", "M001")).price.put("ruleTypeCode", "01").put("nowPriceDate", "20240101")
                .put("nowCycleDate", "0101").put("level1Gas", "100").put("level1Price", 2.01).put("level2Gas", "200").put("level2Price", 3.8);

        run(() -> Entrance.goCardCharge(new UtilsBeanRecharge(recharge(ZR_NO, "5200", "0", "60"))));

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals("002010", card.get(0x0A, 0x36, 3));
    }

    /** The map an issue (activate) takes: the IKEY_ZR keys, METERTYPE and SID. */
    private Map<String, Object> activate(String master, String meterSeq, String gas, String envir) {
        Map<String, Object> m = new HashMap<>();
        m.put(EnumMapKey.IKEY_ZR_HANDLER.toString(), handler);
        m.put(EnumMapKey.IKEY_ZR_OPERATION.toString(), Entrance.getCardOperation());
        m.put(EnumMapKey.IKEY_ZR_SERVERIP.toString(), backend.url());
        m.put(EnumMapKey.IKEY_ZR_SYSTYPE.toString(), Entrance.getZRDeviceID());
        m.put(EnumMapKey.IKEY_ZR_CUSTCODE.toString(), "3701001");
        m.put(EnumMapKey.IKEY_ZR_GASCOUNT.toString(), gas);
        m.put(EnumMapKey.IKEY_ZR_PAYMONEY.toString(), "0");
        m.put(EnumMapKey.IKEY_ZR_MASTER.toString(), master);
        m.put(EnumMapKey.IKEY_ZR_SLAVE.toString(), "0");
        m.put(EnumMapKey.IKEY_ZR_ENVIR.toString(), envir);
        m.put(EnumMapKey.IKEY_ZR_METERSEQ.toString(), meterSeq);
        m.put("METERTYPE", "01");
        m.put(EnumMapKey.CKEY_SID.toString(), "sid-1");
        return m;
    }

    /** The map of a recycle (RKEY_ZR keys) or, with operType and price, of a restore (AKEY_ZR keys). */
    private Map<String, Object> cardJob(String cardNo, String meterSeq, String type, String operType) {
        Map<String, Object> m = new HashMap<>();
        m.put(EnumMapKey.RKEY_ZR_HANDLER.toString(), handler);
        m.put(EnumMapKey.RKEY_ZR_OPERATION.toString(), Entrance.getCardOperation());
        m.put(EnumMapKey.RKEY_ZR_SERVERIP.toString(), backend.url());
        m.put(EnumMapKey.RKEY_ZR_SYSTYPE.toString(), Entrance.getZRDeviceID());
        m.put(EnumMapKey.RKEY_ZR_COMPCODE.toString(), "0531");
        m.put(EnumMapKey.RKEY_ZR_CUSTCODE.toString(), "3701001");
        m.put(EnumMapKey.RKEY_ZR_CARDNO.toString(), cardNo);
        m.put(EnumMapKey.RKEY_ZR_METERID.toString(), meterSeq);
        m.put(EnumMapKey.RKEY_ZR_GASCOUNT.toString(), "0");
        m.put(EnumMapKey.RKEY_ZR_CARDTYPE.toString(), type);
        m.put(EnumMapKey.RKEY_ZR_ENVIR.toString(), "2");
        m.put(EnumMapKey.AKEY_ZR_OPERTYPE.toString(), operType);
        m.put(EnumMapKey.AKEY_ZR_PRICE.toString(), "3.2");
        m.put(EnumMapKey.CKEY_SID.toString(), "sid-1");
        return m;
    }

    @Test
    public void issues4442Card() throws Exception {
        MemoryCard card = MemoryCard.sle4442(hex("FFFFFF"));
        ShadowCard.insert(card);
        CardBackend.Card account = backend.add(new CardBackend.Card("2024000801", "2700", "M027"));

        run(() -> Entrance.goCardActivate(new UtilsBeanActivate(activate("2700", "M027", "0", "1"))));

        assertEquals(List.of(EnumECode.ISSUE_SUCCEED), codes);
        assertArrayEquals(hex("2024000801"), read(card, 0x23, 5));
        card.powerOn();
        assertTrue(card.verify(hex(account.key1)));
    }

    @Test
    public void issuesTwoZone4442Card() throws Exception {
        MemoryCard card = MemoryCard.sle4442(hex("FFFFFF"));
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card("2024000802", "4500", "M045"));

        run(() -> Entrance.goCardActivate(new UtilsBeanActivate(activate("4500", "M045", "0", "1"))));

        assertEquals(List.of(EnumECode.ISSUE_SUCCEED), codes);
        assertArrayEquals(hex("2024000802"), read(card, 0x67, 5));
        assertArrayEquals(hex("68"), read(card, 0xA0, 1));
    }

    @Test
    public void issuesCpuCardWithGas() throws Exception {
        GasCpuCard card = zrCard("0000000000000000", "00");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card(ZR_NO, "2800", "M028")).price.put("level1Price", "3.2");

        run(() -> Entrance.goCardActivate(new UtilsBeanActivate(activate("2800", "M028", "10", "2"))));

        assertEquals(List.of(EnumECode.ISSUE_SUCCEED), codes);
        assertEquals(ZR_NO, card.get(0x0A, 0x0C, 8));
        assertEquals("10", card.get(0x15, 8, 1));
        assertEquals(1000, card.balance);
    }

    @Test
    public void recyclesCpuCard() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "12");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card(ZR_NO, "2800", "M028"));

        run(() -> Entrance.goCardRecycle(new UtilsBeanRecycle(cardJob(ZR_NO, "M028", "2800", "0"))));

        assertEquals(List.of(EnumECode.RECYCLE_SUCCEED), codes);
        assertEquals("0000000000000000", card.get(0x0A, 0x0C, 8));
        assertTrue(backend.cards.get(ZR_NO).recycled);
    }

    @Test
    public void restoresCpuCardWithTheLastOrder() throws Exception {
        GasCpuCard card = zrCard("0000000000000000", "00");
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card(ZR_NO, "2800", "M028")).lastQty = 12;

        run(() -> Entrance.goCardRestore(new UtilsBeanRestore(cardJob(ZR_NO, "M028", "2800", "0"))));

        assertEquals(List.of(EnumECode.ISSUE_SUCCEED), codes);
        assertEquals(ZR_NO, card.get(0x0A, 0x0C, 8));
        assertEquals(1200, card.balance);
        assertEquals(backend.cards.get(ZR_NO).gasRandom.toUpperCase(), card.get(0x0A, 0x23, 12));
    }

    @Test
    public void refusedRechargeReportsTheServerMessageAndLogsIt() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "12");
        ShadowCard.insert(card);

        charge(ZR_NO, "2800", "15");

        assertEquals(List.of(EnumECode.EC_UNDEFINED), codes);
        assertEquals("卡号未登记", EnumECode.EC_UNDEFINED.getDescription());
        assertEquals(0, card.balance);
        assertEquals("卡号未登记", backend.logs.get(0).getString("failureReason"));
    }

    @Test
    public void rechargeOfAnotherCardIsRefusedBeforeTheServer() throws Exception {
        ShadowCard.insert(zrCard(ZR_NO, "12"));
        backend.add(new CardBackend.Card("2024009900001234", "2800", "M001"));

        charge("2024009900001234", "2800", "15");

        assertEquals(List.of(EnumECode.ECHG_CPU_CARDNO_ERR), codes);
        assertEquals(0, backend.orders.size());
    }

    @Test
    public void gasNotYetPutInTheMeterBlocksRecharge() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "11");
        card.balance = 500;
        ShadowCard.insert(card);
        backend.add(new CardBackend.Card(ZR_NO, "2800", "M001"));

        charge(ZR_NO, "2800", "15");

        assertEquals(List.of(EnumECode.ECHG_CPU_READ_11_EX), codes);
        assertEquals(500, card.balance);
    }

    @Test
    public void everyJobReportsAMissingCard() throws Exception {
        run(() -> {
            Entrance.goCardCharge(new UtilsBeanRecharge(recharge(ZR_NO, "2800", "15", "45")));
            Entrance.goCardActivate(new UtilsBeanActivate(activate("2800", "M028", "0", "1")));
            Entrance.goCardRecycle(new UtilsBeanRecycle(cardJob(ZR_NO, "M028", "2800", "0")));
            Entrance.goCardRestore(new UtilsBeanRestore(cardJob(ZR_NO, "M028", "2800", "0")));
        });

        assertEquals(List.of(EnumECode.EC_CARD_NOT_INSERT, EnumECode.EC_CARD_NOT_INSERT,
                EnumECode.EC_CARD_NOT_INSERT, EnumECode.EC_CARD_NOT_INSERT), codes);
    }

    @Test
    public void unsupportedCardTypesAreReportedPerJob() throws Exception {
        ShadowCard.insert(MemoryCard.sle4442(hex("FFFFFF")));

        run(() -> {
            Entrance.goCardCharge(new UtilsBeanRecharge(recharge("20240001", "1", "15", "45")));
            Entrance.goCardActivate(new UtilsBeanActivate(activate("3", "M001", "0", "1")));
            Entrance.goCardRecycle(new UtilsBeanRecycle(cardJob("20240001", "M001", "2700", "0")));
            Entrance.goCardRestore(new UtilsBeanRestore(cardJob("20240001", "M001", "2700", "0")));
        });

        assertEquals(List.of(EnumECode.EC_CARD_NOT_SUPPORT, EnumECode.EC_CARD_NOT_SUPPORT_ACTIVATE,
                EnumECode.EC_CARD_NOT_SUPPORT_RECYCLE, EnumECode.EC_CARD_NOT_SUPPORT_RESTORE), codes);
    }

    @Test
    public void cardOfAnotherFamilyIsRefused() throws Exception {
        ShadowCard.insert(zrCard(ZR_NO, "12"));

        charge("20240001", "3", "25");

        assertEquals(List.of(EnumECode.EC_CARD_TYPE_NOT_MATCH), codes);
    }

    @Test
    public void type8001CardThatIsNeither102Nor442IsRefused() throws Exception {
        ShadowCard.insert(zrCard(ZR_NO, "12"));

        charge("20240001", "8001", "25");

        assertEquals(List.of(EnumECode.EC_CARD_TYPE_NOT_MATCH), codes);
    }

    @Test
    public void recharges4442CardOnTheBoruitePos() throws Exception {
        MemoryCard card = MemoryCard.sle4442(hex("123456"));
        card.verify(hex("123456"));
        card.write(14, hex("20240001"), 4);
        installBoruitePos(card, null);
        backend.add(new CardBackend.Card("20240001", "3", "M001")).key1 = "123456";

        charge("20240001", "3", "25");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertArrayEquals(hex("0025"), read(card, 35, 2));
    }

    private static void installBoruitePos(MemoryCard seat, GasCpuCard field) {
        SmartPosService.install(RuntimeEnvironment.getApplication(), seat, field);
        assertTrue(Entrance.DeviceInit(EnumFactory.FTY_BORUITE, RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recharges1608CardOnTheBoruitePos() throws Exception {
        MemoryCard card = card1608();
        installBoruitePos(card, null);
        backend.add(new CardBackend.Card("20240003", "8", "M001"));

        charge("20240003", "8", "40");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        card.zone = 2;
        assertArrayEquals(hex("00000028"), read(card, 16, 4));
    }

    @Test
    public void rechargesCangNanGasCardOnTheBoruitePos() throws Exception {
        GasCpuCard card = new GasCpuCard(GasCpuCard.CN_QL, "", 0x15, 9, 0x16, 6).put(0x15, 0, "202400060000123402");
        installBoruitePos(null, card);
        backend.add(new CardBackend.Card("2024000600001234", "4", "M001"));

        charge("2024000600001234", "4", "35");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals("000100000023", card.get(0x16, 0, 6));
        assertEquals(1, backend.orders.get(0).getInt("writeResult"));
    }

    @Test
    public void rechargesZrCpuCardOnTheWoqiPos() throws Exception {
        GasCpuCard card = zrCard(ZR_NO, "12");
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, card);
        assertTrue(Entrance.DeviceInit(EnumFactory.FTY_WOQI, RuntimeEnvironment.getApplication()));
        backend.add(new CardBackend.Card(ZR_NO, "2800", "M001"));

        run(() -> Entrance.goCardCharge(new UtilsBeanRecharge(recharge(ZR_NO, "2800", "15", "45"))));

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertEquals(1500, card.balance);
        assertEquals("11", card.get(0x15, 8, 1));
    }

    /** The 442 probe of type 2 turns the 24C card away on the WQ terminal as well, so it takes the 24C recharge. */
    @Test
    public void recharges24CardOnTheWoqiPos() throws Exception {
        MemoryCard card = MemoryCard.at24c02();
        card.write(4, hex("20240004"), 4);
        PosCardManager.getDefault().insert(PosCardManager.SLOT_ICC, card);
        assertTrue(Entrance.DeviceInit(EnumFactory.FTY_WOQI, RuntimeEnvironment.getApplication()));
        backend.add(new CardBackend.Card("20240004", "2", "M001"));

        charge("20240004", "2", "50");

        assertEquals(List.of(EnumECode.CHARGE_SUCCEED), codes);
        assertArrayEquals(hex("00000032"), read(card, 32, 4));
    }
}
