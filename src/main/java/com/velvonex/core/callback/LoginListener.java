/*
 * LoginDialog reports a user cancel through onLoginFail with error code 0.
 */
package com.velvonex.core.callback;

/**
 * 登录回调，成功时返回授权码
 */
public interface LoginListener {
    void onLoginSuccess(String code);

    void onLoginFail(int errorCode, String error);
}
