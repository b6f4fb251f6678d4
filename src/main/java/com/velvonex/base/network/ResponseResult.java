/*
 * Result HttpHelper builds for each request, holding the status code, message and decoded data.
 * All three are set once in the constructor and never changed.
 */
package com.velvonex.base.network;

/**
 * 服务端应答 {"code":1|0,"msg":...,"data":...}：code 1 成功，0 失败；连接失败时 code 为 0，msg 为错误信息
 */
public class ResponseResult<T> {
    private final int statusCode;
    private final String message;
    private final T data;

    public ResponseResult(int statusCode, String message, T data) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
