/*
 * Reads JSON config files from the app's assets under the xc_jh_sdk folder and caches either the
 * parsed object or its "version" value in static fields. Each file is therefore read once per
 * process unless the cached value is empty. A missing or malformed file yields an empty JSONObject
 * instead of an exception, so callers get "" for versions and an empty params config.
 */
package com.velvonex.base.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ChannelConfigUtil {

    private static final String CONFIG_FILE_DIR = "xc_jh_sdk" + File.separator;
    private static JSONObject mParamsConfig = null;
    private static String mMiddlewareVersion = null;
    private static String mChannelVersion = null;

    /**
     * 获取 json 对象
     */
    private static JSONObject getConfigJson(String fileName) {
        JSONObject jsonObject = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(AppManager.getInstance().getContext().getAssets().open(fileName)))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, which is harmless for JSON because the
                // dropped newlines are only whitespace.
                sb.append(line);
            }
            jsonObject = new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e("getConfigJson, JSONException. error=" + e.getMessage());
            // Any failure, including a missing asset, is logged and turned into an empty object.
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    public static String getMiddlewareVersion() {
        // The empty check means a file without "version" (optString returns "") is re-read on
        // every call.
        if (TextUtils.isEmpty(mMiddlewareVersion)) {
            mMiddlewareVersion = getConfigJson(CONFIG_FILE_DIR + "mkt_middleware_info.json").optString("version");
        }

        return mMiddlewareVersion;
    }

    public static String getChannelVersion() {
        if (TextUtils.isEmpty(mChannelVersion)) {
            mChannelVersion = getConfigJson(CONFIG_FILE_DIR + "channel_config.json").optString("version");
        }

        return mChannelVersion;
    }

    /**
     * 获取 json 对象
     */
    public static JSONObject getParamsConfig() {
        // Only null is checked, so an empty object from a failed read stays cached for the rest of
        // the process.
        if (null == mParamsConfig) {
            mParamsConfig = getConfigJson(CONFIG_FILE_DIR + "params_config.json");
        }

        return mParamsConfig;
    }

    /**
     * 是否星辰渠道
     */
    public static boolean isXingchenChannel() {
        // Calling equals on the literal makes a null channel id give false instead of throwing.
        return "800".equals(MetaInfo.getChannelId());
    }
}
