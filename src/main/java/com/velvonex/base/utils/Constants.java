/*
 * Collects shared string keys: storage and request parameter names for authorization, device
 * identifiers, login, real-name certification and the minor-protection switches.
 */
package com.velvonex.base.utils;

/**
 * Only static final String fields, so nothing here is created or computed at run time. Changing a
 * value renames the key wherever it is stored or sent, and values already saved under the old name
 * will no longer be found.
 */
public class Constants {
    //授权标识
    public static final String AUTH_IDENTITY = "auth_identity";
    // 是否是第一次获取授权
    public static final String IS_FIRST = "is_first";

    //oaid
    public static final String ANDROID_OAID = "android_oaid";
    //vaid
    public static final String ANDROID_VAID = "android_vaid";
    //aaid
    public static final String ANDROID_AAID = "android_aaid";

    //用户名
    public static final String USER_NAME = "username";
    //密码
    public static final String PASSWORD = "password";
    //登录参数-type
    public static final String TYPE = "type";
    //登录参数-授权码
    public static final String AUTHORIZE_CODE = "authorize_code";
    //accessToken
    public static final String ACCESS_TOKEN = "access_token";
    //code
    public static final String CODE = "code";
    /**
     * A generic key name with no comment of its own, unlike most of its neighbours.
     */
    public static final String EXTRA = "extra";

    /**
     * Begins with a dot, so it reads as a suffix to be joined onto another name rather than a
     * complete value.
     */
    public static final String FILE_PROVIDER = ".velvonex.middleware.fileprovider";
    /**
     * 认证信息
     */
    public static final String CERTIFICATION = "certification";
    /**
     * 认证个人信息
     */
    public static final String CERTIFICATION_PI = "certification_pi";
    /**
     * 认证状态
     */
    public static final String CERTIFICATION_STATUS = "certification_status";
    /**
     * 认证失败内容
     */
    public static final String CERTIFICATION_FAILURE_CONTENT = "certification_failure_content";
    /**
     * 认证失败时间
     */
    public static final String CERTIFICATION_FAILURE_TIME = "certification_failure_time";
    /**
     * 国家认证开关
     */
    public static final String COUNTRY_CERTIFICATION = "country_certification";
    /**
     * 严格游客模式
     */
    public static final String STRICT_TOURIST_MODE = "strict_tourist_mode";
    /**
     * 未成年限制游戏时间开关
     */
    public static final String RESTRICT_MINOR_PLAY = "restrict_minor_play";
    /**
     * 未成年限制充值开关
     */
    public static final String RESTRICT_MINOR_RECHARGE = "restrict_minor_recharge";
    /**
     * 未成年限制登录开关
     */
    public static final String RESTRICT_MINOR_LOGIN = "restrict_minor_login";
    //手机号
    public static final String PHONE = "phone";
    //验证码
    public static final String VERIFY_CODE = "verify_code";
}
