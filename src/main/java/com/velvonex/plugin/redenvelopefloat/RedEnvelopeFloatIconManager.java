/*
 * A single shared instance drives a draggable red-envelope icon that floats in the current
 * activity's window, and a full-screen main view that the icon opens. Call init with an activity
 * before showFloat, which adds the icon and starts a sleep countdown. When the countdown ends
 * without a touch, the icon half-hides past its edge and swaps to a static image; the next touch
 * restores the animated one. A drag snaps the icon to the nearer side. A click removes the icon
 * and slides the main view in, and hideRedEnvelopeMainView slides it out and removes it. A
 * per-role preference flag sets the red dot, which sits on the side of the icon facing the screen.
 */
package com.velvonex.plugin.redenvelopefloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvonex.base.bean.Role;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.plugin.floatmenu.floatwindow.FloatSleepCountDown;
import com.velvonex.plugin.floatmenu.floatwindow.OnFlowTouchListener;
import com.velvonex.sdk.mkt.R;

public class RedEnvelopeFloatIconManager {
    /**
     * Seconds of idle time before the icon half-hides; passed to the countdown.
     */
    private static final int SLEEP_SECONDS = 4;
    private final FloatSleepCountDown mFloatSleepCountDown;
    /**
     * Icon size in dp; half of it, in px, is how far the icon scrolls past the edge when asleep.
     */
    private static final int ICON_SIZE = 55;

    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    /**
     * Set from the screen height by setDefOffsetY, then passed through dip2px to give the start y;
     * for example, a portrait height of 1920 gives 320.
     */
    private int mDefOffsetY = 70;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private int mScreenWidth;
    private Activity mActivity;
    /**
     * True while logoView is attached to the window manager; show, hide, sleep and layout updates
     * all check it first.
     */
    private boolean mAdd = false;
    /**
     * Read from preferences by setHasRedPointState before each redraw of the icon.
     */
    private boolean mHasRedPoint;
    /**
     * True while the icon is half-hidden at its edge; wakeUp only restores the full icon when this
     * is set.
     */
    private boolean isSleep = false;
    /**
     * True between a finger going down and coming up, which holds off the sleep state.
     */
    private boolean isTouch = false;

    private ImageView floatIcon;
    private ImageView floatIconLeftPoint;
    private ImageView floatIconRightPoint;
    private ImageView floatHalfIcon;
    private ImageView floatHalfIconLeftPoint;
    private ImageView floatHalfIconRightPoint;

    private View logoView;
    private int mHintLocation = LEFT; // 左右边缘悬浮提示 0：左 1：右
    /**
     * For example, if dip2px(55) returns 110, each sleep scrolls the icon by 55 px.
     */
    private final int logoScrollX;

    private WindowManager.LayoutParams mRedMainViewParams;
    /**
     * Non-null from the moment the main view is built until its close animation removes it, so a
     * second open request in that span does nothing.
     */
    private RedEnvelopeMainView mRedMainView;

    private int floatCenterWidth; // 拖动时图标中心相对左上角的 X 偏移
    private int floatCenterHeight; // 拖动时图标中心相对左上角的 Y 偏移

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RedEnvelopeFloatIconManager mFloatIconManager = null;

    /**
     * The countdown must exist before initTimer, which registers the sleep listener on it.
     */
    private RedEnvelopeFloatIconManager() {
        setDefOffsetY();
        mFloatSleepCountDown = new FloatSleepCountDown(SLEEP_SECONDS);
        logoScrollX = DensityUtil.dip2px(ICON_SIZE) / 2;
        initTimer();
    }

    public static RedEnvelopeFloatIconManager getInstance() {
        if (mFloatIconManager == null) {
            synchronized (RedEnvelopeFloatIconManager.class) {
                if (mFloatIconManager == null) {
                    mFloatIconManager = new RedEnvelopeFloatIconManager();
                }
            }
        }
        return mFloatIconManager;
    }

    /**
     * Landscape uses an eighth of the screen height and portrait a sixth.
     */
    private void setDefOffsetY() {
        if (CommonUtils.isScreenOrientationLandscape()) {
            mDefOffsetY = DensityUtil.getScreenHeight() / 8;
        } else {
            mDefOffsetY = DensityUtil.getScreenHeight() / 6;
        }
    }

