/*
 * Plain holder for one stored third-party account: user id, user name and access token, each null
 * until set.
 */
package com.velvonex.base.bean;

/**
 * 本地保存的第三方账号（账号表中的一行）
 */
public class ThirdAccountInfo {
    private String userId;
    private String userName;
    private String accessToken;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The token is kept as given; nothing here checks or refreshes it.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
