/*
 * Singleton that adds one ImageView to the current Activity's WindowManager as a draggable
 * floating icon and dims it and tucks it against the screen edge when left alone. init must run
 * before show: it stores the activity and data, builds the layout params once and loads the icon
 * image. Touch gestures from OnFlowTouchListener drive it: a click swaps the icon for
 * FloatMenuManager's menu at the same position, and a drag moves the icon and then snaps it to the
 * nearer side. FloatSleepCountDown restarts after each show and release; halfway through it lowers
 * the alpha, and at the end it scrolls the image partly off screen. Touching the icon calls wakeUp
 * to undo both.
 */
package com.velvonex.plugin.floatmenu.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.plugin.floatmenu.FloatViewModel;
import com.velvonex.plugin.floatmenu.menu.FloatMenuManager;
import com.velvonex.sdk.mkt.R;

public class FloatIconManager {

    private static final int ICON_SIZE = 50;

    private volatile static FloatIconManager mFloatIconManager = null;


    /**
     * 标志当前View是否添加到WindowManager
     */
    private boolean mAdd = false;
    /**
     * 悬浮窗是否处于睡眠状态
     */
    private boolean isSleep = false;
    /**
     * 是否正在触摸
     */
    private boolean isTouch = false;

    /**
     * ImageView的宽度的一半
     */
    private int floatCenterWidth;
    /**
     * ImageView的高度的一半
     */
    private int floatCenterHeight;

    private ImageView floatIcon;

    private WindowManager.LayoutParams mParams;

    /**
     * 设置超出的距离，只有这样才是消失在屏幕边缘
     */
    private int logoScrollX;
    /**
     * Screen width in pixels, refreshed on init and on configuration change. It is the x used for
     * right docking and twice the drag-release threshold.
     */
    private int mScreenWidth;
    private WindowManager mWindowManager;
    private Activity mActivity;
    private FloatData floatData;

    private final FloatSleepCountDown mFloatSleepCountDown;
    private final FloatConfig mFloatConfig;

    private final OnFlowTouchListener touchListener = new OnFlowTouchListener() {

        @Override
        public void onFloatDown() {
            // Only the first down wakes the icon. isTouch also makes a running countdown call
            // wakeUp instead of sleeping.
            if (!isTouch) {
                wakeUp();
            }
            isTouch = true;
            if (floatIcon != null) {
                // Half the icon size keeps the finger at the icon's centre while dragging. For
                // example, raw x 500 with a 150 px wide icon gives params x 425.
                floatCenterWidth = floatIcon.getWidth() / 2;
                floatCenterHeight = floatIcon.getHeight() / 2;
            }
        }

        @Override
        public void onFloatMove(float moveX, float moveY) {
            mParams.x = (int) moveX - floatCenterWidth;
            mParams.y = (int) moveY - floatCenterHeight;
            if (mAdd && floatIcon != null) {
                mWindowManager.updateViewLayout(floatIcon, mParams);
            }
        }

        @Override
        public void onFloatUp(float upX, float upY, int action) {
            // A long click matches neither branch: it only clears isTouch and restarts the
            // countdown.
            if (action == ACTION_CLICK) {
                hide();
                FloatMenuManager.getInstance(mActivity).setFloatMenuPosition(mParams.x, mParams.y);
                FloatMenuManager.getInstance(mActivity).show(floatData);
            } else if (action == ACTION_MOVE) {

                //吸附逻辑
                if (upX > mScreenWidth / 2f) {//超过屏幕一半，吸附到右边
                    mParams.x = mScreenWidth;
                    //将停靠的位置设为右边
                    mFloatConfig.setDefPositionShow(FloatConfig.SHOW_RIGHT);
                } else {
                    //将停靠的位置设为左边
                    mFloatConfig.setDefPositionShow(FloatConfig.SHOW_LEFT);
                    mParams.x = 0;
                }

                //判断是否是全面屏
                if (!CommonUtils.isFullScreen(mActivity) && mParams.y < CommonUtils.getStatusHeight()) {
                    mParams.y = CommonUtils.getStatusHeight();

                }
                mWindowManager.updateViewLayout(floatIcon, mParams);
            }

            isTouch = false;
            // The countdown restarts after every release, including a click that has already
            // hidden the icon.
            mFloatSleepCountDown.start();

        }
    };

