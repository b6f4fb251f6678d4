/*
 * Every request runs on the ThreadPoolUtil pool through request and execute, and the
 * ResponseResult is then handed to the callback on the UI thread. post, get and postOtherRequest
 * only build the URL and body. execute opens the connection, parse reads code, msg and data, and
 * convert shapes the data. Any failure along the way, including a non-200 status or a body that is
 * not a JSON object, ends as a result with code 0 and an error message rather than an exception.
 */
package com.velvonex.base.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.ThreadPoolUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HttpURLConnection 请求：在后台线程发送，应答解析为 ResponseResult 后在主线程回调。
 * POST 的请求体为参数的 JSON，GET 的参数拼在地址后；应答 data 按 dataType 解析
 * （String 为 data 的原文，JSONObject / JSONArray 为 org.json 对象，其他类型用 Gson）。
 */
public class HttpHelper {
    private static final int TIMEOUT = 15000;
    private static final Gson GSON = new Gson();

    private HttpHelper() {
    }

    public static <T> void post(String url, Map<String, Object> params, Type dataType, HttpCallBack<T> callBack) {
        request("POST", url, GSON.toJson(params), dataType, callBack);
    }

    public static <T> void get(String url, Map<String, Object> params, Type dataType, HttpCallBack<T> callBack) {
        StringBuilder sb = new StringBuilder(url);
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // The separator is ? for the first parameter unless the URL already has one, and &
                // after that. Example: url a/b with {x=1, y=z w} becomes a/b?x=1&y=z+w, because
                // URLEncoder turns spaces into +.
                sb.append(sb.indexOf("?") < 0 ? "?" : "&");
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            // If encoding throws, the URL keeps the parameters appended before the failure and is
            // still sent.
            e.printStackTrace();
        }
        request("GET", sb.toString(), null, dataType, callBack);
    }

    /**
     * 页面发起的请求：参数原样发送，不加 SDK 的公共参数。
     * labelBody 不为空时参数放在该名字下发送，extraParam 不为空时作为查询串拼在地址后；data 以原文回调。
     */
    public static void postOtherRequest(String url, TreeMap<String, Object> params, String labelBody, String extraParam,
                                        HttpCallBack<String> callBack) {
        String body;
        if (TextUtils.isEmpty(labelBody)) {
            body = GSON.toJson(params);
        } else {
            // Example: labelBody "req" with {a=1} sends {"req":{"a":1}} instead of {"a":1}.
            JsonObject labeled = new JsonObject();
            labeled.add(labelBody, GSON.toJsonTree(params));
            body = labeled.toString();
        }
        if (!TextUtils.isEmpty(extraParam)) {
            // extraParam is appended as given, with no encoding, after ? or & depending on whether
            // the URL already has a query.
            url = url + (url.contains("?") ? "&" : "?") + extraParam;
        }
        request("POST", url, body, String.class, callBack);
    }

    private static <T> void request(final String method, final String url, final String body, final Type dataType,
                                    final HttpCallBack<T> callBack) {
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ResponseResult<T> result = execute(method, url, body, dataType);
                // With no callback, the request still runs and only the UI-thread hop is skipped.
                if (callBack == null) {
                    return;
                }
                ThreadPoolUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFinished(result);
                    }
                });
            }
        });
    }

    private static <T> ResponseResult<T> execute(String method, String url, String body, Type dataType) {
        Log.s("http " + method + " " + url + (body == null ? "" : " " + body));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            // Only requests with a body write one. GET passes null, so no output stream is opened.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int httpCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns here with code 0 and
            // no body read.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                return new ResponseResult<>(0, "http error " + httpCode, null);
            }
            String text;
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                text = bos.toString("UTF-8");
            }
            Log.s("http answer " + url + " " + text);
            return parse(text, dataType);
        } catch (Exception e) {
            Log.e("http " + method + " " + url + " failed: " + e);
            // Some exceptions have a null message, so toString is used instead to keep msg
            // non-null.
            return new ResponseResult<>(0, e.getMessage() != null ? e.getMessage() : e.toString(), null);
        } finally {
            // disconnect runs on every path, including the early return and the exception path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static <T> ResponseResult<T> parse(String text, Type dataType) throws Exception {
        // Throws if the text is not a JSON object. The exception propagates to execute, which
        // turns it into a code 0 result.
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        // A missing code counts as 0, the failure code. getAsInt throws if code is not numeric.
        int code = json.has("code") ? json.get("code").getAsInt() : 0;
        // A missing or JSON-null msg becomes the empty string.
        String msg = json.has("msg") && !json.get("msg").isJsonNull() ? json.get("msg").getAsString() : "";
        JsonElement data = json.get("data");
        return new ResponseResult<>(code, msg, HttpHelper.<T>convert(data, dataType));
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(JsonElement data, Type dataType) throws Exception {
        // Absent or null data yields null for every dataType, so callers must check getData.
        if (data == null || data.isJsonNull()) {
            return null;
        }
        if (dataType == String.class) {
            // A primitive gives its plain text and anything else gives its JSON text: data "abc"
            // yields abc, and data {"a":1} yields {"a":1}.
            return (T) (data.isJsonPrimitive() ? data.getAsString() : data.toString());
        }
        if (dataType == JSONObject.class) {
            return (T) new JSONObject(data.toString());
        }
        if (dataType == JSONArray.class) {
            return (T) new JSONArray(data.toString());
        }
        // Any other type is mapped by Gson. A mismatch throws, and execute turns that into a code
        // 0 result.
        return GSON.fromJson(data, dataType);
    }
}
