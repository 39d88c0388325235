package com.lannorio.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's server (the other end of ApiService), on 127.0.0.1. It keeps every form
 * a path receives and answers from what it kept: a POST keeps its form and answers how many forms
 * the path holds; a GET answers the "val" of the last form posted to the path; /token/validate
 * accepts an account_data (and server_area) that an earlier form to /token carried, or a token
 * issued at login. /login finds or makes the user of (platform, platform_id) and issues a token;
 * /login/auto accepts a uid with a token issued to it.
 */
public class OasisServer {
    /** The server the last start() started. */
    public static OasisServer INSTANCE;

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> kept = new HashMap<>();

    private OasisServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Starts a server on the port (0: any free port). */
    public static OasisServer start(int port) throws IOException {
        INSTANCE = new OasisServer(port);
        return INSTANCE;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms the path received, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = kept.get(path);
        return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(forms);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                if ("GET".equals(exchange.getRequestMethod())) {
                    List<Map<String, String>> forms = received(path);
                    String val = forms.isEmpty() ? null : forms.get(forms.size() - 1).get("val");
                    reply.put("status", val == null ? "fail" : "ok").put("val", val == null ? null : new JSONObject(val));
                    reply.put("msg", val == null ? "nothing posted to " + path : "");
                } else {
                    Map<String, String> form = parse(read(exchange.getRequestBody()));
                    if ("/token/validate".equals(path)) {
                        boolean known = false;
                        for (Map<String, String> token : received("/token")) {
                            known |= token.get("account_data") != null && token.get("account_data").equals(form.get("account_data"))
                                    && (token.get("server_area") == null || token.get("server_area").equals(form.get("server_area")));
                        }
                        known |= issued.containsKey(form.get("account_data"));
                        reply.put("status", known ? "ok" : "fail").put("msg", known ? "" : "unknown token");
                    }
                    if (path.startsWith("/pay/") || "/verify/code".equals(path)) {
                        pay(path, form, reply);
                    }
                    if (path.startsWith("/login")) {
                        login(path, form, reply);
                    }
                    if (!kept.containsKey(path)) {
                        kept.put(path, new ArrayList<Map<String, String>>());
                    }
                    kept.get(path).add(form);
                    if (!reply.has("status")) {
                        reply.put("status", "ok").put("val", kept.get(path).size());
                    }
                }
            }
        } catch (Exception e) {
            reply = new JSONObject();
            try {
                reply.put("status", "fail").put("msg", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    // Payment: pay info from stubs/pay_info.json, orders kept with the game's extend value, pages
    // of a user's orders, pay callbacks (only a paid one marks its order paid), verification codes.

    private final List<Map<String, String>> orders = new ArrayList<>();

    /** The orders created, oldest first. */
    public synchronized List<Map<String, String>> orders() {
        return new ArrayList<>(orders);
    }

    private void pay(String path, Map<String, String> form, JSONObject reply) throws Exception {
        if ("/pay/info".equals(path)) {
            reply.put("status", "ok").put("val", payInfo());
        } else if ("/pay/order".equals(path)) {
            JSONObject offer = offer(payInfo(), form.get("product_id"));
            if (offer == null) {
                reply.put("status", "fail").put("msg", "unknown product " + form.get("product_id"));
                return;
            }
            Map<String, String> order = new LinkedHashMap<>();
            for (java.util.Iterator<String> keys = offer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                order.put(key, offer.getString(key));
            }
            order.putAll(form);
            order.put("orderId", "OAS" + System.currentTimeMillis() + "-" + (orders.size() + 1));
            order.put("status", "created");
            orders.add(order);
            reply.put("status", "ok").put("val", order.get("orderId"));
        } else if ("/pay/history".equals(path)) {
            List<Map<String, String>> mine = new ArrayList<>();
            for (Map<String, String> order : orders) {
                if (order.get("uid") != null && order.get("uid").equals(form.get("uid"))) {
                    mine.add(0, order);
                }
            }
            int page = Integer.parseInt(form.get("page"));
            int size = Integer.parseInt(form.get("page_size"));
            org.json.JSONArray rows = new org.json.JSONArray();
            for (int i = (page - 1) * size; i >= 0 && i < Math.min(mine.size(), page * size); i++) {
                rows.put(new JSONObject(mine.get(i)));
            }
            reply.put("status", "ok").put("val", new JSONObject().put("page", page)
                    .put("pages", Math.max(1, (mine.size() + size - 1) / size)).put("msg", rows));
        } else if ("/pay/callback".equals(path)) {
            Map<String, String> order = null;
            for (Map<String, String> o : orders) {
                order = o.get("orderId").equals(form.get("oasorderid")) ? o : order;
            }
            String refused = order == null ? "unknown order" : !"1".equals(form.get("orderstatus")) ? "not paid"
                    : form.get("amount") != null && Double.parseDouble(form.get("amount")) != Double.parseDouble(order.get("amount"))
                    ? "amount differs" : null;
            if (refused == null) {
                order.put("status", "paid");
            }
            reply.put("status", refused == null ? "ok" : "fail").put("msg", refused == null ? "" : refused);
        } else if ("/verify/code".equals(path)) {
            form.put("code", String.valueOf(100000 + new java.util.Random().nextInt(900000)));
            reply.put("status", "ok");
        }
    }

    private static JSONObject payInfo() throws Exception {
        return new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs", "pay_info.json")), "UTF-8"));
    }

    /** The offer with that id in the pay info, or null. */
    private static JSONObject offer(JSONObject countries, String id) throws Exception {
        for (java.util.Iterator<String> c = countries.keys(); c.hasNext(); ) {
            JSONObject ways = countries.getJSONObject(c.next()).getJSONObject("payWaysMap");
            for (java.util.Iterator<String> w = ways.keys(); w.hasNext(); ) {
                JSONObject products = ways.getJSONObject(w.next()).getJSONObject("payInfoDetail");
                for (java.util.Iterator<String> p = products.keys(); p.hasNext(); ) {
                    org.json.JSONArray offers = products.getJSONArray(p.next());
                    for (int i = 0; i < offers.length(); i++) {
                        if (offers.getJSONObject(i).getString("id").equals(id)) {
                            return offers.getJSONObject(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Keeps a form {"val": val} on the path, as the desk that runs the server would post it (e.g. the question types). */
    public synchronized void keep(String path, String val) {
        if (!kept.containsKey(path)) {
            kept.put(path, new ArrayList<Map<String, String>>());
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("val", val);
        kept.get(path).add(form);
    }

    /** The uid of each (platform, platform id), the platform of each uid, the uid of each token issued. */
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, String> platforms = new HashMap<>();
    private final Map<String, String> issued = new HashMap<>();

    private void login(String path, Map<String, String> form, JSONObject reply) throws Exception {
        String uid = null;
        String token = form.get("token");
        if ("/login/auto".equals(path)) {
            uid = token != null && issued.containsKey(token) && issued.get(token).equals(form.get("uid")) ? form.get("uid") : null;
        } else if (!isEmpty(form.get("platform")) && !isEmpty(form.get("platform_id")) && !isEmpty(token)) {
            String key = form.get("platform") + "\n" + form.get("platform_id");
            if (!uids.containsKey(key)) {
                uids.put(key, String.valueOf(100001 + uids.size()));
                platforms.put(uids.get(key), form.get("platform"));
            }
            uid = uids.get(key);
            token = java.util.UUID.randomUUID().toString().replace("-", "");
            issued.put(token, uid);
        }
        if (uid == null) {
            reply.put("status", "fail").put("msg", "/login/auto".equals(path) ? "token expired" : "no account");
        } else {
            reply.put("status", "ok").put("val", new JSONObject().put("uid", uid).put("token", token).put("platform", platforms.get(uid)));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
