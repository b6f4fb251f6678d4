/*
 * Holds the signed-in user in a lazily created singleton. saveAccountInfo seeds a User with the id
 * and token, fetches the profile over HTTP, and copies the returned fields. It then writes the
 * user to the local database before reporting through the listener. getThirdAccountList reads
 * stored third-party accounts from AccountDao, gated by the channel and a login switch.
 */
package com.velvonex.core.account;

import android.content.Context;
import android.text.TextUtils;

import com.velvonex.base.bean.ThirdAccountInfo;
import com.velvonex.base.bean.User;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.db.AccountDao;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.utils.ChannelConfigUtil;
import com.velvonex.base.utils.SDKJudgeUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.core.callback.UserInfoListener;

import java.util.List;

public class AccountAction {
    private static AccountAction accountAction;

    /**
     * Replaced on every saveAccountInfo call. The HTTP callback mutates whichever instance the
     * field holds when the callback runs.
     */
    private User mCurrentUser;

    private AccountAction() {
    }

    public static AccountAction getInstance() {
        if (accountAction == null) {
            accountAction = new AccountAction();
        }
        return accountAction;
    }

    /**
     * 保存账号数据，结果通过回调返回，请求失败时回调 null
     */
    public void saveAccountInfo(Context context, UserInfo userInfo, UserInfoListener userInfoListener) {
        // Id and token are set before the request, so even on failure updateUser stores a user
        // with these two fields.
        mCurrentUser = new User();
        mCurrentUser.setUserId(userInfo.getUserId());
        mCurrentUser.setAccessToken(userInfo.getAccessToken());
        HttpHelperUtils.getUserInfo(context, userInfo.getAccessToken(), new HttpCallBack<User>() {
            @Override
            public void onFinished(ResponseResult<User> responseResult) {
                // Status code 1 is the only success case, and any other code skips copying the
                // profile fields.
                if (responseResult.getStatusCode() == 1) {
                    User user = responseResult.getData();
                    mCurrentUser.setUserName(user.getUserName());
                    // A null or empty phone number is set to "" on the response before copying, so
                    // a successful save never stores a null phone number.
                    if (TextUtils.isEmpty(user.getPhoneNumber())) {
                        user.setPhoneNumber("");
                    }
                    // User type is set to 2 only outside that channel; on that channel this method
                    // leaves it unset.
                    if (!ChannelConfigUtil.isXingchenChannel()) {
                        mCurrentUser.setUserType(2);
                    }
                    mCurrentUser.setPhoneNumber(user.getPhoneNumber());
                    mCurrentUser.setRealName(user.getRealName());
                    mCurrentUser.setIdCard(user.getIdCard());
                    mCurrentUser.setAge(user.getAge());
                    mCurrentUser.setAdult(user.isAdult());
                    mCurrentUser.setInterval(user.getInterval());
                    mCurrentUser.setWhetherChangePassword(user.whetherChangePassword());
                    mCurrentUser.setWhetherBindPhone(user.whetherBindPhone());
                    mCurrentUser.setAuthIdentity(user.getAuthIdentity());
                    mCurrentUser.setCountryCertification(user.isCountryCertification());
                    mCurrentUser.setStrictTouristMode(user.isStrictTouristMode());
                    mCurrentUser.setCertificationStatus(user.getCertificationStatus());
                    mCurrentUser.setPi(user.getPi());
                    mCurrentUser.setCertificationFailureTime(user.getCertificationFailureTime());
                    mCurrentUser.setCertificationFailureContent(user.getCertificationFailureContent());
                    mCurrentUser.setVipLevel(user.getVipLevel());
                    mCurrentUser.setVipScore(user.getVipScore());
                    mCurrentUser.setVipNextScore(user.getVipNextScore());

                    // The auth identity is also kept in SharedPreferences under AUTH_IDENTITY,
                    // separate from the user record.
                    SharedPreferencesHelper.save("AUTH_IDENTITY", user.getAuthIdentity());
                }
                // Runs on both success and failure, so a failed fetch still persists the id and
                // token.
                updateUser();

                // The listener gets the saved user only on success, and null otherwise.
                if (responseResult.getStatusCode() == 1) {
                    userInfoListener.onSaveUserInfo(mCurrentUser);
                } else {
                    userInfoListener.onSaveUserInfo(null);
                }
            }
        });
    }

    /**
     * Chooses update when UserDao already has this user id, and insert otherwise.
     */
    private void updateUser() {
        if (UserDao.getInstance().hasUser(mCurrentUser.getUserId())) {
            UserDao.getInstance().updateUser(mCurrentUser);
        } else {
            UserDao.getInstance().saveUser(mCurrentUser);
        }
    }

    /**
     * 获取第三方账号列表
     *
     * @return 账号列表
     */
    public List<ThirdAccountInfo> getThirdAccountList() {
        // Returns null, not an empty list, on that channel, when the switch is on, or when no
        // third-party accounts are stored.
        if (ChannelConfigUtil.isXingchenChannel()) {
            return null;
        }
        // The DAO is queried twice: once for the size check and again for the returned list.
        if (!SDKJudgeUtils.whetherSwitchXingchenLogin() &&
                AccountDao.getInstance().queryAllThirdAccountInfo().size() > 0) {
            return AccountDao.getInstance().queryAllThirdAccountInfo();
        }

        return null;
    }
}
