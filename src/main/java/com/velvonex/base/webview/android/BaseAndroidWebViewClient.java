/*
 * Passes WebView page events on to an ILoadingView. onLoadStart, which loadUrl calls before
 * loading, maps to onLoad, onPageStarted maps to onShow, and onPageFinished maps to onClose. Each
 * call is skipped when no loading view was given.
 */
package com.velvonex.base.webview.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvonex.base.webview.ILoadingView;

import java.util.Map;

public class BaseAndroidWebViewClient extends WebViewClient {

    private final ILoadingView mILoadingView;

    public BaseAndroidWebViewClient(Context context, ILoadingView iLoadingView) {
        this(context, iLoadingView, null);
    }

    /**
     * Only the loading view is stored; the context and map arguments are not kept.
     */
    public BaseAndroidWebViewClient(final Context context, ILoadingView iLoadingView, final Map<String, String> gameResHashMap) {
        mILoadingView = iLoadingView;
    }

    protected boolean isHideWebView() {
        return true;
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

}
