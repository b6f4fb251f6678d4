/*
 * Base class for popup display gates. Subclasses decide in judgeShow and keep their counters in
 * shared preferences, under keys built from the popup's frequency and id. clearOtherIntervalCache
 * lets a subclass reset those counters when the popup was last counted under a different strategy
 * type.
 */
package com.velvonex.base.widget.poplayer.strategy;

import android.content.Context;

import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.widget.poplayer.PopLayer;

/**
 * 弹窗展示策略基类。计数按弹窗 id 和频率类型分开保存。
 */
public abstract class PopupIntervalStrategy {
    protected final PopLayer mPopLayer;

    public PopupIntervalStrategy(PopLayer popLayer) {
        mPopLayer = popLayer;
    }

    /**
     * 是否展示弹窗
     */
    public abstract boolean judgeShow(Context context);

    /**
     * 当前时间窗口的结束时间（毫秒）的键
     */
    protected String getLimitDayPopLayerId(Context context, int frequency, String id) {
        // For example, frequency 1 and id "7" give POP_LAYER_LIMIT_DAY_1_7; the context is not
        // part of the key.
        return "POP_LAYER_LIMIT_DAY_" + frequency + "_" + id;
    }

    /**
     * 当前时间窗口内已展示次数的键
     */
    protected String getDayIntervalPopLayerId(Context context, int frequency, String id) {
        return "POP_LAYER_DAY_INTERVAL_" + frequency + "_" + id;
    }

    /**
     * 记下这个弹窗当前使用的策略类型（如天数间隔为 4）；之前由别的策略类型计数时，
     * 清掉这个弹窗的计数，让当前策略从头计数
     */
    protected void clearOtherIntervalCache(Context context, int intervalType) {
        String id = String.valueOf(mPopLayer.getPopLayerId());
        int frequency = mPopLayer.getPopLayerFrequency();
        String typeKey = "POP_LAYER_INTERVAL_TYPE_" + id;
        int oldType = SharedPreferencesHelper.getInt(typeKey);
        if (oldType == intervalType) {
            return;
        }
        // A stored 0 counts as no earlier type, so a popup's first strategy keeps its counters. A
        // reset only clears the keys for the current frequency and leaves other frequencies
        // untouched.
        if (oldType != 0) {
            SharedPreferencesHelper.save(getLimitDayPopLayerId(context, frequency, id), 0L);
            SharedPreferencesHelper.save(getDayIntervalPopLayerId(context, frequency, id), 0);
        }
        SharedPreferencesHelper.save(typeKey, intervalType);
    }
}
