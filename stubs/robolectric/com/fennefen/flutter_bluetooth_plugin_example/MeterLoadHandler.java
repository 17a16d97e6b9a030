// Stand-in for the gas company's back end endpoint crm_controller/iccz/toWriteBtMeterForApp (a
// server that can't be had): it authorises one load of a Bluetooth CPU meter that
// CPUMeterOperation has initialised. It takes the JSON the plug-in posts, refuses a request without
// a session (header x-mas-app-info) or with no gas to load, and otherwise answers the load data:
// the transaction date and time, the meter's next random number and MAC2 over the load.
package com.fennefen.flutter_bluetooth_plugin_example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MeterLoadHandler implements HttpHandler {
    public static final String PATH = "/crm_controller/iccz/toWriteBtMeterForApp";
    private final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject load = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String sid = exchange.getRequestHeaders().getFirst("x-mas-app-info");
            if (sid == null || sid.isEmpty()) {
                reply.put("status", 0).put("message", "会话已失效，请重新登录");
            } else if (load.optInt("buyQty", 0) <= 0) {
                reply.put("status", 0).put("message", "购气量必须大于0");
            } else {
                Date now = new Date();
                String date = new SimpleDateFormat("yyyyMMdd").format(now);
                String time = new SimpleDateFormat("HHmmss").format(now);
                byte[] next = new byte[8];
                random.nextBytes(next);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                for (String key : new String[]{"cardNo", "terminalId", "transNumber", "buyQty", "mac1"}) {
                    digest.update(load.optString(key).getBytes(StandardCharsets.UTF_8));
                }
                digest.update((date + time).getBytes(StandardCharsets.UTF_8));
                reply.put("status", 1).put("data", new JSONObject()
                        .put("mac2", hex(digest.digest()).substring(0, 8))
                        .put("transDate", date)
                        .put("transTime", time)
                        .put("newRandom", hex(next)));
            }
        } catch (Exception e) {
            reply = null;
        }
        String text = reply != null ? reply.toString() : "{\"status\":0,\"message\":\"请求数据错误\"}";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }
}
