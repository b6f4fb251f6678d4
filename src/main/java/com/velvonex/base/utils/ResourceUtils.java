/*
 * Looks up resource ids by name and type in the app's own package, using the AppManager context.
 * Unknown names give 0, which callers receive as-is.
 */
package com.velvonex.base.utils;

import android.content.Context;

/**
 * 按名称查找资源 id（资源在应用包名下）
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    private static int getIdentifier(String name, String type) {
        Context context = AppManager.getInstance().getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }
}
