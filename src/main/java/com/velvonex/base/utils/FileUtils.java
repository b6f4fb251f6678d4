/*
 * Keeps copies of a device identifier in a hidden directory on external storage. One copy is a
 * Properties XML file; the other is bytes appended to a wav file copied from assets. The copy runs
 * on the ThreadPoolUtil pool and reports on the main thread through the callback field, so
 * setFileOperateCallback must be set before the result is posted. Because the copy truncates the
 * wav, writeDeviceIdToAudio belongs after a successful copy. The class also offers whole-file
 * reads and renames.
 */
package com.velvonex.base.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 外部存储中的设备标识副本（xml 文件与音频文件尾部）及文件操作
 */
public class FileUtils {
    /**
     * Computed once when the class loads, and shared in value by audioPath.
     */
    private static final String DEVICE_DIR = Environment.getExternalStorageDirectory().getPath()
            + File.separator + ".velvonex" + File.separator;
    private static final String XML_NAME = "device_id.xml";
    /**
     * 外部存储中音频文件的目录与文件名，文件由 assets 中的同名音频复制而来
     */
    public static final String audioPath = DEVICE_DIR;
    public static final String audioName = "velvonex_audio.wav";
    private static final String AUDIO_ASSET = "xc_jh_sdk" + File.separator + audioName;

    private static volatile FileUtils mFileUtils;
    private FileOperateCallback mFileOperateCallback;

    private FileUtils() {
    }

    public static FileUtils getInstance() {
        if (mFileUtils == null) {
            synchronized (FileUtils.class) {
                if (mFileUtils == null) {
                    mFileUtils = new FileUtils();
                }
            }
        }
        return mFileUtils;
    }

    public void writeDeviceIdToXml(String deviceId) {
        Properties properties = new Properties();
        properties.setProperty(DeviceIdUtils.DEVICE_ID, deviceId);
        // The mkdirs result is ignored. If the directory can't be made, the stream below fails and
        // the error is only logged.
        new File(DEVICE_DIR).mkdirs();
        try (OutputStream os = new FileOutputStream(DEVICE_DIR + XML_NAME)) {
            // Writes the single key DeviceIdUtils.DEVICE_ID, which getDeviceIdFromXml reads back.
            properties.storeToXML(os, null);
        } catch (IOException e) {
            Log.e("writeDeviceIdToXml error: " + e.getMessage());
        }
    }

    /**
     * xml 中的设备标识，没有时为 ""
     */
    public String getDeviceIdFromXml() {
        File file = new File(DEVICE_DIR + XML_NAME);
        if (!file.exists()) {
            return "";
        }
        Properties properties = new Properties();
        try (InputStream is = new FileInputStream(file)) {
            // If loading fails, the properties stay empty, so the method falls through to ""
            // rather than returning null.
            properties.loadFromXML(is);
        } catch (IOException e) {
            Log.e("getDeviceIdFromXml error: " + e.getMessage());
        }
        return properties.getProperty(DeviceIdUtils.DEVICE_ID, "");
    }

    /**
     * 在后台把 assets 中的音频复制（覆盖）到 audioPath，结果在主线程回调给 setFileOperateCallback 设置的回调
     */
    public FileUtils copyAudioFileToExternalStorage() {
        // The method returns this at once, before the copy runs, so setFileOperateCallback can be
        // chained. The callback field is read when a result is posted, not when the copy starts.
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                new File(audioPath).mkdirs();
                // The output stream opens without append, so it truncates the file and drops any
                // id earlier appended by writeDeviceIdToAudio.
                try (InputStream is = AppManager.getInstance().getContext().getAssets().open(AUDIO_ASSET);
                     OutputStream os = new FileOutputStream(audioPath + audioName)) {
                    // Copies in 4 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } catch (final IOException e) {
                    ThreadPoolUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mFileOperateCallback != null) {
                                mFileOperateCallback.onFailed(e.getMessage());
                            }
                        }
                    });
                    // Returning here keeps onSuccess from also being posted after a failure.
                    return;
                }
                ThreadPoolUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFileOperateCallback != null) {
                            mFileOperateCallback.onSuccess();
                        }
                    }
                });
            }
        });
        return this;
    }

    public void setFileOperateCallback(FileOperateCallback callback) {
        mFileOperateCallback = callback;
    }

    /**
     * 在音频文件末尾追加设备标识
     */
    public void writeDeviceIdToAudio(String deviceId) {
        // Opens in append mode, so each call adds the id after the audio data and after any
        // earlier ids. getBytes() uses the platform default charset.
        try (OutputStream os = new FileOutputStream(audioPath + audioName, true)) {
            os.write(deviceId.getBytes());
        } catch (IOException e) {
            Log.e("writeDeviceIdToAudio error: " + e.getMessage());
        }
    }

    /**
     * 文件的全部字节，文件不存在或读取失败时为 null
     */
    public byte[] getBytesByFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        try {
            // Reads the whole file into memory at once.
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.e("getBytesByFile error: " + e.getMessage());
            return null;
        }
    }

    public boolean renameFile(String oldPath, String newPath) {
        // Returns File.renameTo's result, which is false on failure rather than an exception.
        return new File(oldPath).renameTo(new File(newPath));
    }

    /**
     * Both methods are called on the main thread by copyAudioFileToExternalStorage.
     */
    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }
}
