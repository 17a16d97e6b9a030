package com.lantafen.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.sollanex.tkb.btjar.peer.ZrCard.cat;
import static com.lantafen.backend.GasCpuCard.des3;
import static com.sollanex.tkb.btjar.peer.ZrCard.hex;
import static com.lantafen.backend.GasCpuCard.mac;
import static com.lantafen.backend.GasCpuCard.str;

/**
 * Stand-in for the gas company's card back end, which can't be had: the CRM behind the paths of
 * EnumServerIP and the QC key server, as a JDK HttpServer on 127.0.0.1 (a free port). It answers
 * each path the com.lantafen vendor classes post to from what they send and from its own store:
 * the cards it knows (by card number, with their meter, keys and the gas random it last handed
 * out), the orders it has taken, the write results notified and the error logs. A JSON request must
 * carry the session header x-mas-app-info. Answers are {"status":1,"message":"","data":{...}},
 * refusals status 0 with the reason. For a memory card the back end answers the card image it was
 * sent with the gas bought written into the image's gas field (LAYOUT), refusing while that field
 * still holds gas (neither zeros nor erased FFs); for a CPU card it checks the card's internal
 * authentication and MAC1 and answers MAC2 of the PBOC load under the card's keys.
 */
public class CardBackend {
    /** A card the back end knows. */
    public static class Card {
        public final String cardNo, type, meterSeq;
        /** Memory cards: PSC or user key (key1), second zone key (key2). */
        public String key1 = "", key2 = "";
        public byte[] loadKey = GasCpuCard.LOAD_KEY, maintainKey = GasCpuCard.MAINTAIN_KEY, authKey = GasCpuCard.AUTH_KEY;
        /** CPU cards: the pay random the card holds at 0A offset 0x23. */
        public String gasRandom = "000000000000000000000000";
        /** Price scheme of a stored-value card (getPriceLevel's data). */
        public JSONObject price = new JSONObject();
        public int lastQty;
        public boolean recycled;

        public Card(String cardNo, String type, String meterSeq) {
            this.cardNo = cardNo;
            this.type = type;
            this.meterSeq = meterSeq;
        }
    }

    /** Gas field of a memory card image, by card type: offset, bytes, 1 for BCD (else binary). */
    static final Map<String, int[]> LAYOUT = Map.of(
            "3", new int[]{35, 2, 1},       // 4442: gas left at address 35
            "1801", new int[]{21, 2, 0},    // 102: zone 1 offset 5, the gas not yet put in the meter
            "8", new int[]{16, 4, 0},       // 1608 zone 2 and 24C: this back end's own field
            "2", new int[]{32, 4, 0});

