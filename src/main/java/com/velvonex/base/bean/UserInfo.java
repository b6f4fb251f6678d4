/*
 * Mutable holder for the login result the game passes in: access token, user id, unique id, an
 * extra data string and the login time in seconds. Every field has a plain getter and setter, and
 * nothing checks or defaults the values, so unset strings stay null and loginTime stays 0.
 */
package com.velvonex.base.bean;

/**
 * 游戏服务端换取到的登录结果（access token、用户 id、唯一 id），由游戏通过 loginRsp 传入
 */
public class UserInfo {
    private String accessToken;
    private String userId;
    private String uniqueId;
    private String extraData;
    /**
     * 登录时间（秒）
     */
    private int loginTime;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }
}
