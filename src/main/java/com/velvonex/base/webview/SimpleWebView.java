/*
 * A BaseWebView whose client factory returns a BaseWebViewClient with isHideWebView set to false;
 * everything else is inherited.
 */
package com.velvonex.base.webview;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("ViewConstructor")
public class SimpleWebView extends BaseWebView {
    public SimpleWebView(Context context) {
        super(context);
    }
    @Override
    public BaseWebViewClient getCustomWebViewClient(Context context) {
        return new BaseWebViewClient(context, this) {
            @Override
            protected boolean isHideWebView() {
                return false;
            }
        };
    }
}
