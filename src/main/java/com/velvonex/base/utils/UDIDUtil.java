/*
 * Provides a random UUID as device identifier. It is kept under the key UDID through
 * SharedPreferencesHelper and mirrored to a file in a hidden external directory.
 * getExternalStorageUd prefers the file, and fills the file from the internal copy when it is
 * missing or blank. getInternalStorageUd creates and saves the UUID on first use.
 */
package com.velvonex.base.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * ud（设备唯一标识）：首次生成 UUID，保存在应用内（SharedPreferences），有存储权限时另存一份在外部存储
 */
public class UDIDUtil {
    private static final String UD_KEY = "UDID";
    private static final String UD_FILE = Environment.getExternalStorageDirectory().getPath()
            + File.separator + ".velvonex" + File.separator + "udid";

    private UDIDUtil() {
    }

    /**
     * 外部存储中的 ud；没有时取应用内的 ud 并写到外部存储
     */
    public static String getExternalStorageUd() {
        File file = new File(UD_FILE);
        String ud = "";
        if (file.exists()) {
            try {
                // trim() drops surrounding whitespace, so a file holding only blanks counts as
                // empty below. When the file has a value, it is returned without updating the
                // internal copy.
                ud = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                Log.e("getExternalStorageUd error: " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(ud)) {
            ud = getInternalStorageUd();
            // The write failing is only logged, and the internal id is still returned.
            file.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(ud.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("save external ud error: " + e.getMessage());
            }
        }
        return ud;
    }

    /**
     * 应用内保存的 ud；没有时生成并保存
     */
    public static String getInternalStorageUd() {
        String ud = SharedPreferencesHelper.getString(UD_KEY);
        if (TextUtils.isEmpty(ud)) {
            ud = UUID.randomUUID().toString();
            SharedPreferencesHelper.save(UD_KEY, ud);
        }
        return ud;
    }
}
