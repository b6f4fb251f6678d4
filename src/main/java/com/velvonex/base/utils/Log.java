/*
 * Thin wrapper over android.util.Log that fixes the tag for most calls. String.valueOf turns a
 * null message into "null".
 */
package com.velvonex.base.utils;

/**
 * SDK 日志，统一使用 "VelvonexSDK" 作为 tag
 */
public class Log {
    private static final String TAG = "VelvonexSDK";

    private Log() {
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    /**
     * The only method that takes a caller-given tag instead of the fixed one.
     */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * SDK 运行信息（已捕获的异常、加载地址等）
     */
    public static void s(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }
}
