/*
 * Gives seconds since the Unix epoch, dropping the milliseconds by integer division.
 */
package com.velvonex.base.utils;

/**
 * 时间工具
 */
public class TimeUtil {

    private TimeUtil() {
    }

    /**
     * 当前 unix 时间戳（秒）
     */
    public static long unixTime() {
        return System.currentTimeMillis() / 1000;
    }
}
