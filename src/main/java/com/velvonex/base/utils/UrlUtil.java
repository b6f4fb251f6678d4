/*
 * Helpers for appending query parameters, including to a URL carried as a parameter value inside
 * another URL.
 */
package com.velvonex.base.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * 链接参数拼接
 */
public class UrlUtil {

    private UrlUtil() {
    }

    /**
     * 返回可直接追加 "key=value" 的链接：无参数时补 "?"，已有参数时补 "&"
     */
    public static String stitchingUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "?";
        }
        if (url.endsWith("?") || url.endsWith("&")) {
            return url;
        }
        // For example, "a.com/p" gives "a.com/p?", and "a.com/p?x=1" gives "a.com/p?x=1&".
        return url.contains("?") ? url + "&" : url + "?";
    }

    /**
     * 给链接中参数 key 所带的内层链接追加参数 param（如 "gift_id=1"）；没有该参数时原样返回
     */
    public static String spliceUrlInUrl(String url, String key, String param) {
        Uri uri = Uri.parse(url);
        String innerUrl = uri.getQueryParameter(key);
        if (innerUrl == null) {
            return url;
        }
        // Rebuilds the query in order of first appearance. Values come back decoded and
        // appendQueryParameter encodes them again. Only the first value of key is kept.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (name.equals(key)) {
                // For example, key "redirect" holding "b.com/x?y=2" with param "gift_id=1" becomes
                // "b.com/x?y=2&gift_id=1" before encoding.
                builder.appendQueryParameter(name, stitchingUrl(innerUrl) + param);
            } else {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        return builder.build().toString();
    }
}
