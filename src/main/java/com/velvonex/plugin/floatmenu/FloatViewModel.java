/*
 * Process-wide holder for float menu data. getData requests the current user's data, parses it
 * with Gson, and re-wraps the result with its own status before passing it on. A successful parse
 * also updates the cached red-packet flag that isHasRedPacket exposes.
 */
package com.velvonex.plugin.floatmenu;

import android.content.Context;

import com.google.gson.Gson;
import com.velvonex.base.bean.User;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.utils.Log;
import com.velvonex.plugin.floatmenu.floatwindow.FloatData;

import org.json.JSONObject;

/**
 * 浮标数据：向服务端请求当前用户的浮标数据，并记住是否有红包（决定浮标 logo）。
 */
public class FloatViewModel {

    /**
     * Volatile so the double-checked creation in getInstance hands a fully built instance to other
     * threads.
     */
    private static volatile FloatViewModel mFloatViewModel = null;

    private boolean hasRedPacket = false;

    private FloatViewModel() {
    }

    public static FloatViewModel getInstance() {
        if (mFloatViewModel == null) {
            synchronized (FloatViewModel.class) {
                if (mFloatViewModel == null) {
                    mFloatViewModel = new FloatViewModel();
                }
            }
        }
        return mFloatViewModel;
    }

    /**
     * 获取浮标数据，结果在主线程回调；失败时状态为 0，data 为 null
     */
    public void getData(Context context, final HttpCallBack<FloatData> callBack) {
        String accessToken = "";
        User user = UserDao.getInstance().getLatestLoginUser(0);
        if (user != null) {
            accessToken = user.getAccessToken();
        }
        HttpHelperUtils.getFloatData(accessToken, new HttpCallBack<JSONObject>() {
            @Override
            public void onFinished(ResponseResult<JSONObject> responseResult) {
                FloatData floatData = null;
                if (responseResult.getStatusCode() == 1 && responseResult.getData() != null) {
                    floatData = new Gson().fromJson(responseResult.getData().toString(), FloatData.class);
                    // Only a successful response updates the flag; a failed request keeps the last
                    // known value.
                    hasRedPacket = floatData.isHasRedPacket();
                } else {
                    Log.e("getFloatData fail: " + responseResult.getMessage());
                }
                // The original message is passed through unchanged; callBack is invoked without a
                // null check, so it must not be null.
                callBack.onFinished(new ResponseResult<>(floatData == null ? 0 : 1, responseResult.getMessage(), floatData));
            }
        });
    }

    /**
     * 最近一次获取的浮标数据是否有红包
     */
    public boolean isHasRedPacket() {
        return hasRedPacket;
    }
}
