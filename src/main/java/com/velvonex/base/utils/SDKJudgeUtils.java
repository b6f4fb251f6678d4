/*
 * Reads the SwitchInfo saved through SharedPreferencesHelper. Before any save, getObject builds an
 * instance from "{}".
 */
package com.velvonex.base.utils;

import com.velvonex.base.bean.ConfigInfo;

/**
 * 按初始化下发（已保存）的开关做判断
 */
public class SDKJudgeUtils {

    private SDKJudgeUtils() {
    }

    /**
     * 是否切换为星辰登录
     */
    public static boolean whetherSwitchXingchenLogin() {
        return SharedPreferencesHelper.getObject(ConfigInfo.SwitchInfo.class).isSwitchXingchenLogin();
    }
}
