/*
 * Runs one download at a time through a single DownloadDialog held by a process-wide singleton,
 * and also shows an install confirmation dialog. An AtomicInteger goes from 0 to 1 when a download
 * dialog is shown and back to 0 on completion, failure or cancel. While it is 1, further requests
 * only show a "downloading" toast. Callers learn the result through OnDownloadCallBack, which
 * receives no call on cancel.
 */
package com.velvonex.base.utils;

import android.content.Context;

import com.velvonex.base.widget.dialog.DownloadDialog;
import com.velvonex.base.widget.dialog.TipsDialog;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadHelper {
    private static volatile DownloadHelper mDownloadHelper = null;

    /**
     * 0 means idle and 1 means a dialog owns the current download.
     */
    private AtomicInteger downloadState = new AtomicInteger(0);

    private DownloadDialog downloadDialog;

    private DownloadHelper() {
    }

    public static DownloadHelper getInstance() {
        if (mDownloadHelper == null) {
            synchronized (DownloadHelper.class) {
                if (mDownloadHelper == null) {
                    mDownloadHelper = new DownloadHelper();
                }
            }
        }

        return mDownloadHelper;
    }

    public void showDownloadDialog(Context context, String url, String filePath, String fileName, boolean closeDisconnectPoint, OnDownloadCallBack onDownloadCallBack) {
        // compareAndSet checks and claims the state in one step, so two concurrent callers cannot
        // both start a download.
        if (downloadState.compareAndSet(0, 1)) {
            // downloadFinish sets this to null, so each new download builds a fresh dialog with
            // the new url, path and callback.
            if (downloadDialog == null) {
                downloadDialog = new DownloadDialog(context);
                downloadDialog.setDownloadData(url, filePath, fileName, closeDisconnectPoint);
                downloadDialog.setOnDownloadListener(new DownloadDialog.OnDownloadListener() {
                    @Override
                    public void onComplete(String path) {
                        if (onDownloadCallBack != null) {
                            onDownloadCallBack.onComplete(path);
                        }

                        // Runs after the callback, so a download started from inside onComplete or
                        // onFail is still refused with the toast.
                        downloadFinish();
                    }

                    @Override
                    public void onFail(String error) {
                        if (onDownloadCallBack != null) {
                            onDownloadCallBack.onFail(error);
                        }

                        downloadFinish();
                    }

                    @Override
                    public void onCancel() {
                        downloadFinish();
                    }
                });
            }
            downloadDialog.show();
        } else {
            ToastUtil.getInstance(context).showShortToast("正在下载");
        }
    }

    private void downloadFinish() {
        downloadState.compareAndSet(1, 0);
        // Clearing the reference makes cancelDownload do nothing until the next download starts.
        downloadDialog = null;
    }

    public void showInstallTips(Context context, String apkPath) {
        TipsDialog tipsDialog = new TipsDialog(context);
        tipsDialog.setTips("", "确认安装应用吗?", "取消", "安装");
        tipsDialog.setOnClickListener(new TipsDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                // 安装应用
                CommonUtils.installApk(context, apkPath);
            }

            @Override
            public void onNegativeClick() {

            }
        });

        tipsDialog.show();
    }

    public void cancelDownload() {
        // Both conditions must hold, so a cancel only reaches a dialog whose download is still
        // marked as running.
        if (downloadDialog != null && downloadState.get() == 1) {
            downloadDialog.cancelDownload();
        }
    }

    public interface OnDownloadCallBack {
        void onComplete(String path);

        void onFail(String error);
    }
}
