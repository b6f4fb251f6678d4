/*
 * Single-method callback that receives the ResponseResult of one request.
 */
package com.velvonex.base.network;

/**
 * 网络请求回调，在主线程回调
 */
public interface HttpCallBack<T> {
    void onFinished(ResponseResult<T> responseResult);
}
