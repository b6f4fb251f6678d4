/*
 * Gets a picture for a Unity game, either picked from the gallery or taken with the camera, and
 * reports its file path back to Unity. The host activity starts a flow with OpenGallery,
 * OpenGalleryCull or OpenCamera, then must forward its activity results to DealWithPhotoResult and
 * its permission results to onRequestPermissionsResult. The two cull and camera flows pass through
 * a 1:1 crop screen before a re-encoded JPEG is saved under PATH and sent to Unity, while the
 * plain gallery flow sends the picked image's own path. The static activity, file name and crop
 * target are shared between these calls, and the activity is cleared when a flow ends. A separate
 * static method uploads a local file to Alibaba Cloud OSS with temporary STS credentials.
 */
package com.manager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoManager {

    /**
     * Holds the single shared instance; GetInstance fills it lazily, and each call of the public
     * constructor also replaces it.
     */
    private static PhotoManager _instance;
    /**
     * Static activity shared by every flow; DealWithPhotoResult and onRequestPermissionsResult do
     * nothing while it is null, so clearing it at the end of a flow makes later callbacks return
     * early.
     */
    private static Activity mactivity;
    public static String GAME_OBJECT_NAME = "takePhoto";
    public static String PHOTO_ERROR = "上传照片失败";
    public static String CAMERA_ERROR = "打开相机失败";
    public static String RESOUCSE_ERRER  = "请重启手机再试";
    /**
     * Crop output target, written by startPhotoZoom and read back when the PHOTO_RESOULT result
     * arrives.
     */
    private static Uri uritempFile;



    /**
     * Request code used when the app-settings screen is opened for the camera case; on return it
     * retries the camera.
     */
    public static final int CAMERA_GET = 123;
    public static final int EXTERNAL_STORAGE_GET = 124;


    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String[] permissions2 = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String permission_str_1 = "拍照权限不足";
    private String permission_str_2 = "请在-应用设置-权限-中，开启相机权限";

    private String permission_str_3 = "存储权限不可用";
    private String permission_str_4 = "请在-应用设置-权限-中，开启存储权限";

    private AlertDialog dialog;

    /**
     * Directory for all saved images; the empty literal marks it as not yet resolved.
     */
    public static String PATH = "";
    /**
     * Name of the current image file inside PATH; it is replaced with a fresh timestamped name
     * before each capture and each save.
     */
    public static String FILE_NAME = "image.jpg";

    public static String BACK_NAME = ".jpg";

    public static String OSS_ENDPOINT = "https://oss-cn-guangzhou.aliyuncs.com";

    public static final int PHOTO_REQUEST_CODE_CULL = 1;//相册
    public static final int PHOTO_REQUEST_CODE = 2;//相册
    public static final int PHOTO_HRAPH = 3;//拍照
    public static final int PHOTO_RESOULT = 4;//结果

    /**
     * Returns the existing instance or creates one; not synchronized, so it is meant to be called
     * from one thread.
     */
    public static PhotoManager GetInstance(){
        if (_instance == null){
            _instance = new PhotoManager();
        }
        return _instance;
    }

    public PhotoManager(){
        _instance = this;
    }

    /**
     * Must run before any intent is started, because every later step reads mactivity and PATH.
     */
    public void SetAtivity(Activity activitys){
        mactivity = activitys;
        // Resolves PATH to the app's own external files directory only while it still holds the
        // initial literal.
        if (PATH == "")
            PATH = mactivity.getExternalFilesDir("").getAbsolutePath();
    }

    public void OpenGalleryCull(Activity activitys)
    {
        if (activitys == null)
            return;

        SetAtivity(activitys);
        GotoGalleryCull();
    }

    /**
     * Starts the gallery picker with request code 1, so the result is routed to the crop step
     * rather than returned as a raw path.
     */
    private void GotoGalleryCull()
    {
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        mactivity.startActivityForResult(intent,PHOTO_REQUEST_CODE_CULL);
    }

    /**
     * 打开相册
     */
    public void OpenGallery(Activity activitys){
        if (activitys == null)
            return;

        SetAtivity(activitys);


        //激活系统图库，选择一张图片
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        Log.i("unity","OpenGallery---"+33333333);
        //PHOTO_REQUEST_CODE是自定义的一个请求码，用来在回调时判断来自哪个活动的回调
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        // Request code 2 makes DealWithPhotoResult send the picked image's path to Unity without
        // cropping.
        mactivity.startActivityForResult(intent,PHOTO_REQUEST_CODE);


    }

    /**
     * 打开相机
     */
    public void OpenCamera(Activity activitys) throws FileNotFoundException {
        if (activitys == null)
            return;

        SetAtivity(activitys);

        GotoOpenCamera();
    }

    /**
     * Creates the target file, points the camera app at it and waits for request code 3; imgFile
     * and FILE_NAME must stay unchanged until the result arrives, because both the existence check
     * and the crop read them.
     */
    private void GotoOpenCamera()
    {
        if (mactivity != null) {
            Intent intentFromCapture = new Intent("android.media.action.IMAGE_CAPTURE");

            // Uses the current time in milliseconds for a unique name, e.g. 42 gives "42.jpg".
            FILE_NAME = System.currentTimeMillis() + BACK_NAME;
            imgFile = new File(PATH, FILE_NAME);

            Uri photoURI = null;
            // From API 24 on, a file URI passed to another app is rejected, so a FileProvider
            // content URI with a read grant is used; the authority must match a provider declared
            // for package name plus ".fileprovider".
            if (Build.VERSION.SDK_INT >= 24) {
                photoURI = FileProvider.getUriForFile(mactivity, mactivity.getPackageName() + ".fileprovider", imgFile);
                if (photoURI != null) {
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // 授予文件读取权限
                    intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                photoURI = Uri.fromFile(imgFile);
                if (photoURI != null) {
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }
            }

            // The camera writes straight to the EXTRA_OUTPUT file, so its result intent may carry
            // no data.
            mactivity.startActivityForResult(intentFromCapture, PHOTO_HRAPH);
        }
    }

    /**
     * Shows a non-cancelable dialog whose positive button opens this app's settings page; type 1
     * returns with CAMERA_GET, type 2 with EXTERNAL_STORAGE_GET, and other types open nothing.
     */
    private void showDialogTipUserGoToAppSet(final int type, String title, String message)
    {
        dialog = new AlertDialog.Builder(mactivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置界面
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", mactivity.getPackageName(), null));
                        // The request code chosen here decides which flow DealWithPhotoResult
                        // restarts when the user comes back from settings.
                        if (type == 1){
                            mactivity.startActivityForResult(intent, CAMERA_GET);
                        }
                        else if (type == 2){
                            mactivity.startActivityForResult(intent, EXTERNAL_STORAGE_GET);
                        };
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Camera output file set by GotoOpenCamera; startPhotoZoom reuses it as the crop target, so
     * the crop overwrites the original photo.
     */
    private File imgFile = null;
    /**
     * activites回调
     */
    public void DealWithPhotoResult(int requestCode, int resultCode, Intent data){

        // Reached for each request code isPhoto accepts; it routes each code to one branch, and
        // every branch ending a flow clears mactivity.
        if (mactivity == null)
            return;

        Log.i("unity","必须接入"+"requestCode---"+requestCode);
        if (requestCode == CAMERA_GET || requestCode == EXTERNAL_STORAGE_GET){
            // Below API 23 no retry is made and the call just returns.
            if (Build.VERSION.SDK_INT >= 23) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (requestCode == CAMERA_GET){
                    GotoOpenCamera();
                }
                else {
                    GotoGalleryCull();
                }
            }

            return;
        }

        // The camera result is exempt because the photo is found on disk, not in the intent.
        if(data == null && requestCode != PHOTO_HRAPH){
            Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
            mactivity = null;
            return;
        }

        // Cull pick: the chosen image goes to the crop screen with a separate output file,
        // small.jpg.
        if(requestCode == PHOTO_REQUEST_CODE_CULL){
            Uri uri = data.getData();
            if(uri != null){
                try {
                    startPhotoZoom(uri,false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    mactivity = null;
                }
            }else{
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                mactivity = null;

            }
        }
        // Plain pick: the path is looked up from the URI and sent as is; a null path from
        // getImagePath is still sent.
        if (requestCode == PHOTO_REQUEST_CODE){
            Uri uri = data.getData();
            if(uri != null){
                String path = getImagePath(uri);
                Log.i("unity","imagePath---"+path);
                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GetImagePath", path);
                mactivity = null;
            }else{
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                mactivity = null;

            }

        }
        // The file's presence is the only sign the camera saved a photo; cancelling leaves it
        // missing.
        if(requestCode == PHOTO_HRAPH){
            File f = new File(PATH, FILE_NAME);

            // With no file, the flow ends with an error toast.
            if (!f.exists())
            {
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                mactivity = null;

                return ;
            }

            // Builds the same kind of URI as GotoOpenCamera so the crop app can read the photo.
            Uri photoURI = null;
            if (Build.VERSION.SDK_INT >= 24) {
                photoURI = FileProvider.getUriForFile(mactivity, mactivity.getPackageName() + ".fileprovider", f);
            } else {
                photoURI = Uri.fromFile(f);
            }
            if(photoURI != null){
                try {
                    startPhotoZoom(photoURI,true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    mactivity = null;
                }
            }else{
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                mactivity = null;

            }

        }
        // Crop result: the cropped image is decoded and saved again as a new JPEG before its path
        // goes to Unity.
        if (requestCode == PHOTO_RESOULT){
            Bitmap bitmap = null;
            try {
                InputStream input = mactivity.getContentResolver().openInputStream(uritempFile);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // A crop output that does not decode ends like a failed save.
                if (bitmap != null && SaveBitmap(bitmap)){
                    // Built after SaveBitmap so it names the freshly saved file, not the crop
                    // output.
                    String path = PATH + "/" + FILE_NAME;
                    UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GetImagePath", path);
                }
                else{
                    Toast.makeText(mactivity.getApplicationContext(),RESOUCSE_ERRER, Toast.LENGTH_SHORT).show();
                }

                // The flow is over either way, so later stray results are ignored.
                mactivity = null;
            } catch (IOException e) {
                Log.d("image","@@@@@@@@@@@@@@@@@@@@@@我挂了");
                e.printStackTrace();
                Toast.makeText(mactivity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                mactivity = null;
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG under PATH with a new timestamped name and returns false only
     * when that file cannot be opened.
     */
    private static boolean SaveBitmap(Bitmap bitmap) throws IOException{
        FileOutputStream foutput = null;

        try{
            // Replacing FILE_NAME here is what lets the caller build the saved file's path.
            FILE_NAME = System.currentTimeMillis() + BACK_NAME;
            foutput = new FileOutputStream(PATH + "/" + FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, foutput);
        try {
            foutput.flush();
            foutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Turns a picked image URI into a filesystem path: a URI with no scheme or the file scheme
     * gives its own path, a content URI is looked up through the MediaStore DATA column, and any
     * other scheme gives null.
     */
    private static String getImagePath(Uri uri){
        Log.i("unity","getImagePath---"+111);
        if (uri == null)
            return null;
        String path = null;
        String scheme = uri.getScheme();
        // A URI such as "/sdcard/a.jpg" has no scheme, so its path is used directly.
        if (scheme == null) {
            path = uri.getPath();
        }
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // The query needs the static activity, so a null mactivity leaves the path null.
            String[] proj = { MediaStore.Images.Media.DATA };
            if (mactivity != null) {
                Cursor cursor = mactivity.getContentResolver().query(uri, proj, null, null,
                        null);
                if (cursor != null) {
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                    cursor.close();
                }
            }
        }

        return path;
    }

    /**
     * Starts the system crop action on the given image, asking for a square 200 by 200 JPEG
     * written to uritempFile rather than returned in the intent; isActivity selects whether that
     * target is the camera file or small.jpg under PATH.
     */
    private void startPhotoZoom(Uri uri, boolean isActivity) throws Exception{
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


        intent.setDataAndType(uri, "image/*");

        // aspectX and aspectY of 1 fix the crop box as a square, and outputX and outputY scale the
        // result to 200 pixels each side.
        intent.putExtra("scale", true);

        // 设置宽高比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // 设置裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);

        intent.putExtra("noFaceDetection", true);

        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("return-data", false); // 不直接返回结果，设置输出路径uritempFile

        // For a camera photo the crop overwrites imgFile, so isActivity must only be true after
        // GotoOpenCamera has set it.
        if (isActivity) {
            uritempFile = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(mactivity, mactivity.getPackageName() + ".fileprovider", imgFile) : Uri.fromFile(imgFile);
            Log.d("image","=======================================");
            Log.d("image",uritempFile.toString());
        }
        else {
            // Gallery images are not owned by the app, so their crop goes to a fixed file,
            // small.jpg, that is overwritten on each use.
            String temppath ="file://"+PATH + "/small.jpg";
            Log.d("image","--------------------------------------------");
            Log.d("image",temppath);
            uritempFile = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(mactivity, mactivity.getPackageName() + ".fileprovider", new File(PATH, "small.jpg")) : Uri.parse(temppath);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        // The write grant reaches the crop app only through the intent's data or clip.
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uritempFile));

        mactivity.startActivityForResult(intent, PHOTO_RESOULT);
    }


    //动态权限回调
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // A null activity means no flow is active, so late permission results are dropped.
        if (mactivity == null)
            return;

        // Each permission request code restarts its matching flow.
        if (requestCode == CAMERA_GET) {
            GotoOpenCamera();
        }
        else if (requestCode == EXTERNAL_STORAGE_GET) {
            GotoGalleryCull();
        }
    }

    //ossupdate

    public static void ossUpdateLoad(Activity activity, final String accessKeyId, final String accessKeySecret, final String securityToken, String  path,String  ossPath){


        // STS credentials hold a temporary key pair plus a session token.
        OSSCredentialProvider credentialProvider;
        credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

        // A new client is built on each call, using the fixed endpoint.
        OSS oss = new OSSClient(activity.getApplicationContext(), OSS_ENDPOINT, credentialProvider);
        //构造上传请求
        PutObjectRequest put = new PutObjectRequest("shyx3d-client", ossPath + path, path);
        // The upload runs asynchronously; its outcome is only logged, and nothing is reported to
        // the caller or to Unity.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Lets the host activity tell whether a request code belongs here before forwarding it; it is
     * true for exactly six codes, 1 to 4, 123 and 124.
     */
    public  boolean  isPhoto(int  code){
        if (code == PHOTO_REQUEST_CODE_CULL || code == PHOTO_REQUEST_CODE || code == PHOTO_HRAPH || code == PHOTO_RESOULT || code == CAMERA_GET || code == EXTERNAL_STORAGE_GET){
            return  true;
        }else {
            return  false;
        }
    }
}
