/*
 * Reports whether the window has a display cutout and how tall it is, and keeps a notch flag in a
 * private preferences file for later lookup. From API 28 the answer comes from the passed
 * WindowInsets; below that it falls back to a vendor check in NotchScreenUtil. A flag only reads
 * back after saveScreen has stored it under the same file and key.
 */
package com.lanmera.kp;

import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;

import com.velvonex.base.utils.NotchScreenUtil;

/**
 * 刘海屏信息：是否有刘海（保存下来供 Unity 查询）和刘海高度
 */
public class NotchScreenTool2 {
    private static final String SP_NAME = "notch_screen";
    private static final String KEY_IS_NOTCH = "is_notch_screen";

    /**
     * 窗口是否有刘海；API 28 以下按厂商方式判断
     */
    public static boolean IsNotchScreen(Context context, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Null insets and insets without a cutout both count as no notch on these API levels.
            return windowInsets != null && windowInsets.getDisplayCutout() != null;
        }
        return NotchScreenUtil.hasNotchInScreenAtHuawei(context);
    }

    /**
     * 刘海高度（像素），无刘海为 0
     */
    public static int getNotchScreenHigh(Context context, WindowInsets windowInsets) {
        if (!IsNotchScreen(context, windowInsets)) {
            return 0;
        }
        return NotchScreenUtil.getNotchScreenHeight(context);
    }

    public static void saveScreen(Context context, boolean isNotchScreen) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_IS_NOTCH, isNotchScreen).apply();
    }

    /**
     * 保存的结果，未保存时为 false
     */
    public static boolean getScreenType(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_NOTCH, false);
    }
}
