/*
 * Reports a permission request's outcome: all granted, or the list of denied permissions.
 */
package com.velvonex.base.callback;

import java.util.List;

/**
 * 权限申请结果回调
 */
public interface PermissionListener {
    void onGranted();

    void onDenied(List<String> deniedPermissionList);
}
