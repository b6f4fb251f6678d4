/*
 * Holds one process-wide Context behind a lazily created singleton. The other utilities in this
 * package read it through getInstance().getContext(). Until setContext runs they get null and fail
 * when they call methods on it.
 */
package com.velvonex.base.utils;

import android.content.Context;

/**
 * Keeps the game activity (set by ChannelApi.onCreate) as the SDK-wide context.
 */
public class AppManager {
    private static AppManager mAppManager;
    private Context mContext;

    private AppManager() {
    }

    public static AppManager getInstance() {
        // The outer test skips locking once the instance exists. The inner test stops two threads
        // that raced past the outer test from each creating one.
        if (mAppManager == null) {
            synchronized (AppManager.class) {
                if (mAppManager == null) {
                    mAppManager = new AppManager();
                }
            }
        }
        return mAppManager;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
