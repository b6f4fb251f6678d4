/*
 * Plain Gson model for one popup item: each field is filled from the JSON key named in its
 * SerializedName, and keys missing from the response leave the field at 0 or null. Only jumpUrl
 * has a setter, so it is the one value a caller can replace after parsing; RequestPopLayerHelper
 * reads the id, title, jump text and jump URL.
 */
package com.velvonex.base.webview.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 弹窗数据（getPopupList 返回的 popup 数组中的一项）：标题、跳转提示与地址、下载提示与地址
 */
public class JumpTipsEntity {
    @SerializedName("popup_id")
    private int popupId;
    @SerializedName("priority")
    private int priority;
    @SerializedName("title")
    private String title;
    @SerializedName("is_close")
    private int isClose;
    @SerializedName("jump_text")
    private String jumpText;
    @SerializedName("jump_url")
    private String jumpUrl;
    @SerializedName("download_text")
    private String downloadText;
    @SerializedName("download_url")
    private String downloadUrl;

    public int getPopupId() {
        return popupId;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public int getIsClose() {
        return isClose;
    }

    public String getJumpText() {
        return jumpText;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getDownloadText() {
        return downloadText;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
