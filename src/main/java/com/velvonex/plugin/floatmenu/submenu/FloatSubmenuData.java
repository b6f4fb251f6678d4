/*
 * Gson model of one submenu entry: name labels its tab in SubmenuManager and url is the address
 * that tab loads.
 */
package com.velvonex.plugin.floatmenu.submenu;

import com.google.gson.annotations.SerializedName;

/**
 * 二级菜单项：标签名、页面地址及类型（2 为优惠券）
 */
public class FloatSubmenuData {
    @SerializedName("item")
    private int item;
    @SerializedName("name")
    private String name;
    @SerializedName("url")
    private String url;

    public int getItem() {
        return item;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
