/*
 * Gson model of the float's settings from the server: whether and how the float shows, its icon,
 * the menu items and whether a red packet is present.
 */
package com.velvonex.plugin.floatmenu.floatwindow;

import com.google.gson.annotations.SerializedName;
import com.velvonex.plugin.floatmenu.menu.FloatMenuData;

import java.util.List;

/**
 * 浮标数据：开关、图标、菜单内容及是否有红包
 */
public class FloatData {
    /**
     * 0 关闭，1 显示，2 自定义显示方式（翻转手机显示/隐藏），见 FloatViewManager
     */
    @SerializedName("enable")
    private int enable;
    @SerializedName("icon")
    private String icon;
    /**
     * Gson leaves absent fields at their defaults, so this is null when the JSON has no content
     * and hasRedPacket is false when its key is missing.
     */
    @SerializedName("content")
    private List<FloatMenuData> content;
    @SerializedName("has_red_packet")
    private boolean hasRedPacket;

    public int getEnable() {
        return enable;
    }

    public String getIcon() {
        return icon;
    }

    public List<FloatMenuData> getContent() {
        return content;
    }

    public boolean isHasRedPacket() {
        return hasRedPacket;
    }
}
