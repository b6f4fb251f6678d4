/*
 * Requests one runtime permission at a time and remembers the request code and listener. They are
 * kept until the host activity forwards onRequestPermissionsResult, and then the listener is
 * called once, with granted or denied. A new request before the result replaces both the stored
 * code and the listener.
 */
package com.velvonex.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvonex.base.callback.PermissionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：检查，申请并在 onRequestPermissionsResult 中回调结果
 */
public class PermissionUtil {
    private int mRequestCode;
    private PermissionListener mPermissionListener;

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请权限，结果由宿主 activity 转到 onRequestPermissionsResult
     */
    public void requestPermission(Activity activity, String permission, int requestCode, PermissionListener permissionListener) {
        mRequestCode = requestCode;
        mPermissionListener = permissionListener;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results arriving after the listener was used, are
        // ignored.
        if (requestCode != mRequestCode || mPermissionListener == null) {
            return;
        }
        List<String> deniedPermissionList = new ArrayList<>();
        // Pairs permissions with grantResults by index, relying on grantResults being at least as
        // long.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(permissions[i]);
            }
        }
        // 申请被中断时结果为空，按拒绝处理
        PermissionListener listener = mPermissionListener;
        // Cleared before notifying, so a repeated result with the same code is not delivered
        // twice.
        mPermissionListener = null;
        if (deniedPermissionList.isEmpty() && permissions.length > 0) {
            listener.onGranted();
        } else {
            listener.onDenied(deniedPermissionList);
        }
    }
}