    public final Map<String, Card> cards = new ConcurrentHashMap<>();
    public final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private CardBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static CardBackend start() throws IOException {
        CardBackend b = new CardBackend();
        b.server.start();
        return b;
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port, as the plug-in's serviceUrl. */
    public String serviceUrl() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The server base the vendor classes are given. */
    public String url() {
        return "http://" + serviceUrl() + "/";
    }

    public Card add(Card card) {
        cards.put(card.cardNo, card);
        return card;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            if (path.equals("iccardif/getQinchuanPwd.do")) {
                answer = qcKey(URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8"));
            } else {
                JSONObject in = new JSONObject(body);
                String sid = ex.getRequestHeaders().getFirst("x-mas-app-info");
                answer = sid == null || sid.isEmpty() ? refuse("会话无效") : route(path, in, sid);
            }
        } catch (JSONException | RuntimeException e) {
            answer = refuse("请求数据错误: " + e);
        }
        if (answer == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String route(String path, JSONObject in, String sid) throws JSONException {
        switch (path) {
            case "crm_controller/iccz/toWriteCardForHsh":
            case "crm_controller/iccz/toWriteOtherCardForHsh":
                return logicRecharge(in, sid);
            case "crm_controller/iccz/toReadOtherCardForHsh":
                return logicKey(in);
            case "crm_controller/iccz/toWriteCpuCardForHsh":
                return zrRecharge(in, sid, Integer.parseInt(in.getString("buyQty")));
            case "crm_controller/iccz/toWriteAmountCpuCard":
                return zrRecharge(in, sid, (int) Float.parseFloat(in.getString("payMoney")));
            case "crm_controller/iccz/getPriceLevel":
                return priceLevel(in);
            case "crm_controller/iccz/toWriteCnGasCardForHsh":
            case "crm_controller/iccz/toWriteCnAmountCardForHsh":
            case "crm_controller/iccz/toWriteTxGasCardForHsh":
            case "crm_controller/iccz/toWriteTxGasAmountCardForHsh":
                return keyRecharge(path, in, sid);
            case "crm_controller/iccz/toWriteBtMeterForApp":
                return meterLoad(in);
            case "crm_controller/iccz/editWriteResultForHsh":
                return notice(in);
            case "crm_controller/iccz/saveIWEForHsh":
                logs.add(in);
                return ok(new JSONObject());
            case "controller/iccz/mobileWriteCardInit.do":
                return logicIssue(in);
            case "controller/iccz/mobileWriteCpuCardInit.do":
                return cpuIssue(in);
            case "controller/iccz/toClearOrdersCPUForHSH.do":
                return recycle(in);
            case "controller/iccz/toReWriteOrdersCPUForHSH.do":
                return restore(in);
            default:
                return null;
        }
    }

    private Card card(String cardNo) {
        Card c = cards.get(cardNo);
        return c == null || c.recycled ? null : c;
    }

    private Card meter(String meterSeq, String type) {
        for (Card c : cards.values()) {
            if (c.meterSeq.equals(meterSeq) && c.type.equals(type)) return c;
        }
        return null;
    }

    /** Takes an order and answers its id. */
    private String order(Card c, JSONObject in, String sid) throws JSONException {
        String id = String.valueOf(orders.size() + 1);
        orders.add(new JSONObject().put("writeLogId", id).put("cardNo", c.cardNo)
                .put("buyQty", in.optString("buyQty")).put("payMoney", in.optString("payMoney")).put("sid", sid));
        c.lastQty = in.optInt("buyQty");
        return id;
    }

    private String logicRecharge(JSONObject in, String sid) throws JSONException {
        Card c = card(in.getString("cardNo"));
        int[] field = LAYOUT.get(in.getString("cardType"));
        if (c == null) return refuse("卡号未登记");
        if (field == null) return refuse("卡型未配置");
        byte[] image = hex(in.getString("info"));
        String left = str(Arrays.copyOfRange(image, field[0], field[0] + field[1]));
        if (!left.matches("0+|F+")) return refuse("卡内有余气，请先上表");
        String qty = String.valueOf(Integer.parseInt(in.getString("buyQty")));
        String digits = field[2] == 1 ? qty : Integer.toHexString(Integer.parseInt(qty));
        String value = "0".repeat(field[1] * 2 - digits.length()) + digits;
        System.arraycopy(hex(value), 0, image, field[0], field[1]);
        return ok(new JSONObject().put("toWriteOrdersAutoResult", str(image)).put("key1", c.key1)
                .put("key2", c.key2).put("regNo", c.key1).put("writeLogId", order(c, in, sid)));
    }

    private String logicKey(JSONObject in) throws JSONException {
        Card c = card(in.getString("cardNo"));
        return c == null ? refuse("卡号未登记") : ok(new JSONObject().put("key1", c.key1).put("key2", c.key2).put("regNo", c.key1));
    }

    /** The QC key server: the 20-byte key input holds the card number at bytes 15 to 18. */
    private String qcKey(String info) throws JSONException {
        Card c = card(info.substring(30, 38).toLowerCase());
        return (c == null ? new JSONObject().put("result", 2) : new JSONObject().put("result", 0).put("pwd", c.key1)).toString();
    }

    /** The card's internal authentication: the challenge and the card's answer end the read info. */
    private static boolean authentic(Card c, String readInfo) {
        byte[] b = hex(readInfo);
        int n = b.length;
        return n >= 16 && Arrays.equals(des3(c.authKey, Arrays.copyOfRange(b, n - 16, n - 8)), Arrays.copyOfRange(b, n - 8, n));
    }

    /**
     * MAC2 of a PBOC load from the card's initialize-for-load answer, after checking MAC1 and the
     * amount; null when either is wrong. init: 16 bytes of card data, amount, terminal, the answer.
     */
    private static String mac2(Card c, String initHex, int yuan) {
        byte[] b = hex(initHex);
        if (b.length != 42 || GasCpuCard.int4(b, 16) != yuan * 100L) return null;
        byte[] amountTerm = cat(Arrays.copyOfRange(b, 16, 20), new byte[]{2}, Arrays.copyOfRange(b, 20, 26));
        byte[] sk = des3(c.loadKey, cat(Arrays.copyOfRange(b, 34, 38), Arrays.copyOfRange(b, 30, 32), hex("8000")));
        if (!Arrays.equals(mac(sk, cat(Arrays.copyOfRange(b, 26, 30), amountTerm)), Arrays.copyOfRange(b, 38, 42))) return null;
        byte[] dateTime = hex(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return str(cat(dateTime, mac(sk, cat(amountTerm, dateTime))));
    }

    private String newRandom() {
        byte[] r = new byte[12];
        random.nextBytes(r);
        return str(r).toLowerCase();
    }

    /** ZR CPU card (2800, loaded in gas) and its stored-value kind (5200, loaded in yuan). */
    private String zrRecharge(JSONObject in, String sid, int yuan) throws JSONException {
        Card c = card(in.getString("cardNo"));
        if (c == null) return refuse("卡号未登记");
        if (!c.gasRandom.equalsIgnoreCase(in.getString("gasRandom"))) return refuse("购气随机数不符，请先上表");
        if (!authentic(c, in.getString("readInfo"))) return refuse("卡片认证失败");
        String writeStr = mac2(c, in.getString("info"), yuan);
        if (writeStr == null) return refuse("圈存数据校验失败");
        c.gasRandom = newRandom();
        return ok(new JSONObject().put("writeKey", str(c.maintainKey)).put("gasRandom", c.gasRandom)
                .put("toWriteOrdersCPUForHSHResult", writeStr).put("writeLogId", order(c, in, sid)));
    }

    /**
     * Load of a Bluetooth CPU meter (the plug-in's meter recharge): the trade date and time, the
     * meter's next random number, and MAC2 of the load under a session key from the meter's random
     * and trade number. These meters have no ESAM, so MAC1 is not checked.
     */
    private String meterLoad(JSONObject in) throws JSONException {
        int qty = in.optInt("buyQty");
        if (qty <= 0) return refuse("购气量必须大于0");
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        byte[] sk = des3(GasCpuCard.LOAD_KEY, cat(hex(in.getString("vRandom")), hex(in.getString("transNumber")), hex("8000")));
        byte[] mac2 = mac(sk, cat(GasCpuCard.int4(qty), new byte[]{2}, hex(in.getString("terminalId")), hex(now)));
        return ok(new JSONObject().put("transDate", now.substring(0, 8)).put("transTime", now.substring(8))
                .put("newRandom", newRandom().substring(0, 16)).put("mac2", str(mac2)));
    }

    private String priceLevel(JSONObject in) throws JSONException {
        Card c = card(in.getString("cardNo"));
        if (c == null) return refuse("卡号未登记");
        if (!authentic(c, in.getString("readInfo"))) return refuse("卡片认证失败");
        return ok(new JSONObject(c.price.toString()).put("writeKey", str(c.maintainKey)));
    }

    /** CangNan and TianXin CPU cards: the card's keys and the trade time; the device loads the card. */
    private String keyRecharge(String path, JSONObject in, String sid) throws JSONException {
        Card c = card(in.getString("cardNo"));
        if (c == null) return refuse("卡号未登记");
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        JSONObject data = new JSONObject().put("dateTimeString", now).put("writeLogId", order(c, in, sid))
                .put("loadKey", str(c.loadKey)).put("maintKey", str(c.maintainKey));
        data.put("resp", path.contains("CnGas") ? str(c.authKey) + str(c.maintainKey) : str(c.maintainKey) + str(c.loadKey));
        return ok(data);
    }

    private String notice(JSONObject in) throws JSONException {
        for (JSONObject o : orders) {
            if (o.getString("writeLogId").equals(in.optString("writeLogId"))) {
                o.put("writeResult", in.getInt("writeResult"));
                return ok(new JSONObject());
            }
        }
        return refuse("写卡记录不存在");
    }

    /**
     * Memory card issue (2700, 4500): the image from address 32 with the card number where the
     * card type's recharge reads it (0x23 or 0x67) and the meter flag 68 (0x40 or 0xA0), and a new PSC.
     */
    private String logicIssue(JSONObject in) throws JSONException {
        Card c = meter(in.getString("meterSeq"), in.getString("cardType"));
        if (c == null) return refuse("表具未登记");
        boolean two = c.type.equals("4500");
        byte[] image = new byte[two ? 224 : 96];
        Arrays.fill(image, (byte) 0xFF);
        System.arraycopy(hex(c.cardNo), 0, image, two ? 0x47 : 0x03, 5);
        image[two ? 0x80 : 0x20] = 0x68;
        byte[] key = new byte[3];
        random.nextBytes(key);
        c.key1 = str(key);
        return ok(new JSONObject().put("buffer", str(image)).put("key", c.key1));
    }

    /** CPU card issue for a meter: the card number, keys and price, with MAC2 when gas is loaded. */
    private String cpuIssue(JSONObject in) throws JSONException {
        Card c = meter(in.getString("meterSeq"), "2800");
        if (c == null) return refuse("表具未登记");
        if (!authentic(c, in.getString("info"))) return refuse("卡片认证失败");
        int qty = Integer.parseInt(in.getString("buyQty"));
        String writeStr = qty > 0 ? mac2(c, in.getString("initLoad"), qty) : "";
        if (writeStr == null) return refuse("圈存数据校验失败");
        c.gasRandom = "0".repeat(24);
        c.lastQty = qty;
        return ok(new JSONObject().put("userKey", str(c.maintainKey)).put("cardNo", c.cardNo)
                .put("gasRandom", newRandom()).put("price", c.price.optString("level1Price", "0")).put("writeStr", writeStr));
    }

    private String recycle(JSONObject in) throws JSONException {
        Card c = card(in.getString("cardNo"));
        if (c == null) return refuse("卡号未登记");
        if (!authentic(c, in.getString("readInfo"))) return refuse("卡片认证失败");
        c.recycled = true;
        return ok(new JSONObject().put("writeKey", str(c.maintainKey)).put("gasRandom", newRandom()).put("writeStr", ""));
    }

    /** Restore of a meter's card: czType 0 asks the gas of its last order, 1 the card data. */
    private String restore(JSONObject in) throws JSONException {
        Card c = meter(in.getString("meterSeq"), "2800");
        if (c == null) return refuse("表具未登记");
        if (!authentic(c, in.getString("readInfo"))) return refuse("卡片认证失败");
        if (in.getString("czType").equals("0")) {
            return ok(new JSONObject().put("buyQty", String.valueOf(c.lastQty)));
        }
        String writeStr = in.getString("info").isEmpty() ? "" : mac2(c, in.getString("info"), c.lastQty);
        if (writeStr == null) return refuse("圈存数据校验失败");
        c.recycled = false;
        c.gasRandom = newRandom();
        return ok(new JSONObject().put("writeKey", str(c.maintainKey)).put("cardNo", c.cardNo)
                .put("gasRandom", c.gasRandom).put("writeStr", writeStr));
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 1).put("message", "").put("data", data).toString();
    }

    private static String refuse(String message) {
        try {
            return new JSONObject().put("status", 0).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
