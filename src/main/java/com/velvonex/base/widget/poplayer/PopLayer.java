/*
 * Pairs one server popup's id, frequency and day-interval setting with the dialog to show and an
 * optional gate. show asks the strategy first and only then shows the dialog, so setPopLayerDialog
 * must be called before show.
 */
package com.velvonex.base.widget.poplayer;

import android.app.Dialog;
import android.content.Context;

import com.velvonex.base.widget.poplayer.strategy.PopupIntervalStrategy;

/**
 * 一个弹窗层：弹窗配置（id、频率、天数间隔）、要展示的 Dialog 和展示策略。
 * 没有策略时总是展示。
 */
public class PopLayer {
    private final int mPopLayerId;
    private final int mPopLayerFrequency;
    private final String mPopLayerDayInterval;
    private Dialog mPopLayerDialog;
    private PopupIntervalStrategy mStrategy;

    /**
     * @param dayInterval 天数间隔 JSON，如 {"day":2,"times":3}
     */
    public PopLayer(int popLayerId, int frequency, String dayInterval) {
        mPopLayerId = popLayerId;
        mPopLayerFrequency = frequency;
        mPopLayerDayInterval = dayInterval;
    }

    public int getPopLayerId() {
        return mPopLayerId;
    }

    public int getPopLayerFrequency() {
        return mPopLayerFrequency;
    }

    public String getPopLayerDayInterval() {
        return mPopLayerDayInterval;
    }

    public Dialog getPopLayerDialog() {
        return mPopLayerDialog;
    }

    public void setPopLayerDialog(Dialog dialog) {
        mPopLayerDialog = dialog;
    }

    public void setStrategy(PopupIntervalStrategy strategy) {
        mStrategy = strategy;
    }

    /**
     * 策略允许时展示弹窗
     *
     * @return 是否展示
     */
    public boolean show(Context context) {
        // Without a strategy every call shows the dialog; with one, a false from judgeShow skips
        // showing and returns false. The strategy is built around this layer and can read its id,
        // frequency and interval.
        if (mStrategy != null && !mStrategy.judgeShow(context)) {
            return false;
        }
        mPopLayerDialog.show();
        return true;
    }
}
