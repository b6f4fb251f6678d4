/*
 * Single-method hook, reached from AgreementJsImpl after it stores consent.
 */
package com.velvonex.core.agreement;

/**
 * 用户同意协议的回调
 */
public interface AgreementListener {
    void agree();
}
