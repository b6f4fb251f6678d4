/*
 * Single-method callback; implementers must handle a null user.
 */
package com.velvonex.core.callback;

import com.velvonex.base.bean.User;

/**
 * 保存账号数据回调，请求失败时为 null
 */
public interface UserInfoListener {
    void onSaveUserInfo(User user);
}
