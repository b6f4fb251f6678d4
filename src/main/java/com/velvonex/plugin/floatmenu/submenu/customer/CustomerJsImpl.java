/*
 * Passes the user-center page's logout call on to whichever float opened the page, after
 * BaseJsImpl has handled the call as usual.
 */
package com.velvonex.plugin.floatmenu.submenu.customer;

import android.content.Context;

import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.plugin.floatmenu.FloatViewManager;
import com.velvonex.plugin.redenvelopefloat.RedEnvelopeFloatIconManager;

import org.json.JSONObject;

/**
 * 用户中心页面（浮标二级菜单及红包浮标的客服页）的 JS 桥：页面的 logout 交给所在浮标的退出登录回调。
 */
public class CustomerJsImpl extends BaseJsImpl {
    /**
     * Fixed at construction. SubmenuManager passes false, so pages opened from the float menu's
     * submenu report logout to FloatViewManager.
     */
    private final boolean isRedEnvelope;

    /**
     * @param isRedEnvelope 页面是否在红包浮标中打开
     */
    public CustomerJsImpl(Context context, boolean isRedEnvelope) {
        super(context);
        this.isRedEnvelope = isRedEnvelope;
    }

    @Override
    protected void performFunction(String funName, JSONObject data) {
        // Runs first, so base functions, logout included, behave as on any other page before the
        // extra handling below.
        super.performFunction(funName, data);
        if ("logout".equals(funName)) {
            if (isRedEnvelope) {
                RedEnvelopeFloatIconManager.getInstance().onLogout();
            } else {
                FloatViewManager.getInstance(mContext).onLogout();
            }
        }
    }
}
