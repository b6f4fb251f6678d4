/*
 * Web page chrome callbacks for the embedded web view: file selection requests go to the shared
 * WebImageChooserHelper instance, and received titles are logged after the default handling.
 */
package com.velvonex.base.webview;

import android.content.Context;
import android.net.Uri;

import com.velvonex.base.utils.Log;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 基础WebChromeClient：网页选择文件交给 WebImageChooserHelper
 */
public class BaseWebChromeClient extends WebChromeClient {
    public BaseWebChromeClient(Context context) {
    }

    /**
     * Returning true tells the web view the request is handled, so the helper now owns
     * filePathCallback and must eventually invoke it.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        WebImageChooserHelper.getInstance().onShowFileChooser(filePathCallback);
        return true;
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        Log.d(getClass().getSimpleName() + " onReceivedTitle, title is " + title);
    }
}
