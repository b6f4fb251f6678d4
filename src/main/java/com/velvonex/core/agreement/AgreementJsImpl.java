/*
 * JS bridge for the agreement page shown in a system WebView. performFunction lets the base bridge
 * handle every call first, then acts on agree by storing consent, notifying the listener held by
 * AgreementAction and calling callExit. Script calls back to the page go only through the web view
 * set with setAndroidWebView.
 */
package com.velvonex.core.agreement;

import android.content.Context;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.webview.android.BaseAndroidWebView;

import org.json.JSONObject;

/**
 * 协议页面的 JS 桥：页面调用 agree 时记下同意和当前隐私协议地址，回调同意并关闭弹窗
 */
public class AgreementJsImpl extends BaseJsImpl {
    /**
     * 1 = 服务端要求确认，2 = 协议地址更新，3 = 强制展示
     */
    private final int mCallScene;
    private BaseAndroidWebView mAndroidWebView;

    public AgreementJsImpl(Context context, int callScene) {
        super(context);
        mCallScene = callScene;
    }

    public void setAndroidWebView(BaseAndroidWebView androidWebView) {
        mAndroidWebView = androidWebView;
    }

    @Override
    protected void performFunction(String funName, JSONObject data) {
        super.performFunction(funName, data);
        if ("agree".equals(funName)) {
            agree();
        }
    }

    private void agree() {
        Log.d("AgreementJsImpl agree, call scene is " + mCallScene);
        SharedPreferencesHelper.save("IS_PRIVACY_AGREED", true);
        // Records which privacy URL was current when the user agreed, taken from the stored URL
        // config.
        SharedPreferencesHelper.save("PRIVACY_PROTOCOL", SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getPrivacyUrl());
        AgreementAction.getInstance().getAgreementListener().agree();
        callExit();
    }

    /**
     * 协议页面在系统 WebView 中
     */
    @Override
    protected void evaluateJavascript(String script) {
        // Until setAndroidWebView is called, scripts are silently dropped.
        if (mAndroidWebView != null) {
            mAndroidWebView.evaluateJavascript(script, null);
        }
    }
}
