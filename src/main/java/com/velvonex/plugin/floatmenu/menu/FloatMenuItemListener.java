package com.velvonex.plugin.floatmenu.menu;

/**
 * 悬浮菜单点击回调
 */
public interface FloatMenuItemListener {
    /**
     * 点击菜单项，title 为菜单项名称
     */
    void onItemClick(String title);

    /**
     * 点击 logo 收起菜单
     */
    void onHideMenu();
}
