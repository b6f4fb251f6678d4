/*
 * Clips views to a rounded rectangle through an outline provider. The radius is given in pixels,
 * or defaults to 10dp converted by DensityUtil.
 */
package com.velvonex.base.utils;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 视图外观
 */
public class UiUtils {
    private static final float DEFAULT_RADIUS_DP = 10;

    private UiUtils() {
    }

    /**
     * 以默认圆角（10dp）裁剪视图
     */
    public static void setRoundRect(View view) {
        setRoundRect(view, DensityUtil.dip2px(DEFAULT_RADIUS_DP));
    }

    /**
     * 以给定圆角半径（px）裁剪视图
     */
    public static void setRoundRect(View view, final float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The outline is computed from the view's current size each time it is requested,
                // so it follows later resizing.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without clipToOutline, the outline would shape only the shadow, not the drawn content.
        view.setClipToOutline(true);
    }
}
