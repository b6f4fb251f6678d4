package com.velvonex.base.widget.poplayer;

/**
 * 弹窗类型，即 getPopupList 的 type
 */
public class PopLayerType {
    /**
     * 退出游戏
     */
    public static final int EXIT = 2;
    /**
     * 支付到账后
     */
    public static final int PAY_AFTER = 5;
}
