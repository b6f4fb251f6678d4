/*
 * Maps the engine's page callbacks onto an ILoadingView. BaseWebView.loadUrl calls onLoadStart,
 * which maps to onLoad; page start maps to onShow, and page finish maps to onClose. With a null
 * loading view, each of these does nothing.
 */
package com.velvonex.base.webview;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

/**
 * 基础webviewclient
 */
public class BaseWebViewClient extends WebViewClient {
    private final ILoadingView mILoadingView;
    public BaseWebViewClient(Context context, ILoadingView iLoadingView) {
        this(context, iLoadingView, null);
    }
    public BaseWebViewClient(Context context, ILoadingView iLoadingView, Map<String, String> gameResHashMap) {
        this.mILoadingView = iLoadingView;
    }
    public void onLoadStart() {
        if (mILoadingView != null) {
            mILoadingView.onLoad();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mILoadingView != null) {
            mILoadingView.onShow();
        }
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mILoadingView != null) {
            mILoadingView.onClose();
        }
    }

    /**
     * The base client returns true; SimpleWebView's client overrides it to return false.
     */
    protected boolean isHideWebView() {
        return true;
    }
}
