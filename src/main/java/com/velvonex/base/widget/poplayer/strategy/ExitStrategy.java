/*
 * Wraps another interval strategy for an exit dialog. The pop layer itself always shows, and the
 * wrapped strategy's answer only switches the exit content through updateExitContent when the
 * layer's dialog is an ExitDialog.
 */
package com.velvonex.base.widget.poplayer.strategy;

import android.content.Context;

import com.velvonex.base.widget.dialog.ExitDialog;
import com.velvonex.base.widget.poplayer.PopLayer;

public class ExitStrategy extends PopupIntervalStrategy {
    private final PopupIntervalStrategy mPopupIntervalStrategy;

    public ExitStrategy(PopLayer popLayer, PopupIntervalStrategy popupIntervalStrategy) {
        super(popLayer);
        this.mPopupIntervalStrategy = popupIntervalStrategy;
    }

    /**
     * 退出弹窗总是展示，由内部策略决定是否展示退出内容
     */
    @Override
    public boolean judgeShow(Context context) {
        // With no wrapped strategy, updateExitContent receives false.
        boolean isShow = false;
        if (mPopupIntervalStrategy != null) {
            isShow = mPopupIntervalStrategy.judgeShow(context);
        }
        if (mPopLayer.getPopLayerDialog() instanceof ExitDialog) {
            ((ExitDialog) mPopLayer.getPopLayerDialog()).updateExitContent(isShow);
        }
        return true;
    }
}
