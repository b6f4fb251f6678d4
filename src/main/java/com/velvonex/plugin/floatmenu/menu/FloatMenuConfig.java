/*
 * Holds the sizes, margins and color the float menu is drawn with, plus the logo and the menu
 * items. Only the logo size, the logo URL and the menu data have setters; every other value keeps
 * the default set here.
 */
package com.velvonex.plugin.floatmenu.menu;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮菜单的表现形式，尺寸及边距单位为 dp，文字大小单位为 sp
 */
public class FloatMenuConfig {
    //背景圆角
    private int mBackgroundRadius = 25;
    //背景颜色
    private int mBackgroundColor = Color.parseColor("#99000000");
    //logo 左右边距
    private int mMarginLogoLeft = 0;
    private int mMarginLogoRight = 0;
    //菜单项图标及文字大小
    private int mItemIconSize = 30;
    private int mItemTextSize = 10;
    //菜单项边距
    private int mItemMarginLeft = 8;
    private int mItemMarginRight = 8;
    private int mItemMarginTop = 5;
    private int mItemMarginBottom = 5;
    //文字距图标的距离
    private int mTextMarginTop = 2;
    //logo 大小及地址
    private int mIconSize;
    /**
     * Stays null until setIconUrl is called, just as mIconSize stays 0 until setIconSize.
     */
    private String mIconUrl;
    //菜单项数据
    private List<FloatMenuData> mMenuData = new ArrayList<>();

    public int getBackgroundRadius() {
        return mBackgroundRadius;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getMarginLogoLeft() {
        return mMarginLogoLeft;
    }

    public int getMarginLogoRight() {
        return mMarginLogoRight;
    }

    public int getItemIconSize() {
        return mItemIconSize;
    }

    public int getItemTextSize() {
        return mItemTextSize;
    }

    public int getItemMarginLeft() {
        return mItemMarginLeft;
    }

    public int getItemMarginRight() {
        return mItemMarginRight;
    }

    public int getItemMarginTop() {
        return mItemMarginTop;
    }

    public int getItemMarginBottom() {
        return mItemMarginBottom;
    }

    public int getTextMarginTop() {
        return mTextMarginTop;
    }

    public int getIconSize() {
        return mIconSize;
    }

    public void setIconSize(int iconSize) {
        mIconSize = iconSize;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public List<FloatMenuData> getMenuData() {
        return mMenuData;
    }

    public void setMenuData(List<FloatMenuData> menuData) {
        // A null list becomes a new empty list, so getMenuData never returns null. A non-null list
        // is stored as given and not copied, so later changes the caller makes to it show here.
        mMenuData = menuData == null ? new ArrayList<FloatMenuData>() : menuData;
    }
}