    /**
     * Must run before showFloat. The view is created only on the first call, the window manager
     * and params on the first call for each activity; the screen width is refreshed each time.
     */
    public void init(Activity activity) {
        if (activity != mActivity) {
            // A new activity brings its own window manager and window token.
            mWindowManager = null;
            mParams = null;
            mRedMainViewParams = null;
        }
        mActivity = activity;
        initFloatIconParams();
        initFloatIcon();
    }

    /**
     * Inflated once with the application context rather than the activity, so the same view and
     * its listeners are reused across activities.
     */
    private void initFloatIcon() {
        if (logoView == null) {
            logoView = LayoutInflater.from(AppManager.getInstance().getContext()).inflate(R.layout.jh_red_envelope_float_icon, null);
            floatIconRightPoint = logoView.findViewById(R.id.jh_float_icon_right_point);
            floatIconLeftPoint = logoView.findViewById(R.id.jh_float_icon_left_point);
            floatHalfIconRightPoint = logoView.findViewById(R.id.jh_float_half_icon_right_point);
            floatHalfIconLeftPoint = logoView.findViewById(R.id.jh_float_half_icon_left_point);
            floatIcon = logoView.findViewById(R.id.jh_float_icon);
            floatHalfIcon = logoView.findViewById(R.id.jh_float_half_icon);
            logoView.setOnTouchListener(touchListener);
        }
    }

    private final OnFlowTouchListener touchListener = new OnFlowTouchListener() {
        @Override
        public void onFloatDown() {
            // Wakes only on the first down of a touch, because wakeUp also stops the countdown.
            if (!isTouch) {
                wakeUp();
            }
            isTouch = true;
            if (logoView != null) {
                // Half the view size turns the raw finger position into the window's top-left
                // corner during a move.
                floatCenterWidth = logoView.getWidth() / 2;
                floatCenterHeight = logoView.getHeight() / 2;
            }
        }

        @Override
        public void onFloatMove(float moveX, float moveY) {
            // 原始 logoView 顶点坐标，需要减去中心的位置
            mParams.x = (int) moveX - floatCenterWidth;
            mParams.y = (int) moveY - floatCenterHeight;
            // The params change even when the icon is not attached, so a later addView places it
            // at the last dragged spot.
            if (mAdd && logoView != null) {
                mWindowManager.updateViewLayout(logoView, mParams);
            }
        }

        @Override
        public void onFloatUp(float upX, float upY, int action) {
            // A click opens the main view and a drag snaps the icon to the nearer side edge; a
            // long click only clears the touch flag and restarts the sleep countdown.
            if (action == ACTION_CLICK) {
                showRedEnvelopeMainView(null, null);
            } else if (action == ACTION_MOVE) {
                // With a width of 1080, a release at x 600 is past 540, so the icon docks right
                // with x set to 1080.
                if (upX > mScreenWidth / 2.0f) {
                    mParams.x = mScreenWidth;
                    mHintLocation = RIGHT;
                } else {
                    mParams.x = 0;
                    mHintLocation = LEFT;
                }
                // Redraws so the red dot moves to the side that now faces into the screen.
                if (mHasRedPoint) {
                    setFloatIconGif();
                }
                // Outside full-screen mode, the top of the icon is kept below the status bar.
                if (!CommonUtils.isFullScreen(mActivity)) {
                    if (mParams.y < CommonUtils.getStatusHeight()) {
                        mParams.y = CommonUtils.getStatusHeight();
                    }
                }
                mWindowManager.updateViewLayout(logoView, mParams);
            }
            isTouch = false;
            mFloatSleepCountDown.start();
        }
    };

