/*
 * Modal download dialog whose first show starts an HTTP download on a pool thread into a file, so
 * setDownloadData must be called before show. The worker streams the body to disk, posts
 * whole-percent progress to the UI thread, and finishes by dismissing the dialog and then
 * reporting completion, failure or cancellation to the listener. A volatile cancel flag, written
 * on the UI thread and read by the worker, coordinates the two threads, and every UI-side result
 * runnable re-checks it before acting.
 */
package com.velvonex.base.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载弹窗：显示时开始下载到 filePath/fileName，显示进度，可取消；
 * 完成、失败或取消后关闭并回调。未关闭断点续传时，已有的部分文件从断点继续下载。
 */
public class DownloadDialog extends BaseDialog implements View.OnClickListener {
    private ProgressBar mProgressBar;
    private TextView mTvProgress;
    private TextView mTvCancel;
    private String mUrl;
    private String mFilePath;
    private String mFileName;
    private boolean mCloseDisconnectPoint;
    private OnDownloadListener mOnDownloadListener;
    /**
     * Volatile so the worker thread sees a cancel made on the UI thread on its next pass through
     * the read loop.
     */
    private volatile boolean isCancel = false;

    public DownloadDialog(Context context) {
        super(context, ResourceUtils.getStyleId("jh_base_dialog_style"));
        // Back key and outside taps cannot close it, so the cancel button is the only user path
        // that stops a download.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setDownloadData(String url, String filePath, String fileName, boolean closeDisconnectPoint) {
        mUrl = url;
        mFilePath = filePath;
        mFileName = fileName;
        mCloseDisconnectPoint = closeDisconnectPoint;
    }

    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        mOnDownloadListener = onDownloadListener;
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId("jh_dialog_download");
    }

    @Override
    public void initVariable() {
        mProgressBar = findViewById(ResourceUtils.getId("jh_download_progress"));
        mTvProgress = findViewById(ResourceUtils.getId("jh_download_progress_text"));
        mTvCancel = findViewById(ResourceUtils.getId("jh_download_cancel"));
    }

    /**
     * Runs from onCreate on the first show, so the download begins as soon as the dialog appears,
     * with the display starting at 0%.
     */
    @Override
    public void initView() {
        mProgressBar.setMax(100);
        updateProgress(0);
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    @Override
    public void initListener() {
        mTvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mTvCancel) {
            cancelDownload();
        }
    }

    /**
     * 取消下载，下载线程在下一次读取时停止
     */
    public void cancelDownload() {
        // The guard makes repeated calls send onCancel at most once.
        if (isCancel) {
            return;
        }
        isCancel = true;
        dismiss();
        if (mOnDownloadListener != null) {
            mOnDownloadListener.onCancel();
        }
    }

    private void download() {
        HttpURLConnection connection = null;
        try {
            File dir = new File(mFilePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, mFileName);
            long downloaded = 0;
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Resumes only when allowed and a non-empty partial file exists: with 1000 bytes on
            // disk the request carries Range bytes=1000-, asking for the rest.
            if (!mCloseDisconnectPoint && file.exists() && file.length() > 0) {
                downloaded = file.length();
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            int code = connection.getResponseCode();
            // Any status other than 200 or 206 fails without touching the file.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                downloadFail("response code " + code);
                return;
            }
            // 服务端不支持断点时从头下载
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // A 200 reply carries the whole body, so the count restarts and the stream below
            // overwrites the file instead of appending.
            if (!append) {
                downloaded = 0;
            }
            // Content length covers only the bytes sent now, so the part on disk is added: 3000
            // more bytes after 1000 on disk gives a total of 4000. An unknown length (-1) stays
            // non-positive and turns off progress updates.
            long total = connection.getContentLengthLong();
            if (total > 0) {
                total += downloaded;
            }
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int len;
                int lastProgress = -1;
                // The flag is checked after each read and before writing, so a cancel ends the
                // loop without writing the chunk just read; try-with-resources still closes both
                // streams.
                while ((len = inputStream.read(buffer)) != -1) {
                    if (isCancel) {
                        Log.d("download canceled: " + mUrl);
                        return;
                    }
                    outputStream.write(buffer, 0, len);
                    downloaded += len;
                    if (total > 0) {
                        // Percentage of the whole file: with 1000 resumed bytes and 1000 more read
                        // of 4000 total, progress is 2000*100/4000 = 50. Posting only when the
                        // whole percent changes avoids a UI post for every 8 KB buffer.
                        final int progress = (int) (downloaded * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            ThreadPoolUtil.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress(progress);
                                }
                            });
                        }
                    }
                }
            }
            // Catches a cancel that arrived after the final read, when the loop has no iteration
            // left to see it.
            if (isCancel) {
                return;
            }
            final String path = file.getPath();
            ThreadPoolUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-checked on the UI thread because a cancel can land between posting and
                    // running; onCancel has then already been sent and completion must not follow
                    // it.
                    if (isCancel) {
                        return;
                    }
                    updateProgress(100);
                    dismiss();
                    if (mOnDownloadListener != null) {
                        mOnDownloadListener.onComplete(path);
                    }
                }
            });
        } catch (Exception e) {
            // URL, connection, timeout and file errors all end here; a null exception message
            // reaches the listener as the text "null".
            e.printStackTrace();
            downloadFail(String.valueOf(e.getMessage()));
        } finally {
            // Runs on every exit path, including the early returns for a bad status and for
            // cancellation.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void downloadFail(final String error) {
        Log.e("download fail: " + error);
        ThreadPoolUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure seen after cancellation is dropped, since the listener has already
                // received onCancel.
                if (isCancel) {
                    return;
                }
                dismiss();
                if (mOnDownloadListener != null) {
                    mOnDownloadListener.onFail(error);
                }
            }
        });
    }

    /**
     * Touches views, so it must run on the UI thread; the worker reaches it only through
     * ThreadPoolUtil.runOnUiThread.
     */
    private void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        mTvProgress.setText(progress + "%");
    }

    public interface OnDownloadListener {
        void onComplete(String path);

        void onFail(String error);

        void onCancel();
    }
}
