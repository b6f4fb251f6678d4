/*
 * Runs the image picker behind a page's file-chooser request and returns the chosen image to the
 * page's callback. A single shared instance must be bound to an Activity before onShowFileChooser
 * is called. That method stores the callback and a request code, then offers camera plus gallery
 * if the camera permission is held or granted, and gallery alone otherwise. The Activity must
 * forward onRequestPermissionsResult and onActivityResult here. The latter answers the callback
 * once and clears the pending state.
 */
package com.velvonex.base.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvonex.base.callback.PermissionListener;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.PermissionUtil;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.util.List;

public class WebImageChooserHelper {
    private Activity mActivity;
    private PermissionUtil mPermissionUtil;
    private static WebImageChooserHelper mWebImageChooserHelper;
    private Uri photoUri;
    private int mRequestCode;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * The instance is created lazily with double-checked locking.
     */
    public static WebImageChooserHelper getInstance() {
        if (mWebImageChooserHelper == null) {
            synchronized (WebImageChooserHelper.class) {
                if (mWebImageChooserHelper == null) {
                    mWebImageChooserHelper = new WebImageChooserHelper();
                }
            }
        }
        return mWebImageChooserHelper;
    }

    private WebImageChooserHelper(){
    }

    /**
     * The capture target is an "img_<millis>.jpg" file in the app's external files directory.
     */
    private Uri createImageUri() {
        Context context = AppManager.getInstance().getContext();
        File appDir = new File(context.getExternalFilesDir(null).getPath());
        String fileName = "img_" + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(appDir, fileName);
        return CommonUtils.uriFromFile(imageFile);
    }

    /**
     * The gallery picker is the chooser's main intent and the camera is added as an extra initial
     * option; any failure falls back to the gallery-only picker.
     */
    private void showCameraAndPhoto() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoUri = createImageUri();

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "选择图片");

            Intent[] intentArray = {takePictureIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            mActivity.startActivityForResult(chooserIntent, mRequestCode);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("showCameraAndPhoto error: " + e.getMessage());
            showPhoto();
        }
    }

    private void showPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        mActivity.startActivityForResult(Intent.createChooser(intent, "Image Chooser"), mRequestCode);
    }

    /**
     * Each call adds the current milliseconds modulo 10000 to the previous code; for example, 0 +
     * 4321 gives 4321, and a later call at a remainder of 500 gives 4821.
     */
    public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback) {
        mRequestCode = (int) (System.currentTimeMillis() % 10000 + mRequestCode);
        mFilePathCallback = filePathCallback;
        if (PermissionUtil.checkPermission(mActivity, Manifest.permission.CAMERA)) {
            showCameraAndPhoto();
        } else {
            mPermissionUtil = new PermissionUtil();
            // Only the permission result reaches the listener, through onRequestPermissionsResult
            // below; a denial still opens the gallery.
            mPermissionUtil.requestPermission(mActivity, Manifest.permission.CAMERA, 0x100101, new PermissionListener() {
                @Override
                public void onGranted() {
                    showCameraAndPhoto();
                }

                @Override
                public void onDenied(List<String> deniedPermissionList) {
                    showPhoto();
                }
            });
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(mPermissionUtil != null){
            mPermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A result with a content URI sends that URI to the page, a result without data sends the
     * camera file URI, and a cancel sends an empty array; other request codes are ignored and
     * leave the callback pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mRequestCode == requestCode && mFilePathCallback != null) {
            if (resultCode ==Activity.RESULT_OK) {
                if(data != null && data.getData() !=null) {
                    mFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
                }else{
                    mFilePathCallback.onReceiveValue(new Uri[]{photoUri});
                }
            } else {
                mFilePathCallback.onReceiveValue(new Uri[]{});
            }
            photoUri = null;
            mFilePathCallback = null;
        }
    }

    /**
     * Drops the Activity reference; bind must be called again before the next chooser request.
     */
    public void unBind() {

        mActivity = null;
    }

    public void bind(Activity activity) {
        mActivity = activity;
    }
}
