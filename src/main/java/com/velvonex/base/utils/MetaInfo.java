/*
 * Reads values from the app's manifest meta-data through PackageManager with GET_META_DATA,
 * getting the context from AppManager on each lookup. The id getters cache a successful result in
 * static fields and return "" on any exception. The flag getters and the read*Value helpers query
 * the manifest on every call. The conversion used matters: toString throws on a missing key,
 * String.valueOf turns it into the text "null", and typed Bundle getters fall back to their
 * defaults.
 */
package com.velvonex.base.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaInfo {
    private static final String VELVONEX_APP_ID = "VELVONEX_APP_ID";
    private static final String VELVONEX_GAME_ID = "VELVONEX_GAME_ID";
    private static final String VELVONEX_CHANNEL_ID = "VELVONEX_CHANNEL_ID";
    private static final String VELVONEX_PACKAGE_ID = "VELVONEX_PACKAGE_ID";
    private static final String VELVONEX_APP_KEY = "VELVONEX_APP_KEY";
    private static final String VELVONEX_LOGO = "JH_LOGO";
    public static final String JH_SIMPLE_LOGIN = "JH_SIMPLE_LOGIN";

    /**
     * These string fields act as caches in which null means not yet read; once set, they are not
     * refreshed for the life of the process. xingchenTag is the exception: it is rewritten on
     * every hasXingchenCode call.
     */
    private static String appId;
    private static String gameId;
    private static String channelId;
    private static String xingchenTag;
    private static String packageId;
    private static String appKey;
    private static final String XINGCHEN_STATUS_CODE = "XINGCHEN_STATUS_CODE";

    private MetaInfo() {

    }

    /**
     * A missing key or null metaData throws inside the try, returns "" and leaves the cache empty,
     * so the lookup repeats on the next call.
     */
    public static String getAppId() {
        try {
            if (appId != null) {
                return appId;
            }

            // Each uncached call costs a PackageManager query; the null check above skips it after
            // the first success.
            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // toString is used because the manifest stores digit-only values as integers, not
            // strings.
            appId = ai.metaData.get(VELVONEX_APP_ID).toString();
            Log.d(VELVONEX_APP_ID + " = " + appId);
            return appId;
        } catch (Exception e) {
            Log.e("getAppId meta-data not found: " + e.getMessage());
            return "";
        }
    }

    public static String getAppKey() {
        try {
            if (appKey != null) {
                return appKey;
            }

            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // getString returns null when the key is absent or holds a non-string value. That null
            // goes back to the caller, and since the cache test is for null, the lookup repeats on
            // the next call.
            appKey = ai.metaData.getString(VELVONEX_APP_KEY);
            return appKey;
        } catch (Exception e) {
            Log.e("getAppKey meta-data not found: " + e.getMessage());
            return "";
        }
    }

    public static String getChannelId() {
        try {
            if (channelId != null) {
                return channelId;
            }

            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // A missing key throws, so "" is returned instead of the text "null".
            channelId = ai.metaData.get(VELVONEX_CHANNEL_ID).toString();
            Log.d(VELVONEX_CHANNEL_ID + " = " + channelId);
            return channelId;
        } catch (Exception e) {
            Log.e("channelId meta-data not found: " + e.getMessage());
            return "";
        }
    }

    public static String getGameId() {
        try {
            if (gameId != null) {
                return gameId;
            }

            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf does not throw here. A missing key yields and caches the text "null",
            // whereas getAppId and getChannelId fall to the catch and return "". A numeric value
            // such as 1001 becomes "1001".
            gameId = String.valueOf(ai.metaData.get(VELVONEX_GAME_ID));
            Log.d(VELVONEX_GAME_ID + " = " + gameId);
            return gameId;
        } catch (Exception e) {
            Log.e("gameId meta-data not found: " + e.getMessage());
            return "";
        }
    }

    public static int getIntChannelId() {
        // "" (also a missing key) maps to 0. A non-numeric channel id makes parseInt throw
        // NumberFormatException.
        return getChannelId().isEmpty() ? 0 : Integer.parseInt(getChannelId());
    }

    public static String getPackageId() {
        try {
            if (packageId != null) {
                return packageId;
            }

            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Uses the same conversion as getGameId, so a missing VELVONEX_PACKAGE_ID is cached as
            // "null".
            packageId = String.valueOf(ai.metaData.get(VELVONEX_PACKAGE_ID));
            Log.d(VELVONEX_PACKAGE_ID + " = " + packageId);
            return packageId;
        } catch (Exception e) {
            Log.e("packageId meta-data not found: " + e.getMessage());
            return "";
        }
    }

    public static boolean hasShowLogo() {
        try {
            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf makes an integer 1 and a string "1" both equal "1". Any other value,
            // including a missing key, gives false, and nothing is cached.
            String logo = String.valueOf(ai.metaData.get(VELVONEX_LOGO));
            return "1".equals(logo);
        } catch (Exception e) {
            Log.e("hasShowLogo meta-data not found: " + e.getMessage());
            return false;
        }
    }

    public static boolean openSimpleLogin() {
        try {
            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Follows the same rule as hasShowLogo: only a value that prints as "1" turns the
            // option on.
            String loginType = String.valueOf(ai.metaData.get(JH_SIMPLE_LOGIN));
            return "1".equals(loginType);
        } catch (Exception e) {
            Log.e("openSimpleLogin meta-data not found: " + e.getMessage());
            return false;
        }
    }

    public static boolean hasXingchenCode() {
        try {
            ApplicationInfo ai = AppManager.getInstance().getContext().getPackageManager().getApplicationInfo(
                    AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            // The value is compared as text against a fixed code, so the integer and string forms
            // of the same digits both match.
            xingchenTag = String.valueOf(ai.metaData.get(XINGCHEN_STATUS_CODE));
            Log.d("XINGCHEN_SDK = " + xingchenTag);
            return "1201930".equals(xingchenTag);
        } catch (Exception e) {
            Log.e("hasXingchen meta-data not found: " + e.getMessage());
            return false;
        }
    }

    /**
     * 读取String类型的渠道信息
     *
     * @param key meta-data中的key
     * @return 返回key对应的value
     */
    public static String readStrValue(String key) {
        // meta stays "" only when the package lookup fails or there is no meta-data. For a missing
        // key, getString yields null.
        String meta = "";
        try {
            ApplicationInfo appInfo = AppManager.getInstance().getContext().getPackageManager().
                    getApplicationInfo(AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                meta = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.toString());
        }

        return meta;
    }

    /**
     * 读取int类型的渠道信息
     *
     * @param key meta-data中的key
     * @return 返回key对应的value
     */
    public static int readIntValue(String key) {
        // Bundle.getInt returns 0 for a missing key or a non-int value, the same as the failure
        // default. A result of 0 therefore cannot tell an absent key from one set to zero.
        int meta = 0;
        try {
            ApplicationInfo appInfo = AppManager.getInstance().getContext().getPackageManager().
                    getApplicationInfo(AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                meta = appInfo.metaData.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.toString());
        }

        return meta;
    }

    /**
     * 读取boolean类型的渠道信息
     *
     * @param key meta-data中的key
     * @return 返回key对应的value
     */
    public static boolean readBooleanValue(String key) {
        // A missing key, a non-boolean value and any exception all give false. This catch is
        // broader than the ones in readStrValue and readIntValue.
        boolean meta = false;
        try {
            ApplicationInfo appInfo = AppManager.getInstance().getContext().getPackageManager().
                    getApplicationInfo(AppManager.getInstance().getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                meta = appInfo.metaData.getBoolean(key);
            }
        } catch (Exception e) {
            Log.e(e.toString());
        }

        return meta;
    }

}
