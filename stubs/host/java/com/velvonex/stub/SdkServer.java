package com.velvonex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK maker's server (sign-in, billing, pop-ups, float menu), not the real service:
 * a com.sun.net.httpserver on 127.0.0.1 with its state in memory and the operator content (config
 * switches and URLs, user profile defaults, pop-ups, float menu, download size) read from
 * sdk_server_data.json beside it, where "{domain}" stands for this server's base URL.
 * Every answer is {"code":1|0,"msg":...,"data":...}, computed from the request and the state.
 * Billing never completes by itself: only test code marks an order paid (markPaid) or adds an owned
 * purchase (addOwnedPurchase). Test code may also change the operator content through data().
 */
public class SdkServer {
    public static final int PORT = 28451;

    private HttpServer mServer;
    private String mDomain;
    private JsonObject mData;
    private int mSequence;
    private final Map<String, JsonObject> mAccounts = new HashMap<>();      // account -> {password, user_id}
    private final Map<String, JsonObject> mUsers = new HashMap<>();         // user_id -> profile
    private final Map<String, String> mCodes = new HashMap<>();             // authorize code -> user_id
    private final Map<String, String> mTokens = new HashMap<>();            // access token -> user_id
    private final Map<String, JsonObject> mOrders = new HashMap<>();        // number -> order
    private final Map<String, JsonArray> mOwned = new HashMap<>();          // user_id -> owned purchases
    private final Map<String, List<JsonObject>> mReceived = new HashMap<>(); // path -> request params

    /**
     * Starts listening on 127.0.0.1:port with the operator content freshly read from the data file.
     */
    public synchronized SdkServer start(int port) throws IOException {
        mDomain = "http://127.0.0.1:" + port + "/";
        try (InputStream is = SdkServer.class.getResourceAsStream("/sdk_server_data.json")) {
            mData = JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{domain}", mDomain)).getAsJsonObject();
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The operator content (config, user_profile, popup, float, download_size); changes apply to later answers. */
    public synchronized JsonObject data() {
        return mData;
    }

    /** The params of every request received on a path (e.g. "sdk/heartbeat"), oldest first. */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(mReceived.getOrDefault(path, new ArrayList<>()));
    }

    /** Marks an order completed, as the payment channel's notice would. */
    public synchronized void markPaid(String number) {
        mOrders.get(number).addProperty("completed", 1);
    }

    /** Gives a user an owned purchase (subscription) of the product until the date. */
    public synchronized void addOwnedPurchase(String userId, String productId, String expirationDate) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("productId", productId);
        purchase.addProperty("expirationDate", expirationDate);
        mOwned.computeIfAbsent(userId, k -> new JsonArray()).add(purchase);
    }

    /**
     * What the game's server does with the authorize code (also served as POST game/code/exchange):
     * {"access_token", "user_id", "unique_id"}, or null for an unknown or used code.
     */
    public synchronized JsonObject exchangeAuthorizeCode(String code) {
        String userId = mCodes.remove(code);
        if (userId == null) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("user_id", userId);
        answer.addProperty("unique_id", mUsers.get(userId).get("unique_id").getAsString());
        return answer;
    }

