/*
 * Holds the config returned by init, split into switch, URL and pay parts that Gson fills from
 * snake_case keys. ChannelApi reads the switch info for the play-time heartbeat and the URL info
 * to pick the red-envelope float and the create-role page. The pay part is saved beside them
 * during init.
 */
package com.velvonex.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 初始化接口返回的配置：开关、地址与支付配置。
 * 三部分分别以 SharedPreferencesHelper.save(对象) 保存，用 getObject(类) 读取，未保存时为默认实例。
 */
public class ConfigInfo {
    /**
     * Any of the three parts may be absent from the response and then stays null; init saves only
     * the ones present.
     */
    @SerializedName("switch_info")
    private SwitchInfo switchInfo;
    @SerializedName("url_info")
    private UrlInfo urlInfo;
    @SerializedName("pay_config_info")
    private PayConfigInfo payConfigInfo;

    public SwitchInfo getSwitchInfo() {
        return switchInfo;
    }

    public UrlInfo getUrlInfo() {
        return urlInfo;
    }

    public PayConfigInfo getPayConfigInfo() {
        return payConfigInfo;
    }

    /**
     * 开关
     */
    public static class SwitchInfo {
        /**
         * 是否需要展示协议确认弹窗
         */
        @SerializedName("show_agreement_confirm")
        private boolean showAgreementConfirm;
        /**
         * 隐私协议地址变化时是否重新弹出
         */
        @SerializedName("re_show_privacy")
        private boolean reShowPrivacy;
        /**
         * 是否切换为星辰登录
         */
        @SerializedName("switch_xingchen_login")
        private boolean switchXingchenLogin;
        /**
         * 游戏时长心跳包：0 时所有用户都上报，否则只有未成年用户上报
         */
        @SerializedName("is_adult")
        private int isAdult;
        /**
         * 游戏时长心跳包：玩家可游戏时长
         */
        @SerializedName("player_duration")
        private int playerDuration;

        /**
         * Gson leaves missing booleans false, so a switch absent from the response counts as off.
         */
        public boolean isShowAgreementConfirm() {
            return showAgreementConfirm;
        }

        public boolean isReShowPrivacy() {
            return reShowPrivacy;
        }

        public boolean isSwitchXingchenLogin() {
            return switchXingchenLogin;
        }

        /**
         * An int rather than a boolean; 0 and non-zero choose who reports, as the field note says.
         */
        public int getIsAdult() {
            return isAdult;
        }

        public int getPlayerDuration() {
            return playerDuration;
        }
    }

    /**
     * 地址，未下发的地址为空串
     */
    public static class UrlInfo {
        /**
         * These initializers give empty strings for keys the response omits, which lets callers
         * test with TextUtils.isEmpty. A key sent as JSON null would still set the field to null.
         */
        @SerializedName("privacy_url")
        private String privacyUrl = "";
        @SerializedName("agreement_confirm_url")
        private String agreementConfirmUrl = "";
        @SerializedName("agreement_update_url")
        private String agreementUpdateUrl = "";
        @SerializedName("red_envelope_url")
        private String redEnvelopeUrl = "";
        @SerializedName("create_role_url")
        private String createRoleUrl = "";
        @SerializedName("faq_url")
        private String faqUrl = "";

        public String getPrivacyUrl() {
            return privacyUrl;
        }

        public String getAgreementConfirmUrl() {
            return agreementConfirmUrl;
        }

        public String getAgreementUpdateUrl() {
            return agreementUpdateUrl;
        }

        public String getRedEnvelopeUrl() {
            return redEnvelopeUrl;
        }

        public String getCreateRoleUrl() {
            return createRoleUrl;
        }

        public String getFaqUrl() {
            return faqUrl;
        }
    }

    /**
     * 支付配置
     */
    public static class PayConfigInfo {
        /**
         * 订单最多查询次数，达到后告知支付失败
         */
        @SerializedName("order_polling_times")
        private int orderPollingTimes;
        /**
         * 订单查询间隔（秒）
         */
        @SerializedName("order_polling_interval")
        private int orderPollingInterval;

        /**
         * Missing keys leave both values at 0.
         */
        public int getOrderPollingTimes() {
            return orderPollingTimes;
        }

        public int getOrderPollingInterval() {
            return orderPollingInterval;
        }
    }
}
