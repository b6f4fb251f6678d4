/*
 * Maps the server's user JSON onto fields by their Gson serialized names. The same type is what
 * the user table returns, and ChannelApi reads its access token for token login and as the
 * fallback token in other calls. Missing booleans parse as false and missing numbers as 0, so an
 * omitted flag reads as not set.
 */
package com.velvonex.base.bean;

import com.google.gson.annotations.SerializedName;

/**
 * SDK 用户：服务端用户信息（getUserInfo）中的字段，保存在本地用户表中
 * interval 为游戏时长心跳包的间隔（秒）
 */
public class User {
    /**
     * Parsing follows the annotation values, not the Java names. Renaming a field leaves parsing
     * unchanged, but editing an annotation means that key is no longer read.
     */
    @SerializedName("user_id")
    private String userId;
    /**
     * Sent by ChannelApi for token login, and for other calls when no current login info is held.
     */
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("user_type")
    private int userType;
    @SerializedName("real_name")
    private String realName;
    @SerializedName("id_card")
    private String idCard;
    /**
     * age and is_adult arrive as separate values; nothing here derives one from the other.
     */
    @SerializedName("age")
    private int age;
    /**
     * The field is named adult, so the JSON key is_adult fills it and the getter reads isAdult.
     */
    @SerializedName("is_adult")
    private boolean adult;
    @SerializedName("interval")
    private int interval;
    /**
     * These two getters use the field names themselves, with no is or get prefix.
     */
    @SerializedName("whether_change_password")
    private boolean whetherChangePassword;
    @SerializedName("whether_bind_phone")
    private boolean whetherBindPhone;
    /**
     * Kept as raw ints from the server; this class attaches no meaning to their values.
     */
    @SerializedName("auth_identity")
    private int authIdentity;
    @SerializedName("country_certification")
    private boolean countryCertification;
    @SerializedName("strict_tourist_mode")
    private boolean strictTouristMode;
    @SerializedName("certification_status")
    private int certificationStatus;
    @SerializedName("pi")
    private String pi;
    /**
     * Read as long, so values beyond the int range still parse.
     */
    @SerializedName("certification_failure_time")
    private long certificationFailureTime;
    @SerializedName("certification_failure_content")
    private String certificationFailureContent;
    /**
     * vip_level, vip_score and vip_next_score are independent ints; no progress value is computed
     * from them here.
     */
    @SerializedName("vip_level")
    private int vipLevel;
    @SerializedName("vip_score")
    private int vipScore;
    @SerializedName("vip_next_score")
    private int vipNextScore;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isAdult() {
        return adult;
    }

    /**
     * Setters only change this object; the stored user row is not touched by them.
     */
    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean whetherChangePassword() {
        return whetherChangePassword;
    }

    public void setWhetherChangePassword(boolean whetherChangePassword) {
        this.whetherChangePassword = whetherChangePassword;
    }

    public boolean whetherBindPhone() {
        return whetherBindPhone;
    }

    public void setWhetherBindPhone(boolean whetherBindPhone) {
        this.whetherBindPhone = whetherBindPhone;
    }

    public int getAuthIdentity() {
        return authIdentity;
    }

    public void setAuthIdentity(int authIdentity) {
        this.authIdentity = authIdentity;
    }

    public boolean isCountryCertification() {
        return countryCertification;
    }

    public void setCountryCertification(boolean countryCertification) {
        this.countryCertification = countryCertification;
    }

    public boolean isStrictTouristMode() {
        return strictTouristMode;
    }

    public void setStrictTouristMode(boolean strictTouristMode) {
        this.strictTouristMode = strictTouristMode;
    }

    public int getCertificationStatus() {
        return certificationStatus;
    }

    public void setCertificationStatus(int certificationStatus) {
        this.certificationStatus = certificationStatus;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public long getCertificationFailureTime() {
        return certificationFailureTime;
    }

    public void setCertificationFailureTime(long certificationFailureTime) {
        this.certificationFailureTime = certificationFailureTime;
    }

    public String getCertificationFailureContent() {
        return certificationFailureContent;
    }

    public void setCertificationFailureContent(String certificationFailureContent) {
        this.certificationFailureContent = certificationFailureContent;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public int getVipScore() {
        return vipScore;
    }

    public void setVipScore(int vipScore) {
        this.vipScore = vipScore;
    }

    public int getVipNextScore() {
        return vipNextScore;
    }

    public void setVipNextScore(int vipNextScore) {
        this.vipNextScore = vipNextScore;
    }
}
