/*
 * Handles a gift claim from the web page by fetching popup data for the latest logged-in user and
 * steering the user to a companion app. If the popup's jump URL resolves on the device, a dialog
 * offers to launch the app. Otherwise a cached APK is offered for install, or the user is asked to
 * download one. getGift must run first, since it sets apkPath, the folder that every later step
 * reads and writes. Downloads go to a fixed temporary name and are renamed to the MD5 of their URL
 * once complete, and that is the name the cache check looks for.
 */
package com.velvonex.base.webview.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvonex.base.bean.User;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.statistics.EventTrackingUtil;
import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DownloadHelper;
import com.velvonex.base.utils.FileUtils;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.MD5Util;
import com.velvonex.base.utils.ToastUtil;
import com.velvonex.base.utils.UrlUtil;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.webview.entity.JumpTipsEntity;
import com.velvonex.base.widget.dialog.TipsDialog;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftPresenter {

    private final BaseJsImpl mBaseJsImpl;
    /**
     * Set on each getGift call to the xingchengu folder under the app's files directory.
     */
    private String apkPath;
    /**
     * Only in-progress downloads use this name; finished ones are renamed, so a partial file is
     * never taken as a cached APK.
     */
    private static final String DOWNLOADING_FILE_NAME = "xingchengu_download.apk";

    public GiftPresenter(BaseJsImpl baseJsImpl) {
        mBaseJsImpl = baseJsImpl;
    }

    public void getGift(Context context, JSONObject jsonObject) {
        String giftId = "";
        if (jsonObject != null) {
            // A missing key gives an empty id, which later leaves the jump URL unchanged.
            giftId = jsonObject.optString("gift_id");
        }
        apkPath = context.getFilesDir().getPath() + File.separator + "xingchengu";
        request(context, giftId);
    }

    private void request(final Context context, final String giftId) {
        String accessToken = "";
        // With no logged-in user, the request is sent with an empty access token.
        final User user = UserDao.getInstance().getLatestLoginUser(0);
        if (user != null) {
            accessToken = user.getAccessToken();
        }
        HttpHelperUtils.getPopupList(6, "", accessToken, new HttpCallBack<JSONObject>() {
            @Override
            public void onFinished(ResponseResult<JSONObject> responseResult) {
                try {
                    // Only the first popup entry is used; a missing data object or popup array
                    // throws and ends in the fallback toast, and an empty array ends there too.
                    JSONArray jsonArray = responseResult.getData().getJSONArray("popup");
                    if (jsonArray.length() > 0) {
                        Object child = jsonArray.get(0);
                        JumpTipsEntity entity = new Gson().fromJson(child.toString(), JumpTipsEntity.class);
                        if (!TextUtils.isEmpty(giftId)) {
                            // The gift id is handed to UrlUtil.spliceUrlInUrl together with the
                            // "url" key, as the text gift_id=<id>.
                            entity.setJumpUrl(UrlUtil.spliceUrlInUrl(entity.getJumpUrl(), "url", "gift_id=" + giftId));
                        }
                        // requestSuccess runs inside the try, so an exception thrown from it also
                        // ends in the fallback toast; the return keeps that toast from showing
                        // after success.
                        requestSuccess(context, entity);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                requestFail(context, "请到星辰谷app领取~");
            }
        });
    }

    private void requestSuccess(final Context context, final JumpTipsEntity jumpTipsEntity) {
        // An empty jump URL can be neither checked nor opened, so it is treated as a failed
        // request.
        if (TextUtils.isEmpty(jumpTipsEntity.getJumpUrl())) {
            requestFail(context, "数据异常，请重试！");
            return;
        }
        // 已有应用, 则提示启动应用
        if (hasApp(context, jumpTipsEntity.getJumpUrl())) {
            showJumpTipsDialog(context, jumpTipsEntity);
        } else {
            // The cache key is the MD5 of the download URL, so a changed URL misses the cache and
            // leads to a fresh download.
            String realFileName = MD5Util.md5(jumpTipsEntity.getDownloadUrl());
            File realFile = new File(apkPath, realFileName);
            if (realFile.exists()) {
                showInstallTips(context, apkPath + "/" + realFileName);
                return;
            }
            try {
                // Everything in the folder is deleted before a new download, which clears older
                // APKs; a failed delete is only logged.
                File[] subFiles = new File(apkPath).listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        String path = subFile.getPath();
                        boolean delete = subFile.delete();
                        Log.d("delete file before download by " + path + " " + delete);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showDownloadTipsDialog(context, jumpTipsEntity);
        }
    }

    private void showJumpTipsDialog(final Context context, final JumpTipsEntity jumpTipsEntity) {
        // The show event is saved before the dialog appears, and each button saves its own click
        // event.
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.popLayerShow(jumpTipsEntity.getPopupId(), 6,
                jumpTipsEntity.getPriority(), 4, jumpTipsEntity.getTitle(), jumpTipsEntity.getIsClose(), ""));
        final TipsDialog tipsDialog = new TipsDialog(context);
        tipsDialog.setTips(jumpTipsEntity.getTitle(), jumpTipsEntity.getJumpText(), "取消", "启动");
        tipsDialog.setOnClickListener(new TipsDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.popLayerClick(4, jumpTipsEntity.getPopupId(),
                        6, 4, jumpTipsEntity.getTitle(), ""));
                if (mBaseJsImpl != null) {
                    // Launching goes through the bridge object and does nothing when none was
                    // given.
                    mBaseJsImpl.openApp(jumpTipsEntity.getJumpUrl());
                }
            }

            @Override
            public void onNegativeClick() {
                EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.popLayerClick(1, jumpTipsEntity.getPopupId(),
                        6, 4, jumpTipsEntity.getTitle(), ""));
            }
        });
        tipsDialog.show();
    }

    private void showDownloadTipsDialog(final Context context, final JumpTipsEntity jumpTipsEntity) {
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.popLayerShow(jumpTipsEntity.getPopupId(), 6,
                jumpTipsEntity.getPriority(), 4, jumpTipsEntity.getTitle(), jumpTipsEntity.getIsClose(), ""));
        final TipsDialog tipsDialog = new TipsDialog(context);
        tipsDialog.setTips(jumpTipsEntity.getTitle(), jumpTipsEntity.getDownloadText(), "取消", "下载");
        tipsDialog.setOnClickListener(new TipsDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.popLayerClick(3, jumpTipsEntity.getPopupId(),
                        6, 4, jumpTipsEntity.getTitle(), ""));
                // Confirming moves on to the actual download.
                showDownloadDialog(context, jumpTipsEntity);
            }

            @Override
            public void onNegativeClick() {
                EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.popLayerClick(1, jumpTipsEntity.getPopupId(),
                        6, 4, jumpTipsEntity.getTitle(), ""));
            }
        });
        tipsDialog.show();
    }

    private void requestFail(Context context, String tip) {
        ToastUtil.getInstance(context).showShortToast(tip);
    }

    /**
     * 下载apk
     */
    private void showDownloadDialog(final Context context, final JumpTipsEntity jumpTipsEntity) {
        // Without a download URL nothing is fetched, and a toast is shown instead.
        if (TextUtils.isEmpty(jumpTipsEntity.getDownloadUrl())) {
            ToastUtil.getInstance(context).showLongToast("下载失败，请重试！");
            return;
        }
        File file = new File(apkPath, DOWNLOADING_FILE_NAME);
        // A leftover partial file from an earlier attempt is removed before downloading under the
        // same name.
        if (file.exists()) {
            file.delete();
        }
        DownloadHelper.getInstance().showDownloadDialog(context, jumpTipsEntity.getDownloadUrl(), apkPath, DOWNLOADING_FILE_NAME, false, new DownloadHelper.OnDownloadCallBack() {
            @Override
            public void onComplete(String path) {
                String realFileName = MD5Util.md5(jumpTipsEntity.getDownloadUrl());
                // Renaming to the MD5 name marks the download as complete, so a later claim for
                // the same URL finds it at the realFile check and skips the download.
                FileUtils.getInstance().renameFile(path, apkPath + File.separator + realFileName);
                DownloadHelper.getInstance().showInstallTips(context, apkPath + File.separator + realFileName);
            }

            @Override
            public void onFail(String error) {
                requestFail(context, "下载异常，请重试！");
            }
        });
    }

    /**
     * 显示安装提示
     */
    private void showInstallTips(final Context context, final String path) {
        // The dialog shows no title; cancelling does nothing, and confirming hands the file path
        // to CommonUtils.installApk.
        final TipsDialog tipsDialog = new TipsDialog(context);
        tipsDialog.setTips("", "确认安装应用吗?", "取消", "安装");
        tipsDialog.setOnClickListener(new TipsDialog.OnClickListener() {
            @Override
            public void onPositiveClick() {
                CommonUtils.installApk(context, path);
            }

            @Override
            public void onNegativeClick() {

            }
        });
        tipsDialog.show();
    }

    /**
     * 判断是否已有应用
     */
    private boolean hasApp(Context context, String uri) {
        Log.d("openApp, uri is " + uri);
        PackageManager packageManager = context.getPackageManager();
        // The URI is treated as a deep link, and the app counts as installed when any activity can
        // handle ACTION_VIEW for it.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> list = packageManager.queryIntentActivities(it, 0);
        return list.size() > 0;
    }

}