    private FloatIconManager() {
        mFloatConfig = new FloatConfig();
        mFloatSleepCountDown = new FloatSleepCountDown(mFloatConfig.getSleepSeconds());
        initTimer();
    }

    public static FloatIconManager getInstance() {
        if (mFloatIconManager == null) {
            synchronized (FloatIconManager.class) {
                if (mFloatIconManager == null) {
                    mFloatIconManager = new FloatIconManager();
                }
            }
        }
        return mFloatIconManager;
    }

    public void init(Activity activity, FloatData floatData) {
        if (activity != mActivity) {
            // A new activity brings its own window manager and window token.
            mWindowManager = null;
            if (mParams != null) {
                mParams.token = null;
            }
        }
        this.mActivity = activity;
        this.floatData = floatData;
        // With the default 20 dp sleep size, the tuck distance is dip2px(20) pixels. A setting of
        // zero or less falls back to half of dip2px(50).
        logoScrollX = mFloatConfig.getSleepSize() > 0 ? DensityUtil.dip2px(mFloatConfig.getSleepSize()) : DensityUtil.dip2px(ICON_SIZE) / 2;
        initFloatIconParams();
        initFloatIcon();
    }

    private void initFloatIcon() {
        // The ImageView survives between calls until hide nulls it, so the next init builds a new
        // one for the current activity. The image itself is reloaded through Glide on every call,
        // with the red-packet logo as placeholder and error image when FloatViewModel reports a
        // red packet.
        if (floatIcon == null) {
            floatIcon = new ImageView(mActivity);
            int currentIconSize = DensityUtil.dip2px(ICON_SIZE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(currentIconSize, currentIconSize);
            floatIcon.setLayoutParams(layoutParams);
            floatIcon.setOnTouchListener(touchListener);
        }
        int defaultRid = FloatViewModel.getInstance().isHasRedPacket()
                ? R.drawable.jh_float_logo_red_packet : R.drawable.jh_float_logo;
        Glide.with(mActivity.getApplicationContext())
                .load(floatData.getIcon())
                .placeholder(defaultRid)
                .error(defaultRid)
                .into(floatIcon);
    }

    private void initFloatIconParams() {
        if (mWindowManager == null) {
            mWindowManager = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE));
        }
        mScreenWidth = DensityUtil.getScreenWidth();
        // The params are built once and reused, so a dragged position survives hide and show. The
        // WindowManager comes from the current activity.
        if (mParams == null) {
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.RGBA_8888);
            mParams.gravity = Gravity.START | Gravity.TOP;
            // Only the first build places the icon: x is 0 for left or the screen width for right,
            // and y is the configured offset passed through dip2px.
            mParams.x = (mFloatConfig.getDefPositionShow() == FloatConfig.SHOW_LEFT) ? 0 : mScreenWidth;
            mParams.y = DensityUtil.dip2px(mFloatConfig.getDefOffsetY(mActivity));
        }
    }

    /**
     * 初始化悬浮球状态自动处理器
     */
    private void initTimer() {
        mFloatSleepCountDown.setOnSleepListener(new FloatSleepCountDown.OnSleepListener() {
            @Override
            public void onTick(long millisUntilFinished, boolean isHalf) {

                Log.d("sleep timer tick " + millisUntilFinished);
                if (FloatIconManager.this.isTouch) {
                    wakeUp();
                } else {
                    // Sleep happens at the midpoint in whole seconds. With the default 6 seconds,
                    // that is when 3 whole seconds remain.
                    if (millisUntilFinished / 1000 == mFloatConfig.getSleepSeconds() / 2) {
                        sleep();
                    }
                }
            }

            @Override
            public void onFinish() {
                //更改浮标样式，以至于其部分屏幕外
                if (!isTouch) {
                    deepSleep();
                } else {
                    // If the finger is still down at the end, the timer is only stopped; the next
                    // release starts it again.
                    mFloatSleepCountDown.stop();
                }
            }
        });
    }

    public void show() {

        // The guard stops the same view being added to the window twice.
        if (mAdd) {
            return;
        }
        isTouch = false;
        try {
            // If addView throws, the error is only logged and mAdd stays false, so a later show
            // tries again.
            mWindowManager.addView(floatIcon, mParams);
            mAdd = true;
            wakeUp();
            mFloatSleepCountDown.start();
        } catch (Exception e) {
            Log.e(e.toString());
        }

    }

    public void hide() {
        if (!mAdd || floatIcon == null) {
            return;
        }
        try {
            // floatIcon is nulled so the next init builds a fresh view. mAdd is cleared even if
            // the removal threw.
            mWindowManager.removeViewImmediate(floatIcon);
            floatIcon = null;
            mFloatSleepCountDown.stop();
        } catch (Exception e) {
            Log.e(e.toString());
        }
        mAdd = false;
        isTouch = false;

    }

    public boolean isAdd() {
        return mAdd;
    }


    /**
     * 浮球进入睡眠状态
     */
    private void sleep() {
        if (!mAdd || floatIcon == null) {
            return;
        }
        Log.d("sleep float by float window");
        mParams.alpha = mFloatConfig.getSleepAlpha();
        mWindowManager.updateViewLayout(floatIcon, mParams);
        isSleep = true;
    }

    /**
     * 浮球进入深度睡眠状态
     */
    private void deepSleep() {
        Log.d("deepSleep float by float window, status is " + isSleep);
        // deepSleep has no effect unless sleep has already run. A positive scroll shifts the image
        // left, so a left-docked icon tucks logoScrollX pixels past the left edge; the negative
        // value mirrors this for the right edge.
        if (!isSleep || !mAdd || floatIcon == null) {
            return;
        }
        try {
            int x = mFloatConfig.getDefPositionShow() == FloatConfig.SHOW_LEFT ? logoScrollX : -logoScrollX;
            floatIcon.setScrollX(x);
            mWindowManager.updateViewLayout(floatIcon, mParams);
        } catch (Exception e) {
            Log.e(e.toString());
        }

    }

    /**
     * 浮球唤醒状态
     */
    private void wakeUp() {
        Log.d("wakeUp float by float window " + isSleep);
        // The countdown is stopped even when the icon is already awake. Callers restart it on
        // release or show.
        mFloatSleepCountDown.stop();
        if (!isSleep || !mAdd || floatIcon == null) {
            return;
        }
        mParams.alpha = 1.0f;
        mWindowManager.updateViewLayout(floatIcon, mParams);
        floatIcon.setScrollX(0);
        isSleep = false;
    }
    /**
     * 响应配置改变更新浮窗位置或者菜单位置
     */
    public void updateFloatIconOrMenuPosition() {
        Log.d("updateFloatIconOrFloatMenuPosition");
        mScreenWidth = DensityUtil.getScreenWidth();
        // The dragged y is discarded: the icon returns to the default offset on its recorded side,
        // and the menu is given the same position and the new width.
        mParams.x = (mFloatConfig.getDefPositionShow() == FloatConfig.SHOW_LEFT) ? 0 : mScreenWidth;
        mParams.y = DensityUtil.dip2px(mFloatConfig.getDefOffsetY(mActivity));
        FloatMenuManager.getInstance(mActivity).setFloatMenuPosition(mParams.x, mParams.y);
        FloatMenuManager.getInstance(mActivity).setFloatMenuScreenWidth(mScreenWidth);
        if (mAdd && floatIcon != null) {
            Log.d("updateFloatIconPosition");
            mWindowManager.updateViewLayout(floatIcon, mParams);
        } else {
            // If the icon is not on screen, it is rebuilt and added again.
            initFloatIcon();
            show();
        }
    }
}
