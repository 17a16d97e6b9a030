/*
 * Fetches a version list over HTTP on a background thread. For each device code WQ, ZX and HX, it
 * stores the latest version and update file name in public static strings. LeGetServerVer returns
 * at once. The fields keep their previous values, empty at start, until parseVersionInfo has
 * parsed the fetched text. Readers therefore see new values only after that thread has finished,
 * and nothing tells them when that happens.
 */
package com.fennefen.ble.basic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeBaseHttp {
    private static String VER_URL = "http://updates.example/dl/ble/ble_upgrade.json";

    // 存放蓝牙设备的最新版本和更新文件名称
    public static String LE_VER_WQ = "";
    public static String LE_VER_WQ_FILE = "";
    public static String LE_VER_ZX = "";
    public static String LE_VER_ZX_FILE = "";
    public static String LE_VER_HX = "";
    public static String LE_VER_HX_FILE = "";


    /*	实时查询蓝牙设备的最新版本号
     * 	需在后台异步获取，结果保存在static变量中
     *  其它的请求方法可以读取这个变量以知道最新的版本号。 
     */
    public static void LeGetServerVer() {
        // A new thread is used because Android does not allow network I/O on the main thread.
        // Success and failure are not reported back to the caller.
        new Thread() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                try {
                    URL url = new URL(VER_URL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Each timeout is 8000 ms. When one expires, an IOException is raised and is
                    // handled below like any other network failure.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);

                    // An error status makes getInputStream throw IOException, so parseVersionInfo
                    // is reached only when a response body is readable.
                    InputStream in = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // Lines are joined without separators. This leaves JSON intact, because line
                    // breaks in JSON are only whitespace between tokens.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    parseVersionInfo(response.toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // 关闭连接。
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

        }.start();

    }

    // 将返回的版本信息进行解析，并将结果保存到全局变量中去
    private static void parseVersionInfo(String origString) {
        // Expects a JSON array of objects, each with LeFactory, Version and UpdateFileName. For
        // example, [{"LeFactory":"zx","Version":"2.1","UpdateFileName":"zx.bin"}] sets LE_VER_ZX
        // to 2.1 and LE_VER_ZX_FILE to zx.bin, because the code comparison ignores case.
        if (origString != null) {
            JSONArray verArray;
            try {
                verArray = new JSONArray(origString);

                // Entries with any other code are skipped, and a repeated code overwrites the
                // values from its earlier entry.
                for (int i = 0; i < verArray.length(); i++) {
                    JSONObject verObject = verArray.getJSONObject(i);
                    String fact = verObject.getString("LeFactory");
                    if (fact.equalsIgnoreCase("WQ")) {
                        LE_VER_WQ = verObject.getString("Version");
                        LE_VER_WQ_FILE = verObject.getString("UpdateFileName");
                    } else if (fact.equalsIgnoreCase("ZX")) {
                        LE_VER_ZX = verObject.getString("Version");
                        LE_VER_ZX_FILE = verObject.getString("UpdateFileName");
                    } else if (fact.equalsIgnoreCase("HX")) {
                        LE_VER_HX = verObject.getString("Version");
                        LE_VER_HX_FILE = verObject.getString("UpdateFileName");
                    }
                }
            } catch (JSONException e) {
                // A malformed entry or a missing key ends the loop, but fields already set by
                // earlier entries keep their new values.
                e.printStackTrace();
            }
        }
    }

}
