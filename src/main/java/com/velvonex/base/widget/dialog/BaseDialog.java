/*
 * Template dialog whose onCreate sets the subclass layout and then runs the lookup, view and
 * listener hooks in that fixed order, so each hook can rely on views found by initVariable.
 * Closing through the JS window contract goes through dismiss, which also tears down any web view
 * a subclass stored in mWebView.
 */
package com.velvonex.base.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.velvonex.base.webview.BaseWebView;
import com.velvonex.base.webview.IJsWindow;

/**
 * 基类 Dialog：创建时依次执行 getContentView、initVariable、initView、initListener。
 * 页面通过 JS 调用 close 时关闭；关闭时销毁 mWebView。
 */
public abstract class BaseDialog extends Dialog implements IJsWindow {
    protected Context mContext;
    protected BaseWebView mWebView;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        initVariable();
        initView();
        initListener();
    }

    /**
     * 布局 id
     */
    public abstract int getContentView();

    /**
     * 查找控件
     */
    public abstract void initVariable();

    /**
     * 设置控件内容
     */
    public void initView() {
    }

    /**
     * 设置监听
     */
    public void initListener() {
    }

    @Override
    public void close() {
        dismiss();
    }

    /**
     * The field is cleared after destroying, so a second dismiss finds null and does not destroy
     * the web view again.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mWebView != null) {
            mWebView.onDestroy();
            mWebView = null;
        }
    }
}
