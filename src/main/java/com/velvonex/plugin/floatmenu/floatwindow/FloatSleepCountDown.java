/*
 * Counts down whole seconds by reposting one Runnable every 1000 ms on a main-thread Handler.
 * start resets the remaining count and posts the first tick at once. Each tick reports the seconds
 * left and then decrements them; the run that finds the count at zero calls onFinish and does not
 * repost. stop only removes the pending Runnable, so a later start begins again from the full
 * length.
 */
package com.velvonex.plugin.floatmenu.floatwindow;

import android.os.Handler;
import android.os.Looper;

/**
 * 浮标休眠倒计时：开始时及之后每秒回调一次剩余时间（整秒，如 6000、5000 … 1000），到时回调 onFinish。
 * 回调都在主线程，start 会先停掉正在进行的倒计时再重新开始。
 */
public class FloatSleepCountDown {

    private static final long INTERVAL = 1000;

    private final int mSeconds;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnSleepListener mOnSleepListener;
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // With a length of 0 or less, the first run posted by start goes straight to onFinish.
            if (mSecondsLeft <= 0) {
                if (mOnSleepListener != null) {
                    mOnSleepListener.onFinish();
                }
                return;
            }
            int secondsLeft = mSecondsLeft--;
            // The next tick is posted before the callback, so a stop() inside it removes it.
            mHandler.postDelayed(this, INTERVAL);
            if (mOnSleepListener != null) {
                // isHalf holds once the reported seconds are at most half the length: for 6 s,
                // ticks 6000, 5000 and 4000 give false and 3000, 2000 and 1000 give true, and
                // onFinish follows one second after the 1000 tick.
                mOnSleepListener.onTick(secondsLeft * INTERVAL, secondsLeft * 2 <= mSeconds);
            }
        }
    };

    /**
     * @param seconds 倒计时时长（秒）
     */
    public FloatSleepCountDown(int seconds) {
        mSeconds = seconds;
    }

    public void setOnSleepListener(OnSleepListener onSleepListener) {
        mOnSleepListener = onSleepListener;
    }

    public void start() {
        stop();
        mSecondsLeft = mSeconds;
        mHandler.post(mTick);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    public interface OnSleepListener {
        /**
         * @param millisUntilFinished 剩余毫秒数
         * @param isHalf              是否已到一半时长
         */
        void onTick(long millisUntilFinished, boolean isHalf);

        void onFinish();
    }
}
