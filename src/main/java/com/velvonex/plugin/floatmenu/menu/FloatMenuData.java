/*
 * Gson model of one float menu item, read from the content list of FloatData.
 */
package com.velvonex.plugin.floatmenu.menu;

import com.google.gson.annotations.SerializedName;
import com.velvonex.plugin.floatmenu.submenu.FloatSubmenuData;

import java.util.List;

/**
 * 菜单项：名称、图标及其二级菜单（没有二级菜单时为 null）
 */
public class FloatMenuData {
    @SerializedName("name")
    private String name;
    @SerializedName("icon")
    private String icon;
    /**
     * SubmenuManager.show builds one tab per entry, so an item opened as a submenu needs a
     * non-empty list here.
     */
    @SerializedName("child")
    private List<FloatSubmenuData> child;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<FloatSubmenuData> getChild() {
        return child;
    }
}
