/*
 * Initialization outcome callback; failure reports a numeric code with a message.
 */
package com.velvonex.core.callback;

/**
 * 初始化回调
 */
public interface InitListener {
    void initSuccess();

    void initFail(int code, String msg);
}
