/*
 * Shows one blocking loading dialog after a 500 ms delay and closes it by force after 6 seconds,
 * using static state shared by all callers. showLoadingDialog flips showState from 0 to 1;
 * dismissLoadingDialog and a failed show flip it back. A dismiss that arrives inside the delay
 * resets the state, so the delayed runnable sees 0 and never shows the dialog.
 */
package com.velvonex.base.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadingDialog {
    private static Dialog loadingDialog;
    private static Timer timer;

    private LoadingDialog() {
    }

    /**
     * 0:未展示
     * 1:正在展示
     */
    private static AtomicInteger showState = new AtomicInteger(0);

    private static void initLoadingDialog(Context context) {
        // Back and outside touches cannot cancel it, so it closes only through
        // dismissLoadingDialog or the timer.
        loadingDialog = new Dialog(context, ResourceUtils.getStyleId("jh_base_dialog_style"));
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(ResourceUtils.getLayoutId("jh_base_webview_loading"));
    }

    public static void showLoadingDialog(Context context) {
        try {
            // A second call while the state is 1 returns here without building a new dialog or
            // re-arming the timer.
            if (!showState.compareAndSet(0, 1)) {
                return;
            }
            initLoadingDialog(context);
            // The show is posted to the main looper, so it runs on the UI thread whichever thread
            // called in.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && !loadingDialog.isShowing() && showState.get() == 1) {
                        realShow();
                    }
                }
            }, 500);
            // Every show also arms a 6-second forced dismissal, replacing the earlier one.
            cancelProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void realShow() {
        try {
            loadingDialog.show();
        } catch (Exception e) {
            // Resetting to 0 lets a later showLoadingDialog try again after a failed show.
            showState.compareAndSet(1, 0);
            e.printStackTrace();
        }
    }

    public static void dismissLoadingDialog() {
        try {
            showState.compareAndSet(1, 0);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 如果加载页面6秒以后还没被销毁，就把加载页面销毁
     */
    private static void cancelProgressDialog() {
        // Cancelling the earlier Timer drops its pending dismissal, so it cannot close a later
        // dialog.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        // The task runs on the Timer's background thread. cancel() stops only this task.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    dismissLoadingDialog();
                }
                cancel();
            }
        }, 6000);
    }
}
