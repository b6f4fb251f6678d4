/*
 * Payment callback: success carries the order id, failure carries nothing.
 */
package com.velvonex.core.callback;

/**
 * 支付回调
 */
public interface PayListener {
    void paySuccess(String orderId);

    void payFail();
}
