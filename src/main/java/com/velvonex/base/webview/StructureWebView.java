/*
 * A BaseWebView built through a Builder that can supply its own JavaScript bridge object and its
 * own view client, and can ask for a client that does not intercept URL loading. The Builder
 * collects these values and build passes them to the constructor, which copies them into fields
 * after the superclass constructor has run. The two factory overrides use those fields when they
 * are set and otherwise fall back to the base behaviour.
 */
package com.velvonex.base.webview;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.smtt.sdk.WebView;

@SuppressLint("ViewConstructor")
public class StructureWebView extends BaseWebView {
    private final BaseJsImpl baseJs;
    private BaseWebViewClient baseWebViewClient;
    private final boolean isSpecial;

    public StructureWebView(Builder builder) {
        super(builder.context);
        this.baseJs = builder.baseJs;
        this.baseWebViewClient = builder.baseWebViewClient;
        this.isSpecial = builder.isSpecial;
    }

    /**
     * A supplied bridge is re-pointed at this view and returned as is, so repeated addJsInterface
     * calls reuse that one object.
     */
    @Override
    protected BaseJsImpl getJsImpl() {
        if (baseJs != null) {
            baseJs.setWebView(this);
            return baseJs;
        }
        return super.getJsImpl();
    }

    /**
     * With a supplied client and the special flag, the supplied client is replaced by a new
     * BaseWebViewClient bound to this view whose shouldOverrideUrlLoading returns false, letting
     * the engine load every URL itself.
     */
    @Override
    public BaseWebViewClient getCustomWebViewClient(Context context) {
        if (baseWebViewClient != null) {
            if (isSpecial) {
                baseWebViewClient = new BaseWebViewClient(context, this) {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                };
            }
            return baseWebViewClient;
        }
        return super.getCustomWebViewClient(context);
    }

    /**
     * Each setter returns the builder for chaining; the context is the only required value.
     */
    public static class Builder {
        private final Context context;
        private BaseJsImpl baseJs;
        private BaseWebViewClient baseWebViewClient;
        private boolean isSpecial = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setBaseJs(BaseJsImpl baseJs) {
            this.baseJs = baseJs;
            return this;
        }

        public Builder setBaseWebViewClient(BaseWebViewClient baseWebViewClient) {
            this.baseWebViewClient = baseWebViewClient;
            return this;
        }

        /**
         * 使当前支持需要特殊Url 处理的请求
         * @return builder
         */
        public Builder setSpecialWebViewClient() {
            isSpecial = true;
            return this;
        }

        public StructureWebView build() {
            return new StructureWebView(this);
        }
    }
}
