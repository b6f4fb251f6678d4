/*
 * Generic success-or-failure callback; failures carry a numeric code and message.
 */
package com.velvonex.core.callback;

/**
 * 通用结果回调
 */
public interface CallBackListener<T> {
    void onSuccess(T t);

    void onFailure(int code, String error);
}