    /**
     * Shows the full animated icon and hides every half-icon view. The left dot shows when the
     * icon is docked right, and the right dot when it is docked left.
     */
    private void setFloatIconGif() {
        if (floatIcon == null || floatHalfIcon == null) {
            return;
        }
        floatIcon.setVisibility(View.VISIBLE);
        floatHalfIcon.setVisibility(View.GONE);
        floatHalfIconRightPoint.setVisibility(View.GONE);
        floatHalfIconLeftPoint.setVisibility(View.GONE);
        setHasRedPointState();
        Glide.with(AppManager.getInstance().getContext())
                .asGif()
                .load(R.drawable.jh_red_envelope_floaticon)
                .into(floatIcon);

        if (mHasRedPoint) {
            floatIconLeftPoint.setVisibility(mHintLocation == RIGHT ? View.VISIBLE : View.GONE);
            floatIconRightPoint.setVisibility(mHintLocation == LEFT ? View.VISIBLE : View.GONE);
        } else {
            floatIconLeftPoint.setVisibility(View.GONE);
            floatIconRightPoint.setVisibility(View.GONE);
        }
    }

    private boolean isGif(String logoUrl) {
        // The check is case-sensitive, so ".GIF" gives false.
        return !TextUtils.isEmpty(logoUrl) && logoUrl.endsWith(".gif");
    }

