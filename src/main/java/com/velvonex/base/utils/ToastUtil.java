/*
 * Shows short or long toasts through a single instance. Its context is replaced on every
 * getInstance call, so a toast uses whichever context was passed last.
 */
package com.velvonex.base.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示
 */
public class ToastUtil {
    private static ToastUtil mToastUtil;
    private Context mContext;

    private ToastUtil(Context context) {
        mContext = context;
    }

    /**
     * 使用最近传入的 context
     */
    public static ToastUtil getInstance(Context context) {
        if (mToastUtil == null) {
            mToastUtil = new ToastUtil(context);
        } else {
            mToastUtil.mContext = context;
        }
        return mToastUtil;
    }

    public void showShortToast(String msg) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLongToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }
}
