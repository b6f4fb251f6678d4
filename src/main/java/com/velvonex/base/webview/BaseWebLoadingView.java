/*
 * Overlay view that inflates the loading layout into itself as its children; show and close only
 * toggle visibility, and GONE also gives up its layout space.
 */
package com.velvonex.base.webview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velvonex.base.utils.ResourceUtils;

/**
 * 网页加载中的 loading 视图，盖在网页上方
 */
public class BaseWebLoadingView extends FrameLayout {

    public BaseWebLoadingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("jh_base_webview_loading"), this, true);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void close() {
        setVisibility(GONE);
    }
}
