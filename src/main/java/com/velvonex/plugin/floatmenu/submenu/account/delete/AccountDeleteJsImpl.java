/*
 * Bridge for the account deletion page. Every call is first handled by BaseJsImpl, and
 * deleteAccountFinish then logs out through ChannelApi and closes the page with callExit.
 */
package com.velvonex.plugin.floatmenu.submenu.account.delete;

import android.content.Context;

import com.velvonex.api.ChannelApi;
import com.velvonex.base.webview.BaseJsImpl;

import org.json.JSONObject;

/**
 * 注销账号页面的 JS 桥：注销完成后退出登录并关闭页面。
 */
public class AccountDeleteJsImpl extends BaseJsImpl {

    public AccountDeleteJsImpl(Context context) {
        super(context);
    }

    @Override
    protected void performFunction(String funName, JSONObject data) {
        super.performFunction(funName, data);
        // Logout runs before callExit, so the session ends before the page closes.
        if ("deleteAccountFinish".equals(funName)) {
            ChannelApi.getInstance().logout();
            callExit();
        }
    }
}
