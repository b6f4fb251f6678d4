/*
 * Holds mutable display settings for the floating icon: which side it docks on, its default top
 * offset, the alpha used while asleep, the idle timeout and how far it slides past the screen
 * edge. FloatIconManager owns one instance and overwrites the docking side after each drag, so
 * later repositioning keeps the side the user chose.
 */
package com.velvonex.plugin.floatmenu.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.velvonex.base.utils.CommonUtils;

/**
 * 对外悬浮的设置表现形式
 */
public class FloatConfig {

    /**
     * 浮标默认显示在左边
     */
    public final static int SHOW_LEFT = 1;
    /**
     * 浮标默认显示在右边
     */
    public final static int SHOW_RIGHT = 2;

    /**
     * 默认显示在左边还是右边
     */
    private int mDefPositionShow = SHOW_LEFT;
    /**
     * 默认距离顶部的偏移量
     */
    private int mDefOffsetY = 70;
    /**
     * 睡眠状态下透明度
     */
    private float mSleepAlpha = 0.5f;
    /**
     * 不操作超时时间（单位秒）休眠
     */
    private int mSleepSeconds = 6;
    /**
     * 抽入到侧边的宽度（单位dp）
     */
    private int mSleepSize = 20;

    /**
     * 默认停靠的位置
     */
    public int getDefPositionShow() {
        return mDefPositionShow;
    }

    /**
     * 默认停靠的位置
     */
    public void setDefPositionShow(int mDefPositionShow) {
        this.mDefPositionShow = mDefPositionShow;
    }

    /**
     * 默认顶部偏移量，竖屏时取屏幕高度的六分之一
     */
    public int getDefOffsetY(Activity activity) {
        // In landscape, or when no window service is returned, the stored offset (70 by default)
        // is used. In portrait on a display 2400 pixels high, the result is 400.
        if (!CommonUtils.isScreenOrientationLandscape()) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
                return wm.getDefaultDisplay().getHeight() / 6;
            else return mDefOffsetY;
        }
        return mDefOffsetY;
    }

    /**
     * 默认顶部偏移量
     */
    public void setDefOffsetY(int mDefOffsetY) {
        this.mDefOffsetY = mDefOffsetY;
    }

    /**
     * 睡眠状态的透明度
     */
    public float getSleepAlpha() {
        return mSleepAlpha;
    }


    /**
     * 睡眠状态的透明度
     */
    public void setSleepAlpha(float mSleepAlpha) {
        this.mSleepAlpha = mSleepAlpha;
    }

    public int getSleepSeconds() {
        return mSleepSeconds;
    }

    public void setSleepSeconds(int mSleepSeconds) {
        this.mSleepSeconds = mSleepSeconds;
    }

    /**
     * A value of zero or less makes FloatIconManager slide the icon by half its 50 dp width
     * instead.
     */
    public int getSleepSize() {
        return mSleepSize;
    }

    public void setSleepSize(int mSleepSize) {
        this.mSleepSize = mSleepSize;
    }
}
