/*
 * Bridges a WebView page and the SDK through one JavaScript-exposed method. postMessage parses a
 * JSON envelope, then performFunction dispatches on funName on the main thread. The base names
 * close the hosting window, open an app by uri, start GiftPresenter's gift flow, return the saved
 * role, relay an HTTP request, or show the coupon float view. Handlers that answer build a call to
 * the page function named in data.callback and evaluate it in mWebView. Subclasses extend
 * performFunction and may override evaluateJavascript.
 */
package com.velvonex.base.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.velvonex.base.bean.Role;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.base.utils.ThreadPoolUtil;
import com.velvonex.base.webview.presenter.GiftPresenter;
import com.velvonex.plugin.floatmenu.FloatViewManager;

import org.json.JSONObject;

/**
 * 网页与 SDK 之间的桥：页面调用 postMessage({"funName": ..., "data": {...}})，
 * 在主线程执行 performFunction(funName, data)，结果通过 onCallback 回给页面。
 */
public class BaseJsImpl {
    /**
     * Used to start activities, and passed to GiftPresenter and FloatViewManager.
     */
    protected Context mContext;
    private BaseWebView mWebView;
    /**
     * Set by the window that hosts the page. Without it, close does nothing.
     */
    private IJsWindow mJsWindow;

    public BaseJsImpl(Context context) {
        mContext = context;
    }

    public BaseJsImpl(Context context, BaseWebView webView) {
        mContext = context;
        mWebView = webView;
    }

    public void setWebView(BaseWebView webView) {
        mWebView = webView;
    }

    public void setJsWindow(IJsWindow jsWindow) {
        mJsWindow = jsWindow;
    }

    /**
     * 页面唯一入口，message 为 {"funName": 方法名, "data": 参数}。
     * 页面在 JS 线程调用，切到主线程执行；data 缺失时为空对象。
     */
    @JavascriptInterface
    public void postMessage(String message) {
        Log.d(getClass().getSimpleName() + " postMessage: " + message);
        final String funName;
        final JSONObject data;
        try {
            JSONObject jsonObject = new JSONObject(message);
            // optString gives "" for a missing funName, so the switch never sees null, and the
            // default branch just logs it.
            funName = jsonObject.optString("funName");
            JSONObject optData = jsonObject.optJSONObject("data");
            // Missing or non-object data becomes an empty object, so handlers can read keys from
            // it without null checks.
            data = optData == null ? new JSONObject() : optData;
        } catch (Exception e) {
            // Malformed JSON is logged and dropped, and the page gets no reply.
            Log.e("postMessage error: " + e);
            return;
        }
        // JavascriptInterface methods are called on a WebView background thread, while WebView and
        // view work must happen on the main thread.
        ThreadPoolUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                performFunction(funName, data);
            }
        });
    }

    /**
     * 基础方法，子类先调用 super 再处理自己的方法名；未知的方法名只记日志
     */
    protected void performFunction(String funName, JSONObject data) {
        switch (funName) {
            case "close":
                callExit();
                break;
            case "openApp":
                openApp(data.optString("url"));
                break;
            case "getGift":
                new GiftPresenter(this).getGift(mContext, data);
                break;
            case "sendRoleInfo":
                sendRoleInfo(data);
                break;
            case "sendRequest":
                sendRequestByAction(data);
                break;
            case "showCoupon":
                FloatViewManager.getInstance(mContext).showCoupon();
                break;
            default:
                Log.d(getClass().getSimpleName() + " performFunction, not a base function: " + funName);
                break;
        }
    }

    /**
     * 关闭承载网页的窗口
     */
    protected void callExit() {
        if (mJsWindow != null) {
            mJsWindow.close();
        }
    }

    /**
     * 用 uri 打开对应的应用
     */
    public void openApp(String uri) {
        Log.d("openApp, uri is " + uri);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // NEW_TASK allows starting from a non-activity context. Only ActivityNotFoundException
            // is caught; other failures from startActivity propagate.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("openApp error: " + e);
        }
    }

    /**
     * 把当前角色信息回给页面
     */
    protected void sendRoleInfo(JSONObject data) {
        Role role = RoleManager.getInstance().getRole();
        // Sends "{}" when no role has been set, so the page always receives a JSON object string.
        onCallback(data.optString("callback"), role == null ? "{}" : new Gson().toJson(role));
    }

    /**
     * 按页面给的 uri 和 body 请求服务端，成功回 data，失败回错误信息
     */
    protected void sendRequestByAction(JSONObject data) {
        final String callback = data.optString("callback");
        HttpHelperUtils.sendRequest(data.optString("uri"), data.optJSONObject("body"), new HttpCallBack<String>() {
            @Override
            public void onFinished(ResponseResult<String> responseResult) {
                // A status code of 1 counts as success and sends the response data. Otherwise the
                // message goes through the same callback, so the page must tell the two apart
                // itself.
                if (responseResult.getStatusCode() == 1) {
                    onCallback(callback, responseResult.getData());
                } else {
                    onCallback(callback, responseResult.getMessage());
                }
            }
        });
    }

    /**
     * 调用页面的 callback 方法，result 作为字符串参数（null 时传 null）
     */
    protected void onCallback(String callback, String result) {
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        // JSONObject.quote turns result into a quoted, escaped string literal. For example, result
        // {"a":1} with callback cb gives cb("{\"a\":1}"), so the page receives a string to parse,
        // not an object.
        final String script = callback + "(" + (result == null ? "null" : JSONObject.quote(result)) + ")";
        Log.d("onCallback: " + script);
        // Moves evaluation onto the main thread, as WebView calls require, whatever thread
        // onCallback is called on.
        ThreadPoolUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script);
            }
        });
    }

    /**
     * 在页面中执行脚本，子类可换成其它 WebView
     */
    protected void evaluateJavascript(String script) {
        if (mWebView != null) {
            // The null result callback means the script's return value is ignored. With no web
            // view set, replies are dropped.
            mWebView.evaluateJavascript(script, null);
        }
    }
}
