/*
 * Decides whether the app runs in an emulator. It first matches prefixes and substrings of the
 * Build fingerprint, model, hardware and product fields, then probes for a fixed list of device
 * and system files. The first hit returns true.
 */
package com.velvonex.base.utils;

import android.os.Build;

import java.io.File;

/**
 * 模拟器检测：系统构建信息或模拟器特有的设备文件
 */
public class EmulatorCheckUtil {
    private static EmulatorCheckUtil mEmulatorCheckUtil;
    private static final String[] QEMU_FILES = {"/dev/qemu_pipe", "/dev/socket/qemud", "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props"};

    private EmulatorCheckUtil() {
    }

    public static EmulatorCheckUtil getSingleInstance() {
        if (mEmulatorCheckUtil == null) {
            synchronized (EmulatorCheckUtil.class) {
                if (mEmulatorCheckUtil == null) {
                    mEmulatorCheckUtil = new EmulatorCheckUtil();
                }
            }
        }
        return mEmulatorCheckUtil;
    }

    public boolean isEmulator() {
        // String.valueOf turns a null build field into "null", so the string tests below never
        // throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        if (fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86")
                || product.startsWith("sdk") || product.contains("emulator")) {
            return true;
        }
        // Only reached when no build field matched. Any one existing path is enough.
        for (String path : QEMU_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
