/*
 * A WebView subclass that configures the engine at construction, shows a full-size loading overlay
 * while web pages load, and pastes clipboard text into the page on a long press. The constructor
 * adds the overlay first, then applies settings, which get the view client and chrome client from
 * overridable factory methods. loadUrl starts the loading cycle through the client's onLoadStart,
 * which reaches onLoad and shows the overlay. When the page finishes, onClose hides the overlay
 * and copies the page title into an optional TextView. The JavaScript bridge is added only when a
 * caller invokes addJsInterface, and onDestroy tears the view down.
 */
package com.velvonex.base.webview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvonex.base.utils.Log;
import com.velvonex.base.webview.entity.WebExtendEntity;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * 基础WebView
 */
public class BaseWebView extends WebView implements ILoadingView, View.OnLongClickListener {
    protected WebExtendEntity webExtendEntity;
    /**
     * The caller's context, used for the overlay, the clients, the JS bridge and the clipboard;
     * the superclass is given the application context instead.
     */
    protected Context mContext;
    /**
     * Kept so loadUrl can signal onLoadStart; it is null until setDefaultWebSettings assigns it
     * from the factory method.
     */
    private BaseWebViewClient mBaseWebViewClient;
    private BaseWebLoadingView baseWebLoadingView;
    private TextView mTitleTv;
    public BaseWebView(Context context) {
        super(context.getApplicationContext());
        mContext = context;
        initWebView();
    }

    /**
     * The overlay is created before the settings, so it exists by the time the clients can call
     * showLoading or closeLoading.
     */
    private void initWebView() {
        initLoading();
        //不显示滚动轴
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        //首先进行webView设置
        setDefaultWebSettings();
    }

    /**
     * The overlay is a full-size child of this view and stays hidden until showLoading; subclasses
     * may override this, which is why showLoading and closeLoading check for null.
     */
    protected void initLoading() {
        baseWebLoadingView =  new BaseWebLoadingView(mContext);
        baseWebLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        baseWebLoadingView.setVisibility(View.GONE);
        addView(baseWebLoadingView);
    }

    @Override
    public void loadUrl(String url) {
        // A null or empty URL is logged and dropped, so it never reaches the engine.
        if (url == null || url.isEmpty()) {
            Log.e(getClass().getSimpleName() + " loadUrl error, url can not be null");
            return;
        }
        Log.s(getClass().getSimpleName() + " loadUrl, url is " + url);
        if ((url.startsWith("http") && mBaseWebViewClient != null)) {
            mBaseWebViewClient.onLoadStart();
        }
        super.loadUrl(url);
    }

    @Override
    public void addJavascriptInterface(Object javascriptObject, String interfaceName) {
        // A null or empty interface name falls back to "unionMessage".
        super.addJavascriptInterface(javascriptObject, TextUtils.isEmpty(interfaceName) ? "unionMessage" : interfaceName);
    }

    /**
     * Passing "" sends the object through the override above, so it is registered as
     * "unionMessage".
     */
    public void addJavascriptInterface(Object value) {
        addJavascriptInterface(value, "");
    }

    public void addJsInterface() {
        addJsInterface(null);
    }

    /**
     * The bridge object comes from getJsImpl, which subclasses can replace; the no-argument form
     * passes a null window.
     */
    public void addJsInterface(IJsWindow iJsWindow) {
        BaseJsImpl jsImpl = getJsImpl();
        jsImpl.setJsWindow(iJsWindow);
        addJavascriptInterface(jsImpl);
    }

    protected BaseJsImpl getJsImpl() {
        return new BaseJsImpl(mContext, this);
    }

    private void setDefaultWebSettings() {
        //响应长按事件
        setLongClickable(true);
        setOnLongClickListener(this);
        WebSettings mWebSettings = this.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Wide viewport plus overview mode makes the engine honour the page's viewport tag and
        // zoom out to fit the page width.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        // A fixed 100 percent text zoom keeps page text from following the system font-size
        // setting.
        mWebSettings.setTextZoom(100);
        mWebSettings.setNeedInitialFocus(false);
        this.setFocusable(false);
        mWebSettings.setDomStorageEnabled(true);

        // Remote content debugging is switched on only when the app is built as debuggable.
        if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        // The engine's settings take the platform's mode values: a secure page loads nothing over
        // plain HTTP.
        mWebSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Both clients come from public factory methods, so a subclass override runs during this
        // superclass constructor.
        mBaseWebViewClient = getCustomWebViewClient(mContext);
        setWebViewClient(mBaseWebViewClient);
        setWebChromeClient(getCustomWebChromeClient(mContext));
    }

    public BaseWebViewClient getCustomWebViewClient(Context context) {
        return new BaseWebViewClient(context, this);
    }

    public BaseWebChromeClient getCustomWebChromeClient(Context context) {
        return new BaseWebChromeClient(context);
    }

    public void setWebExtendEntity(WebExtendEntity webExtendEntity) {
        this.webExtendEntity = webExtendEntity;
    }

    public WebExtendEntity getWebExtendEntity() {
        return webExtendEntity;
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

    /**
     * Called when a page finishes: the overlay is hidden and the page title goes into the TextView
     * set through setTitleTv, if there is one.
     */
    @Override
    public void onClose() {
        Log.d("loadView onClose by " + getClass().getSimpleName());
        closeLoading();
        if (mTitleTv != null) {
            mTitleTv.setText(getTitle());
        }
    }


    public void setTitleTv(TextView mTitleTv) {
        this.mTitleTv = mTitleTv;
    }

    /**
     * loading动画显示
     */
    protected void showLoading() {
        if(baseWebLoadingView != null) {
            baseWebLoadingView.show();
        }
    }

    /**
     * loading动画隐藏
     */
    protected void closeLoading() {
        if(baseWebLoadingView != null) {
            baseWebLoadingView.close();
        }
    }

    /**
     * Teardown blanks the page, detaches both clients so no further callbacks arrive, and removes
     * the view from its parent before destroy; any exception is logged rather than thrown.
     */
    public void onDestroy() {
        try {
            this.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.setWebViewClient(null);
            this.setWebChromeClient(null);
            this.clearHistory();
            ViewParent parent = this.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this);
            }
            this.stopLoading();
            this.removeAllViews();
            this.destroy();
        } catch (Exception e) {
            Log.e("onDestroy webView error " + e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the first clipboard item is used, and only when it has text.
        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cmb.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            CharSequence clipText = clipData.getItemAt(0).getText();
            if (clipText != null) {
                String text = clipText.toString();
                Log.d("onLongClick text is " + text);
                // escape the clipboard text for a single-quoted JS string literal
                String escaped = text.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                // insertText types the text into whichever editable element has focus in the page;
                // the null callback discards the result.
                evaluateJavascript("document.execCommand('insertText', false, '" + escaped + "')", null);
            }
        }
        // Returning false leaves the long click unconsumed, so default handling still runs.
        return false;
    }

}
