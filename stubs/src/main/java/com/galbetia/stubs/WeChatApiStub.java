// Stand-in for WeChat's device API: a small HTTP server on 127.0.0.1 that answers the calls the
// bridge makes, from (openid, device id) bindings kept in memory. It is not WeChat; it serves
// runs and tests on a machine that cannot reach WeChat.
package com.galbetia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * WeChat's device API on 127.0.0.1, with one valid access token, one valid ticket and the devices
 * WeChat has authorised.
 */
public class WeChatApiStub {
    private final HttpServer server;
    private final String token;
    private final String ticket;
    private final Set<String> authorised;
    private final Set<List<String>> bindings = new LinkedHashSet<List<String>>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * @param port      The port to serve on
     * @param token     The valid access token
     * @param ticket    The valid ticket
     * @param deviceIds The ids of the devices WeChat has authorised
     */
    public WeChatApiStub(int port, String token, String ticket, String... deviceIds) throws IOException {
        this.token = token;
        this.ticket = ticket;
        this.authorised = new HashSet<String>(Arrays.asList(deviceIds));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/device/", this::handle);
    }

    /**
     * Serve until {@link #stop()}.
     */
    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return The paths of the requests served so far, in order
     */
    public List<String> requests() {
        return requests;
    }

    /**
     * Serve until the process is stopped.
     *
     * @param args port, access token, ticket, then the authorised device ids
     */
    public static void main(String[] args) throws IOException {
        new WeChatApiStub(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length)).start();
        System.out.println("WeChat device API stand-in on http://localhost:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String answer;
        synchronized (this) {
            answer = answer(path, query, JSONObject.fromObject(body.size() > 0 ? body.toString("UTF-8") : "{}")).toString();
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        if (!token.equals(query.get("access_token"))) {
            return result(40001, "invalid credential");
        }
        switch (path) {
            case "/device/bind":
            case "/device/unbind":
            case "/device/compel_bind":
            case "/device/compel_unbind":
                return bind(path.contains("compel_"), path.endsWith("unbind"), body);
            case "/device/create_qrcode":
                JSONArray codes = new JSONArray();
                for (Object deviceId : body.getJSONArray("device_id_list")) {
                    if (!authorised.contains(deviceId)) {
                        return result(-1, "device not authorized: " + deviceId);
                    }
                    JSONObject code = new JSONObject();
                    code.put("device_id", deviceId);
                    code.put("ticket", "qrticket-" + deviceId);
                    codes.add(code);
                }
                JSONObject qrCodes = result(0, "ok");
                qrCodes.put("device_num", codes.size());
                qrCodes.put("code_list", codes);
                return qrCodes;
            case "/device/get_bind_device":
                return list("device_list", 0, query.get("openid"));
            case "/device/get_openid":
                return list("open_id", 1, query.get("device_id"));
            case "/device/get_stat":
                JSONObject stat = result(0, "ok");
                stat.put("status", authorised.contains(query.get("device_id")) ? 1 : 0);
                return stat;
            default:
                return result(-1, "unknown api: " + path);
        }
    }

    private JSONObject bind(boolean compel, boolean unbind, JSONObject body) {
        List<String> binding = Arrays.asList(body.optString("openid"), body.optString("device_id"));
        String errmsg = "ok";
        if (!compel && !ticket.equals(body.optString("ticket"))) {
            errmsg = "invalid ticket";
        } else if (!unbind && !authorised.contains(binding.get(1))) {
            errmsg = "device not authorized";
        } else if (unbind && !bindings.remove(binding)) {
            errmsg = "not exist";
        } else if (!unbind) {
            bindings.add(binding);
        }
        JSONObject answer = new JSONObject();
        answer.put("base_resp", result("ok".equals(errmsg) ? 0 : -1, errmsg));
        return answer;
    }

    /**
     * The other side of every binding whose side {@code side} (0 openid, 1 device id) is {@code id}.
     */
    private JSONObject list(String name, int side, String id) {
        List<String> others = new ArrayList<String>();
        for (List<String> binding : bindings) {
            if (binding.get(side).equals(id)) {
                others.add(binding.get(1 - side));
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("resp_msg", JSONObject.fromObject("{\"ret_code\":0,\"error_info\":\"ok\"}"));
        answer.put(name, others);
        return answer;
    }

    private static JSONObject result(int errcode, String errmsg) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", errcode);
        answer.put("errmsg", errmsg);
        return answer;
    }
}