    /**
     * The sleeping look: only the half icon shows, with its dot placed by the same side rule as
     * the full icon.
     */
    private void setFloatIconPng() {
        if (floatHalfIcon == null || floatIcon == null) {
            return;
        }
        setHasRedPointState();
        floatIcon.setVisibility(View.GONE);
        floatIconLeftPoint.setVisibility(View.GONE);
        floatIconRightPoint.setVisibility(View.GONE);
        floatHalfIcon.setVisibility(View.VISIBLE);
        floatHalfIcon.setImageResource(R.drawable.jh_red_envelope_floaticons);
        if (mHasRedPoint) {
            floatHalfIconLeftPoint.setVisibility(mHintLocation == RIGHT ? View.VISIBLE : View.GONE);
            floatHalfIconRightPoint.setVisibility(mHintLocation == LEFT ? View.VISIBLE : View.GONE);
        } else {
            floatHalfIconRightPoint.setVisibility(View.GONE);
            floatHalfIconLeftPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws whichever variant is visible so the dot matches the stored flag; if neither is
     * visible, nothing changes.
     */
    public void refreshRedPoint() {
        if (floatHalfIcon != null && floatHalfIcon.getVisibility() == View.VISIBLE) {
            setFloatIconPng();
        } else {
            if (floatIcon != null && floatIcon.getVisibility() == View.VISIBLE) {
                setFloatIconGif();
            }
        }
    }

    /**
     * The flag is stored per role id; with no role, there is no dot.
     */
    private void setHasRedPointState() {
        Role role = RoleManager.getInstance().getRole();
        if (role != null) {
            String roleId = role.getRoleId();
            mHasRedPoint = SharedPreferencesHelper.getBoolean("red_packet_point" + roleId);
        } else {
            mHasRedPoint = false;
        }
    }

    /**
     * The window manager and params are rebuilt only after init drops them for a new activity; the
     * screen width is read on every call.
     */
    private void initFloatIconParams() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        }
        mScreenWidth = DensityUtil.getScreenWidth();
        if (mParams == null) {
            // FLAG_NOT_FOCUSABLE keeps key input with the activity underneath the small icon
            // window.
            mParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.RGBA_8888);
            mParams.gravity = Gravity.TOP | Gravity.START;
            // A new activity keeps the side the icon was last docked on.
            if (mHintLocation == LEFT) {
                mParams.x = 0;
            } else {
                mParams.x = mScreenWidth;
            }
            mParams.y = DensityUtil.dip2px(mDefOffsetY);
        }
    }

    private void initTimer() {
        // While a finger is down, each tick calls wakeUp, which stops the countdown, so the icon
        // cannot sleep during a long press.
        mFloatSleepCountDown.setOnSleepListener(new FloatSleepCountDown.OnSleepListener() {
            @Override
            public void onTick(long millisUntilFinished, boolean isHalf) {
                Log.d("sleep timer tick " + millisUntilFinished);
                if (isTouch) { // 避免点击时间长导致 悬浮图标 消失
                    wakeUp();
                }
            }

            @Override
            public void onFinish() {
                if (!isTouch) {
                    deepSleep();
                } else {
                    // Reached only if the countdown finishes while a touch is still active; it is
                    // stopped instead of sleeping.
                    mFloatSleepCountDown.stop();
                }
            }
        });
    }

    public void showFloat() {
        // logoView is null until init has run, so showFloat does nothing before that.
        if (mAdd || logoView == null) return;
        isTouch = false;
        try {
            setFloatIconGif();
            // If addView throws, mAdd stays false and the countdown is not started.
            mWindowManager.addView(logoView, mParams);
            mAdd = true;
            mFloatSleepCountDown.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(e.toString());
        }
    }

    public void hideFloat() {
        if (!mAdd || logoView == null) return;
        try {
            // If the removal throws, the countdown is not stopped, but the state below is still
            // reset so the next showFloat starts from a full, awake icon.
            mWindowManager.removeViewImmediate(logoView);
            mFloatSleepCountDown.stop();
        } catch (Exception e) {
            Log.e(e.toString());
        }
        logoView.setScrollX(0);
        isSleep = false;
        mAdd = false;
        isTouch = false;
    }

    private void deepSleep() {
        Log.d("deepSleep float by float window, status is " + isSleep);
        if (!mAdd || logoView == null) return;
        try {
            isSleep = true;
            int scrollValue;
            // A positive scrollX moves the content left, so an icon docked left is half cut off on
            // the left side, and a negative value does the same on the right.
            if (mHintLocation == LEFT) {
                scrollValue = logoScrollX;
            } else {
                scrollValue = -logoScrollX;
            }
            logoView.setScrollX(scrollValue);
            mWindowManager.updateViewLayout(logoView, mParams);

            // Animates the shift, and only after it ends swaps in the half image, so the change is
            // not visible mid-slide.
            ObjectAnimator slide = ObjectAnimator.ofFloat(logoView, "translationX", scrollValue, 0f);
            slide.setDuration(300);
            slide.setInterpolator(new DecelerateInterpolator());
            slide.addListener(new AnimatorListenerAdapter() { // 添加监听
                @Override
                public void onAnimationEnd(Animator animation) {
                    setFloatIconPng();
                }
            });
            slide.start();
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    private void wakeUp() {
        Log.d("wakeUp float by float window " + isSleep);
        // The countdown is stopped even when the icon is awake, so every caller must start it
        // again.
        mFloatSleepCountDown.stop();
        if (!isSleep || !mAdd || logoView == null) return;
        logoView.setScrollX(0);
        setFloatIconGif();
        isSleep = false;
    }

    /**
     * The params are created once per activity, but the cutout mode and gravity are reapplied on
     * each call from the current orientation. A new main view is built every time with the given
     * type and index.
     */
    private void initRedEnvelopeMainView(String type, String index) {
        if (mRedMainViewParams == null) {
            mRedMainViewParams = new WindowManager.LayoutParams();
            mRedMainViewParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            mRedMainViewParams.format = PixelFormat.TRANSLUCENT;
            // FLAG_NOT_TOUCH_MODAL sends touches that land outside this window to the windows
            // behind it.
            mRedMainViewParams.flags =
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            mRedMainViewParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mRedMainViewParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (CommonUtils.isScreenOrientationLandscape()) {
                mRedMainViewParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
        if (CommonUtils.isScreenOrientationLandscape()) {
            mRedMainViewParams.gravity = Gravity.START;
        } else {
            mRedMainViewParams.gravity = Gravity.BOTTOM;
        }
        mRedMainView = new RedEnvelopeMainView(mActivity, type, index);
    }

    /**
     * Removes the icon first. If adding the main view fails, the icon comes back instead.
     */
    public void showRedEnvelopeMainView(String type, String index) {
        if (mRedMainView != null) return;
        hideFloat();
        initRedEnvelopeMainView(type, index);
        try {
            // The animators start before addView, so the first frame already has the start offset
            // and alpha 0.
            openAnimator();
            mWindowManager.addView(mRedMainView, mRedMainViewParams);
        } catch (Exception e) {
            Log.e(e.toString());
            // Nothing was added, so the icon comes back and a later request may open the view.
            mRedMainView = null;
            showFloat();
        }
    }

    private void openAnimator() {
        if (CommonUtils.isScreenOrientationLandscape()) {
            // Landscape slides in from the left by 0.66 of the screen width; for example, a width
            // of 2400 starts it 1584 px to the left.
            float distance = (float) (DensityUtil.getScreenWidth() * 0.66);
            ObjectAnimator slide = ObjectAnimator.ofFloat(mRedMainView, "translationX", -distance, 0f);
            slide.setDuration(300);
            ObjectAnimator fade = ObjectAnimator.ofFloat(mRedMainView, "alpha", 0.0f, 1.0f);
            fade.setDuration(300);
            slide.setInterpolator(new DecelerateInterpolator());
            slide.start();
            fade.start();
        } else {
            float y = mRedMainView.getY();
            // Portrait rises from below by 0.76 of the screen height, cut to an int; for example,
            // 2000 gives 1520 px below its y.
            float distance = (int) (DensityUtil.getScreenHeight() * 0.76);
            ObjectAnimator slide = ObjectAnimator.ofFloat(mRedMainView, "translationY", y + distance, y);
            slide.setDuration(300);
            ObjectAnimator fade = ObjectAnimator.ofFloat(mRedMainView, "alpha", 0.0f, 1.0f);
            fade.setDuration(300);
            slide.setInterpolator(new DecelerateInterpolator());
            slide.start();
            fade.start();
        }
    }

    /**
     * Returns at once; the view is removed only when the slide ends, and until then mRedMainView
     * stays set.
     */
    public void hideRedEnvelopeMainView() {
        if (mRedMainView == null) return;
        Log.d("hideRedEnvelopeMainView");
        closeAnimator();
    }

    private void closeAnimator() {

        ObjectAnimator slide;
        if (CommonUtils.isScreenOrientationLandscape()) {
            // Moves the view by its own full width or height, so it ends just off screen before
            // removal.
            float distance = mRedMainView.getWidth();
            slide = ObjectAnimator.ofFloat(mRedMainView, "translationX", 0f, -distance);
        } else {
            float y = mRedMainView.getY();
            float distance = mRedMainView.getHeight();
            slide = ObjectAnimator.ofFloat(mRedMainView, "translationY", y, y + distance);
        }
        slide.setDuration(300);
        slide.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator fade = ObjectAnimator.ofFloat(mRedMainView, "alpha", 1.0f, 0.0f);
        fade.setDuration(300);
        slide.addListener(new AnimatorListenerAdapter() { // 添加监听
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (mRedMainView != null) {
                        mWindowManager.removeViewImmediate(mRedMainView);
                        mRedMainView = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Cleared on failure too, so a later request can still open the main view.
                    mRedMainView = null;
                }
            }
        });
        slide.start();
        fade.start();
    }

    /**
     * Only tells the listener, if one is set; nothing on screen changes here.
     */
    public void onLogout() {
        if (redEnvelopeFloatListener != null) {
            redEnvelopeFloatListener.onLogoutSuccess();
        }
    }

    /**
     * Re-reads the screen size and moves the icon back to the left edge at the new default height.
     * The move is applied at once if the icon is shown.
     */
    public void onConfigurationChanged() {
        mScreenWidth = DensityUtil.getScreenWidth();
        setDefOffsetY();
        mHintLocation = LEFT;
        if (mParams != null) {
            mParams.x = 0;
            mParams.y = DensityUtil.dip2px(mDefOffsetY);
        }
        if (mAdd && logoView != null) {
            Log.d("updateFloatIconPosition");
            mWindowManager.updateViewLayout(logoView, mParams);
        }
    }

    private RedEnvelopeFloatListener redEnvelopeFloatListener;

    public void setRedEnvelopeFloatListener(RedEnvelopeFloatListener redEnvelopeFloatListener) {
        this.redEnvelopeFloatListener = redEnvelopeFloatListener;
    }

    public interface RedEnvelopeFloatListener {
        void onLogoutSuccess();
    }

    /**
     * Starts the main view's close animation and removes the icon, then resets the dock side and
     * position. The activity and window manager are kept until init receives a different activity.
     */
    public void destroy() {
        mHasRedPoint = false;
        hideRedEnvelopeMainView();
        hideFloat();
        mHintLocation = LEFT;
        if (mParams != null) {
            mParams.x = 0;
            mParams.y = DensityUtil.dip2px(mDefOffsetY);
        }
    }
}
