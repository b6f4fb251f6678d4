/*
 * Shows web content in a WebView set up for JavaScript and DOM storage, with mixed content blocked
 * and a full-size loading overlay added as a child view. Loading an http URL through loadUrl makes
 * the paired BaseAndroidWebViewClient call onLoad, which shows the overlay. As the page starts and
 * finishes, the client calls onShow and then onClose, which hides the overlay. A JavaScript bridge
 * object is registered under a default name when none is given. A long press inserts clipboard
 * text into the page, and onDestroy tears the view down.
 */
package com.velvonex.base.webview.android;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velvonex.base.utils.Log;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.webview.BaseWebLoadingView;
import com.velvonex.base.webview.IJsWindow;
import com.velvonex.base.webview.ILoadingView;

import org.json.JSONObject;

/**
 * webView基类
 */
public class BaseAndroidWebView extends WebView implements ILoadingView, View.OnLongClickListener {

    private BaseAndroidWebViewClient mBaseWebViewClient;
    protected Context mContext;
    private BaseJsImpl mJsImpl;
    private BaseWebLoadingView baseWebLoadingView;

    public BaseAndroidWebView(Context context) {
        // The framework view is built on the application context, while the caller's context is
        // kept in mContext for the overlay, the clipboard and the app-info lookup.
        super(context.getApplicationContext());
        this.mContext = context;
        initWebView();
    }


    private void initWebView() {
        // 初始化loading View
        initLoading();
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // 设置webView相关属性
        setDefaultWebSettings();
    }

    /**
     * The default overlay matches the parent in both directions and starts hidden until
     * showLoading runs; subclasses may override this method.
     */
    protected void initLoading() {
        // 设置loading UI
        baseWebLoadingView = new BaseWebLoadingView(mContext);
        baseWebLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        baseWebLoadingView.setVisibility(GONE);
        addView(baseWebLoadingView);
    }


    /**
     * 加载url
     * url 需要加载的地址
     */
    @Override
    public void loadUrl(String url) {
        // Null or empty URLs are logged and dropped before they reach the framework.
        if (url == null || url.isEmpty()) {
            Log.e(getClass().getSimpleName() + " loadUrl error, url can not be null");
            return;
        }
        Log.s(getClass().getSimpleName() + " loadUrl, url is " + url);
        // The prefix check matches both http and https, so only web URLs show the overlay; a
        // javascript: or file: URL loads without it.
        if (url.startsWith("http") && mBaseWebViewClient != null) {
            mBaseWebViewClient.onLoadStart();
        }
        super.loadUrl(url);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object javascriptObject, String interfaceName) {
        // A null or empty name falls back to "unionMessage", which is always the name used by the
        // one-argument overload.
        super.addJavascriptInterface(javascriptObject, TextUtils.isEmpty(interfaceName) ? "unionMessage" : interfaceName);
    }

    public void addJavascriptInterface(Object javascriptObject) {
        addJavascriptInterface(javascriptObject, "");
    }

    public void addJsInterface() {
        addJsInterface(null);
    }

    /**
     * setJsImpl must be called first, because mJsImpl has no default value; a null window is
     * passed on to the bridge object as it is.
     */
    public void addJsInterface(IJsWindow mIJsWindow) {
        mJsImpl.setJsWindow(mIJsWindow);
        addJavascriptInterface(mJsImpl);
    }

    public void setJsImpl(BaseJsImpl baseJs) {
        mJsImpl = baseJs;
    }

    private void setDefaultWebSettings() {
        // The client gets this view as its ILoadingView, which ties loadUrl and the page callbacks
        // to the overlay.
        mBaseWebViewClient = new BaseAndroidWebViewClient(mContext, this);
        setLongClickable(true);
        setOnLongClickListener(this);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUseWideViewPort(true);//调整图片适合webView的大小
        webSettings.setLoadWithOverviewMode(true);
        //该方法是调整网页字体大小显示问题的
        webSettings.setTextZoom(100);

        // The page does not take initial focus, and the view itself is not focusable.
        webSettings.setNeedInitialFocus(false);
        setFocusable(false);

        webSettings.setDomStorageEnabled(true);
        // Remote debugging of web contents is switched on only when the app is built debuggable.
        if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // HTTP sub-resources on an HTTPS page are refused.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        setWebViewClient(mBaseWebViewClient);
    }

    @Override
    public void onLoad() {
        Log.d("loadView onLoad by " + getClass().getSimpleName());
        showLoading();
    }

    @Override
    public void onShow() {
        Log.d("loadView onShow by " + getClass().getSimpleName());
    }

    @Override
    public void onClose() {
        Log.d("loadView onClose by " + getClass().getSimpleName());
        closeLoading();
    }

    protected void showLoading() {
        if (baseWebLoadingView != null) {
            baseWebLoadingView.show();
        }
    }

    protected void closeLoading() {
        if (baseWebLoadingView != null) {
            baseWebLoadingView.close();
        }
    }

    /**
     * 销毁
     */
    public void onDestroy() {
        // The page is blanked and the clients are dropped first, so later page events no longer
        // reach the overlay during teardown; any exception is logged rather than thrown.
        try {
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            setWebViewClient(null);
            setWebChromeClient(null);
            clearHistory();
            ViewParent parent = getParent();
            // The view leaves its parent before destroy is called.
            if (parent != null) {
                ((ViewGroup) parent).removeView(this);
            }
            stopLoading();
            removeAllViews();
            destroy();
        } catch (Exception e) {
            Log.e("onDestroy webView error " + e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the first clip item is used, and it is inserted at the page's current editable
        // position through execCommand.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence clipText = clip.getItemAt(0).getText();
            // An item without text, such as a link or an image, is not pasted.
            if (clipText != null) {
                String text = clipText.toString();
                Log.d("onLongClick text is " + text);
                // 剪贴板内容作为转义后的JS字符串传入
                String script = "document.execCommand('insertText', false, " + JSONObject.quote(text) + ")";
                evaluateJavascript(script, null);
            }
        }
        // Returning false leaves the long press unconsumed, so the WebView's own handling still
        // runs.
        return false;
    }

}
