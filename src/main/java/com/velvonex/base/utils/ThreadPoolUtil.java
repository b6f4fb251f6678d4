/*
 * Runs work on one shared cached thread pool and posts work to the main looper. FileUtils uses
 * both: it copies in the background and reports on the main thread.
 */
package com.velvonex.base.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池与主线程调度
 */
public class ThreadPoolUtil {
    private static volatile ThreadPoolUtil mThreadPoolUtil;
    /**
     * A cached pool creates threads as needed and reuses idle ones, with no upper bound on their
     * number.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private ThreadPoolUtil() {
    }

    public static ThreadPoolUtil getInstance() {
        if (mThreadPoolUtil == null) {
            synchronized (ThreadPoolUtil.class) {
                if (mThreadPoolUtil == null) {
                    mThreadPoolUtil = new ThreadPoolUtil();
                }
            }
        }
        return mThreadPoolUtil;
    }

    /**
     * 在后台线程执行
     */
    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    /**
     * 在主线程执行，已在主线程时直接执行
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline and synchronously. From any other thread it
        // is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 延迟在主线程执行
     */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        // Always posts, even from the main thread, so the runnable runs no sooner than delayMillis
        // later.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