    /** Login (registering an unknown account) and code exchange in one: the exchange answer, or null when refused. */
    public synchronized JsonObject signIn(String account, String password) {
        JsonObject params = new JsonObject();
        params.addProperty("account", account);
        params.addProperty("password", password);
        JsonObject answer = login(params);
        return answer.get("code").getAsInt() == 1
                ? exchangeAuthorizeCode(answer.getAsJsonObject("data").get("authorize_code").getAsString()) : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        JsonObject params = readParams(exchange);
        if (path.startsWith("download/")) {
            byte[] file = new byte[mData.get("download_size").getAsInt()];
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(file);
            }
            return;
        }
        JsonObject answer;
        synchronized (this) {
            mReceived.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
            answer = answer(path, params);
        }
        byte[] body = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private JsonObject readParams(HttpExchange exchange) throws IOException {
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bos);
        String body = bos.toString(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    private JsonObject answer(String path, JsonObject params) {
        if (path.equals("sdk/init")) {
            return params.has("device") && params.has("app_id") ? ok(mData.get("config")) : fail("missing device info");
        } else if (path.equals("sdk/login")) {
            return login(params);
        } else if (path.equals("game/code/exchange")) {
            JsonObject exchanged = exchangeAuthorizeCode(text(params, "authorize_code"));
            return exchanged == null ? fail("invalid authorize code") : ok(exchanged);
        } else if (path.equals("sdk/event/upload")) {
            return params.has("events") && params.getAsJsonArray("events").size() > 0 ? ok(JsonNull.INSTANCE) : fail("no events");
        }
        // the rest needs a valid access token ("token" for the pages' own requests)
        String userId = mTokens.get(params.has("access_token") ? text(params, "access_token") : text(params, "token"));
        if (path.equals("sdk/popup/list")) {
            JsonArray popups = new JsonArray();
            for (JsonElement popup : mData.getAsJsonArray("popup")) {
                if (popup.getAsJsonObject().get("type").getAsString().equals(text(params, "type"))) {
                    popups.add(popup);
                }
            }
            JsonObject data = new JsonObject();
            data.add("popup", popups);
            return ok(data);
        } else if (!path.startsWith("sdk/") && !path.startsWith("h5/")) {
            return null;
        } else if (userId == null) {
            return fail("invalid access token");
        }
        switch (path) {
            case "sdk/login/token":
                return ok(authorizeCode(userId));
            case "sdk/user/info":
                return ok(mUsers.get(userId));
            case "sdk/logout":
            case "sdk/heartbeat":
                return ok(JsonNull.INSTANCE);
            case "sdk/role/report":
                int type = params.has("type") ? params.get("type").getAsInt() : 0;
                return type >= 1 && type <= 3 && !text(params, "role_id").isEmpty()
                        ? ok(JsonNull.INSTANCE) : fail("invalid role report");
            case "sdk/order/create":
                return createOrder(userId, params);
            case "sdk/order/status":
                JsonArray status = new JsonArray();
                for (JsonElement number : params.getAsJsonArray("numbers")) {
                    JsonObject order = mOrders.get(number.getAsString());
                    if (order != null && order.get("user_id").getAsString().equals(userId)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("number", number.getAsString());
                        item.add("completed", order.get("completed"));
                        status.add(item);
                    }
                }
                return ok(status);
            case "sdk/order/owned":
                return ok(mOwned.getOrDefault(userId, new JsonArray()));
            case "sdk/float/data":
                return ok(mData.get("float"));
            default:
                // a page's request (h5/...): the user and what was asked, echoed back
                JsonObject data = new JsonObject();
                data.addProperty("uri", path);
                data.addProperty("user_id", userId);
                data.add("params", params);
                return path.startsWith("h5/") ? ok(data) : null;
        }
    }

    private JsonObject login(JsonObject params) {
        String account = text(params, "account");
        String password = text(params, "password");
        if (account.isEmpty() || password.isEmpty()) {
            return fail("account and password are required");
        }
        JsonObject known = mAccounts.get(account);
        if (known == null) {
            String userId = String.valueOf(100000 + mAccounts.size() + 1);
            known = new JsonObject();
            known.addProperty("password", password);
            known.addProperty("user_id", userId);
            mAccounts.put(account, known);
            JsonObject profile = mData.getAsJsonObject("user_profile").deepCopy();
            profile.addProperty("user_id", userId);
            profile.addProperty("user_name", account);
            profile.addProperty("unique_id", UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).toString());
            mUsers.put(userId, profile);
        } else if (!known.get("password").getAsString().equals(password)) {
            return fail("wrong password");
        }
        return ok(authorizeCode(known.get("user_id").getAsString()));
    }

    private JsonObject authorizeCode(String userId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        mCodes.put(code, userId);
        JsonObject data = new JsonObject();
        data.addProperty("authorize_code", code);
        return data;
    }

    private JsonObject createOrder(String userId, JsonObject params) {
        if (text(params, "product_id").isEmpty() || !params.has("money") || params.get("money").getAsInt() <= 0) {
            return fail("invalid order");
        }
        String number = "VX" + (++mSequence);
        JsonObject order = params.deepCopy();
        order.addProperty("user_id", userId);
        order.addProperty("completed", 0);
        mOrders.put(number, order);
        JsonObject data = new JsonObject();
        data.addProperty("number", number);
        data.addProperty("pay_url", mDomain + "page/pay.html?number=" + number);
        return ok(data);
    }

    private static String text(JsonObject params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 1);
        answer.addProperty("msg", "success");
        answer.add("data", data == null ? JsonNull.INSTANCE : data);
        return answer;
    }

    private static JsonObject fail(String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        answer.addProperty("msg", msg);
        answer.add("data", JsonNull.INSTANCE);
        return answer;
    }
}
