/*
 * Lazily caches facts about the running package in static fields. These are the ad id from
 * GetCloneIdUtil, the package name, the app label, the version code, the debuggable flag and two
 * version strings from ChannelConfigUtil. Each getter returns the cached value when one is set and
 * otherwise computes and stores it.
 */
package com.velvonex.base.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageInfo {
    private static int versionCode;
    private static String channelVersion;
    private static String applicationLabel;
    private static String packageName;
    //用于标识apk是否是debug
    private static boolean isDebugAble = true;
    private static String adId;
    private static String middlewareVersion;

    public static String getAdId() {
        if (adId != null) {
            // An empty cached id is reported as "0". GetCloneIdUtil can also return "0" itself
            // when its subcontract flag is set.
            return !TextUtils.isEmpty(adId) ? adId : "0";
        }

        // getCloneId may return null when cloneId.log is empty; that leaves the field unset, so
        // the lookup repeats on the next call.
        adId = GetCloneIdUtil.getCloneId();
        return !TextUtils.isEmpty(adId) ? adId : "0";
    }

    public static String getApkPackageName() {
        if (packageName != null) {
            return packageName;
        }

        packageName = AppManager.getInstance().getContext().getPackageName();
        return packageName;
    }

    public static String getApkName() {
        if (applicationLabel != null) {
            return applicationLabel;
        }

        // A failed lookup returns "" without caching, so the next call retries.
        try {
            PackageManager pm = AppManager.getInstance().getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), 0);
            applicationLabel = (String) pm.getApplicationLabel(ai);
            return applicationLabel;
        } catch (final PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSDKVersion() {
        if (channelVersion != null) {
            return channelVersion;
        }

        channelVersion = ChannelConfigUtil.getChannelVersion();
        return channelVersion;
    }

    public static String getMiddlewareVersion() {
        if (middlewareVersion != null) {
            return middlewareVersion;
        }

        middlewareVersion = ChannelConfigUtil.getMiddlewareVersion();
        return middlewareVersion;
    }

    public static int getGameVersionCode() {
        // 0 means not yet read, so a package whose versionCode is 0 is looked up on every call. A
        // failed lookup returns 1 without caching.
        if (versionCode != 0) {
            return versionCode;
        }

        try {
            PackageManager packageManager = AppManager.getInstance().getContext().getPackageManager();
            android.content.pm.PackageInfo packageInfo = packageManager.getPackageInfo(
                    AppManager.getInstance().getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * 判断当前apk是否是 debug 环境
     *
     * @return 环境状态
     */
    public static boolean isApkDebugAble() {
        // The flag starts true so the first call reads FLAG_DEBUGGABLE. Once it reads false it is
        // never checked again, while a true result is recomputed on each call.
        if (isDebugAble) {
            try {
                ApplicationInfo info = AppManager.getInstance().getContext().getApplicationInfo();
                isDebugAble = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isDebugAble;
    }
}
