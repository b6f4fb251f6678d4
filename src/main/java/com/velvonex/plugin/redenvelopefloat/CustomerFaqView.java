package com.velvonex.plugin.redenvelopefloat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.webview.BaseWebView;

/**
 * FAQ tab of the customer dialog: a web view on the FAQ URL of the saved URL info.
 */
@SuppressLint("ViewConstructor")
public class CustomerFaqView extends BaseWebView {

    public CustomerFaqView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addJsInterface();
        loadUrl(SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getFaqUrl());
    }
}
