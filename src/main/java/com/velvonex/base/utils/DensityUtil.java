/*
 * Converts dp to pixels and reports screen size, all from the display metrics of the AppManager
 * context.
 */
package com.velvonex.base.utils;

import android.util.DisplayMetrics;

/**
 * 尺寸换算与屏幕尺寸（使用 AppManager 的 context）
 */
public class DensityUtil {

    private DensityUtil() {
    }

    private static DisplayMetrics getDisplayMetrics() {
        return AppManager.getInstance().getContext().getResources().getDisplayMetrics();
    }

    /**
     * dp 转 px，四舍五入
     */
    public static int dip2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 10dp at density 2.75 is 27.5 + 0.5 = 28px.
        return (int) (dpValue * getDisplayMetrics().density + 0.5f);
    }

    /**
     * 当前方向下的屏幕宽度（px）
     */
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * 当前方向下的屏幕高度（px）
     */
    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }
}
