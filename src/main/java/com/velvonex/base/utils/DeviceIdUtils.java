/*
 * Keeps one device id in three places: an XML file and an audio file on external storage, and
 * private SharedPreferences. getDeviceId prefers the XML copy, then the preferences copy, then the
 * id appended to the audio file, and writes the winner back wherever it is missing or different.
 * Only when all three are empty does it create a new id from hashed device info and store it in
 * all three. The two external copies are read and written only while WRITE_EXTERNAL_STORAGE is
 * granted.
 */
package com.velvonex.base.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceIdUtils {
    public static final String DEVICE_ID = "device_id";

    /**
     * Holds the last id returned or created. getDeviceId recomputes it on every call instead of
     * reading it.
     */
    private String deviceId = "";

    private static DeviceIdUtils deviceIdUtils;

    private DeviceIdUtils() {

    }

    public static DeviceIdUtils getInstance() {
        if (deviceIdUtils == null) {
            deviceIdUtils = new DeviceIdUtils();
        }

        return deviceIdUtils;
    }

    public String getDeviceId() {
        String deviceId1 = getExternalStorageDeviceId();
        String deviceId2 = getInternalStorageDeviceId();
        String deviceId3 = getStreamingMediaDeviceId();
        if (!deviceId1.isEmpty()) {
            // For example, with XML "5abc", preferences "" and audio "", both the preferences and
            // the audio copies are rewritten to "5abc".
            if (!deviceId1.equals(deviceId2)) {
                setInternalStorageDeviceId(deviceId1);
            }
            if (!deviceId1.equals(deviceId3)) {
                setStreamingMediaDeviceId(deviceId1);
            }
            deviceId = deviceId1;
        } else if (!deviceId2.isEmpty()) {
            // Written without comparing because the XML copy is known to be empty here. Without
            // permission the setter returns at once.
            setExternalStorageDeviceId(deviceId2);
            if (!deviceId2.equals(deviceId3)) {
                setStreamingMediaDeviceId(deviceId2);
            }
            deviceId = deviceId2;
        } else if (!deviceId3.isEmpty()) {
            setExternalStorageDeviceId(deviceId3);
            setInternalStorageDeviceId(deviceId3);
            deviceId = deviceId3;
        } else {
            // createDeviceId also assigns the field and writes all three copies.
            deviceId = createDeviceId();
        }

        return deviceId;
    }

    private String createDeviceId() {
        // The leading digit records the source of the hash: "1" below Android 6.0 from the IMEI,
        // "2" below 8.0 from the Android ID, and "5" otherwise from the common device info hashed
        // twice.
        if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
            // android 6.0以下
            deviceId = "1" + MD5Util.getContentMD5(DeviceInfo.getIMEI());
        } else if (Build.VERSION_CODES.O > Build.VERSION.SDK_INT) {
            // android 8.0以下
            deviceId = "2" + MD5Util.getContentMD5(DeviceInfo.getAndroidId());
        } else {
            // android 8.0以上
            deviceId = "5" + MD5Util.getContentMD5(MD5Util.getContentMD5(DeviceInfo.getCommonDeviceInfo()));
        }

        setDeviceId(deviceId);

        return deviceId;
    }

    private void setDeviceId(String deviceId) {
        setExternalStorageDeviceId(deviceId);
        setInternalStorageDeviceId(deviceId);
        setStreamingMediaDeviceId(deviceId);
    }

    private void setExternalStorageDeviceId(String deviceId) {
        if (!hasWritePermission()) {
            return;
        }

        FileUtils.getInstance().writeDeviceIdToXml(deviceId);
    }

    private void setInternalStorageDeviceId(String deviceId) {
        SharedPreferences sp = AppManager.getInstance().getContext().getSharedPreferences(DEVICE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(DEVICE_ID, deviceId);
        edit.apply();
    }

    private void setStreamingMediaDeviceId(String deviceId) {
        if (!hasWritePermission()) {
            return;
        }

        // The id is written only after copying the audio file reports success. A failure is only
        // logged, so the audio copy stays missing until a later call writes it.
        FileUtils.getInstance().copyAudioFileToExternalStorage().setFileOperateCallback(new FileUtils.FileOperateCallback() {
            @Override
            public void onSuccess() {
                FileUtils.getInstance().writeDeviceIdToAudio(deviceId);
            }

            @Override
            public void onFailed(String error) {
                Log.e("test", "onFailed:" + error);
            }
        });
    }

    private String getExternalStorageDeviceId() {
        if (hasWritePermission()) {
            return FileUtils.getInstance().getDeviceIdFromXml();
        }

        return "";
    }

    private String getInternalStorageDeviceId() {
        SharedPreferences sp = AppManager.getInstance().getContext().getSharedPreferences(DEVICE_ID, Context.MODE_PRIVATE);

        return sp.getString(DEVICE_ID, "");
    }

    private String getStreamingMediaDeviceId() {
        if (hasWritePermission()) {
            // 在audio旧文件之后追加了deviceId
            byte[] audioBytes = FileUtils.getInstance().getBytesByFile(FileUtils.audioPath + FileUtils.audioName);
            if (audioBytes == null) {
                return "";
            }

            // The first 4420 bytes are the audio file's own content and everything after them is
            // the id. A file of exactly 4420 bytes gives "", and a shorter one is rejected below.
            int oldAudioBytesLength = 4420;
            int deviceBytesLength = audioBytes.length - oldAudioBytesLength;
            if (deviceBytesLength < 0) {
                return "";
            }

            byte[] deviceIdBytes = new byte[deviceBytesLength];
            System.arraycopy(audioBytes, oldAudioBytesLength, deviceIdBytes, 0, deviceBytesLength);
            // Decoded with the platform default charset.
            return new String(deviceIdBytes);
        }

        return "";
    }

    private boolean hasWritePermission() {
        return AppManager.getInstance().getContext().getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppManager.getInstance().getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
}
