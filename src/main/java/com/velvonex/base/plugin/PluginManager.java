/*
 * Process-wide holder of the game's PayListener, set by setPayListener and read by onPaySuccess
 * and onPayFail. Both log the SDK order id and then call the listener if one is set; with none
 * set, they only log. The Context parameters are not used here.
 */
package com.velvonex.base.plugin;

import android.content.Context;

import com.velvonex.base.bean.Order;
import com.velvonex.base.utils.Log;
import com.velvonex.core.callback.PayListener;

/**
 * 保存游戏的支付回调，订单到账或失败时通知游戏
 */
public class PluginManager {
    private static volatile PluginManager mPluginManager;
    private PayListener mPayListener;

    private PluginManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance.
     */
    public static PluginManager getInstance() {
        if (mPluginManager == null) {
            synchronized (PluginManager.class) {
                if (mPluginManager == null) {
                    mPluginManager = new PluginManager();
                }
            }
        }
        return mPluginManager;
    }

    public void setPayListener(PayListener payListener) {
        mPayListener = payListener;
    }

    /**
     * 订单到账，回调游戏的订单号
     */
    public void onPaySuccess(Context context, Order order) {
        Log.d("PluginManager onPaySuccess, order is " + order.getVelvonexOrderId());
        if (mPayListener != null) {
            // The game receives its own cp order id, not the SDK order id that was logged.
            mPayListener.paySuccess(order.getCpOrderId());
        }
    }

    /**
     * 多次查询仍未到账
     */
    public void onPayFail(Context context, Order order) {
        Log.d("PluginManager onPayFail, order is " + order.getVelvonexOrderId());
        if (mPayListener != null) {
            mPayListener.payFail();
        }
    }
}
