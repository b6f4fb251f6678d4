/*
 * Reports an OAID lookup's outcome: the result string, or the exception that stopped it.
 */
package com.velvonex.base.callback;

/**
 * oaid 获取结果回调，在主线程回调
 */
public interface IOAIDGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
