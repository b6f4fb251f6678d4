/*
 * Stores primitives and Gson-serialized objects in one private SharedPreferences file, fetched
 * from the AppManager context on every call. Objects are keyed by their runtime class name, so
 * save(object) and getObject(Class) pair only when the class matches exactly. Missing keys read as
 * "", false, 0, 0L, or an object parsed from "{}".
 */
package com.velvonex.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * SDK 的本地键值存储（一个 SharedPreferences 文件，使用 AppManager 的 context）。
 * 对象以 JSON 保存，键为对象的类名。
 */
public class SharedPreferencesHelper {
    private static final String SP_NAME = "velvonex_sdk";
    private static final Gson GSON = new Gson();

    private SharedPreferencesHelper() {
    }

    private static SharedPreferences getSharedPreferences() {
        return AppManager.getInstance().getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        // apply() writes to disk asynchronously, but later reads in the process see the new value
        // at once.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public static void save(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public static void save(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public static void save(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    /**
     * 保存对象，以类名为键，用 getObject(类) 读取
     */
    public static void save(Object object) {
        // Uses getClass(), so a subclass instance is stored under the subclass name, and getObject
        // with the parent class won't find it.
        save(object.getClass().getName(), GSON.toJson(object));
    }

    public static String getString(String key) {
        return getSharedPreferences().getString(key, "");
    }

    public static boolean getBoolean(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    public static int getInt(String key) {
        return getSharedPreferences().getInt(key, 0);
    }

    public static long getLong(String key) {
        return getSharedPreferences().getLong(key, 0L);
    }

    /**
     * 读取保存的对象；未保存时返回默认实例
     */
    public static <T> T getObject(Class<T> clazz) {
        String json = getString(clazz.getName());
        if (TextUtils.isEmpty(json)) {
            // Parsing "{}" gives a non-null instance holding only default field values. This is
            // why callers such as SDKJudgeUtils can call getters on the result directly.
            json = "{}";
        }
        return GSON.fromJson(json, clazz);
    }
}
