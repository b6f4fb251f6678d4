/*
 * Reads screen orientation, display rotation and status bar height, and builds a file Uri that
 * hands an apk to the system installer. Every method except isFullScreen reads the shared
 * AppManager context. For installApk this happens through uriFromFile.
 */
package com.velvonex.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 屏幕方向、状态栏、安装包等通用方法（使用 AppManager 的 context）
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 当前是否横屏
     */
    public static boolean isScreenOrientationLandscape() {
        // Compares only against ORIENTATION_LANDSCAPE, so portrait and undefined configurations
        // both give false.
        return AppManager.getInstance().getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int getRotation() {
        WindowManager wm = (WindowManager) AppManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        // This is the rotation of the default display from its natural orientation. ROTATION_0 and
        // ROTATION_180 match neither landscape check below.
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * 左横屏：设备逆时针旋转 90 度，顶部（刘海）在左侧
     */
    public static boolean isLeftLandscape() {
        return getRotation() == Surface.ROTATION_90;
    }

    /**
     * 右横屏：设备顺时针旋转 90 度，顶部（刘海）在右侧
     */
    public static boolean isRightLandscape() {
        return getRotation() == Surface.ROTATION_270;
    }

    /**
     * 状态栏高度（px），取不到时为 0
     */
    public static int getStatusHeight() {
        Context context = AppManager.getInstance().getContext();
        // Looks up the platform's own dimen by name in the "android" package. getIdentifier
        // returns 0 when the name is unknown, which is why the id is tested for > 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * 窗口是否全屏（隐藏状态栏）
     */
    public static boolean isFullScreen(Activity activity) {
        // Only this window flag is checked. A status bar hidden by other means still counts as not
        // full screen.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * 文件的 Uri，Android 7.0 起经 FileProvider
     */
    public static Uri uriFromFile(File file) {
        Context context = AppManager.getInstance().getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + Constants.FILE_PROVIDER, file);
        }
        return Uri.fromFile(file);
    }

    /**
     * 打开系统安装界面安装 apk
     */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context start the installer. READ_URI_PERMISSION lets the
        // installer read the FileProvider content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uriFromFile(new File(apkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
