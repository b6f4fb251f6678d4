/*
 * Estimates, in pixels, how much the display cutout takes from the edge where content starts. On
 * API 28 and later it reads the platform DisplayCutout from the window's root insets and picks the
 * top, left or right safe inset by orientation. Below that it tries vendor checks in a fixed order
 * and uses the size method paired with the first check that reports a notch. The lookup failures
 * handled here yield 0.
 */
package com.velvonex.base.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public final class NotchScreenUtil {

    private static final int NOTCH_IN_SCREEN_VIVO = 0x00000020;
    public static final int ROUNDED_IN_SCREEN_VIVO = 0x00000008;

    /**
     * 获取刘海高度
     */
    public static int getNotchScreenHeight(Context context) {
        int notchHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the context must be an Activity, or this cast throws
            // ClassCastException.
            Window window = ((Activity) context).getWindow();
            if (window == null) {
                return notchHeight;
            }
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            // Root insets stay null until the decor view is attached, so a call made before the
            // window is attached returns 0.
            if (windowInsets == null) {
                return notchHeight;
            }
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                // Portrait uses the top inset and landscape uses the side the cutout is on. A
                // landscape state that is neither left nor right leaves the height at 0.
                if (!CommonUtils.isScreenOrientationLandscape()) {
                    notchHeight = displayCutout.getSafeInsetTop();
                } else if (CommonUtils.isLeftLandscape()) {
                    notchHeight = displayCutout.getSafeInsetLeft();
                } else if (CommonUtils.isRightLandscape()) {
                    notchHeight = displayCutout.getSafeInsetRight();
                }
            }
        } else {
            // The checks stop at the first positive one, so a device that matches two checks gets
            // the first size.
            if (hasNotchInScreenAtHuawei(context)) {
                Log.d("NotchScreenUtil Huawei");
                notchHeight = getNotchSizeAtHuawei(context);
            } else if (hasNotchInScreenAtOppo(context)) {
                Log.d("NotchScreenUtil Oppo");
                notchHeight = getNotchSizeAtOppo();
            } else if (hasNotchInScreenAtVivo(context)) {
                Log.d("NotchScreenUtil Vivo");
                notchHeight = getNotchSizeAtVivo(context);
            }
        }
        Log.d("getNotchScreenHeight, notchSize is " + notchHeight);
        return notchHeight;
    }

    /**
     * 判断华为是否存在刘海屏
     */
    public static boolean hasNotchInScreenAtHuawei(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class<?> HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The vendor method is static, so invoke ignores the class object passed as receiver.
            // If the class is absent, as on other devices, ret stays false.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
            Log.d("this Huawei device has notch in screen？" + ret);
        } catch (ClassNotFoundException e) {
            Log.d("hasNotchInScreen ClassNotFoundException" + e);
        } catch (NoSuchMethodException e) {
            Log.d("hasNotchInScreen NoSuchMethodException" + e);
        } catch (Exception e) {
            Log.d("hasNotchInScreen Exception" + e);
        }
        return ret;
    }

    /**
     * 获取刘海尺寸：width、height
     * int[0]值为刘海宽度 int[1]值为刘海高度
     */
    private static int getNotchSizeAtHuawei(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class<?> HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.d("getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.d("getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.d("getNotchSize Exception");
        }
        // The array holds width then height, so index 1 is the height. On failure the default {0,
        // 0} gives 0.
        return ret[1];
    }

    /**
     * 是否存在OPPO刘海屏
     */
    private static boolean hasNotchInScreenAtOppo(Context context) {
        boolean ret;
        try {
            // The presence of this system feature is taken as having a notch; any Throwable counts
            // as no notch.
            ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Throwable e) {
            ret = false;
        }
        Log.d("this OPPO device has notch in screen " + ret);
        return ret;
    }

    /**
     * 获取刘海高度
     */
    private static int getNotchSizeAtOppo() {
        return 80;
    }

    /**
     * 判断VIVO是否存在刘海
     */
    private static boolean hasNotchInScreenAtVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class<?> FtFeature = cl.loadClass("com.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Passes the NOTCH_IN_SCREEN_VIVO flag to isFeatureSupport; a missing class or method
            // leaves ret false.
            ret = (boolean) get.invoke(FtFeature, NOTCH_IN_SCREEN_VIVO);
            Log.d("this VIVO device has notch in screen " + ret);
        } catch (ClassNotFoundException e) {
            Log.d("hasNotchInScreen ClassNotFoundException" + e);
        } catch (NoSuchMethodException e) {
            Log.d("hasNotchInScreen NoSuchMethodException" + e);
        } catch (Exception e) {
            Log.d("hasNotchInScreen Exception" + e);
        }
        return ret;
    }

    /**
     * 获取vivo刘海屏高度
     */
    private static int getNotchSizeAtVivo(Context context) {
        return dp2px(context, 32);
    }

    /**
     * 转化为像素单位
     */
    private static int dp2px(Context context, int dpValue) {
        // applyDimension multiplies by display density and the cast truncates: 32 dp at density
        // 2.75 is 88.0, giving 88 px; at density 3.0 it gives 96 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
}
