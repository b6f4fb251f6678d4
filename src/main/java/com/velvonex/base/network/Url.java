/*
 * Holds the endpoint paths as constants and reads the domain anew on each getDomainUrl call.
 * HttpHelperUtils joins the two by plain concatenation, which is why the paths have no leading
 * slash.
 */
package com.velvonex.base.network;

import com.velvonex.base.utils.ChannelConfigUtil;

/**
 * SDK 服务端地址：域名来自 assets/xc_jh_sdk/params_config.json 的 domain（以 / 结尾），后接接口路径
 */
public class Url {
    public static final String INIT = "sdk/init";
    public static final String LOGIN = "sdk/login";
    public static final String LOGIN_BY_TOKEN = "sdk/login/token";
    public static final String USER_INFO = "sdk/user/info";
    public static final String LOGOUT = "sdk/logout";
    public static final String ROLE_REPORT = "sdk/role/report";
    public static final String HEARTBEAT = "sdk/heartbeat";
    public static final String EVENT_UPLOAD = "sdk/event/upload";
    public static final String ORDER_CREATE = "sdk/order/create";
    public static final String ORDER_STATUS = "sdk/order/status";
    public static final String OWNED_PURCHASES = "sdk/order/owned";
    public static final String POPUP_LIST = "sdk/popup/list";
    public static final String FLOAT_DATA = "sdk/float/data";

    private Url() {
    }

    public static String getDomainUrl() {
        // optString yields an empty string when the config has no domain key.
        return ChannelConfigUtil.getParamsConfig().optString("domain");
    }
}
