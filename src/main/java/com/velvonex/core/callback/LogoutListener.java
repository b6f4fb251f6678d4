/*
 * Logout outcome callback with no payload on either success or failure.
 */
package com.velvonex.core.callback;

/**
 * 登出回调
 */
public interface LogoutListener {
    void onLogoutSuccess();

    void onLogoutFail();
}
