/*
 * Resolves an ad/clone id for the installed package. It asks several sources in a fixed order and
 * keeps the first non-empty answer: two reflective plugin calls, then the VasDolly channel reader,
 * then a marker entry inside the APK. A found id is written to cloneId.log in the app files
 * directory. When every source is empty, the value last written there is read back instead, so an
 * id found once survives later runs. A manifest flag set to true skips all of this and returns
 * "0".
 */
package com.velvonex.base.utils;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.tencent.vasdolly.helper.ChannelReaderUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GetCloneIdUtil {
    private GetCloneIdUtil() {
    }

    public static String getCloneId() {
        // readBooleanValue gives false for a missing key, so only an explicit true takes this
        // branch. It then skips both the sources and the file.
        boolean isChannelSubContracted = MetaInfo.readBooleanValue("VELVONEX_IS_CHANNEL_SUBCONTRACTED");
        if (isChannelSubContracted) {
            Log.d("getCloneId velvonex_is_channel_subcontracted is true");
            return "0";
        }
        String adId = getHumeAdId();
        Log.d("hume adId is " + adId);

        // TextUtils.isEmpty treats null and "" alike, so a source that returns null still falls
        // through to the next one.
        if (TextUtils.isEmpty(adId)) {
            adId = getKuaishouAdId();
            Log.d("kuaishou adId is " + adId);
        }

        if (TextUtils.isEmpty(adId)) {
            adId = getVasdollyAdId();
            Log.d("vasdolly adId is " + adId);
        }

        if (TextUtils.isEmpty(adId)) {
            adId = getVelvonexAdId();
            Log.d("getVelvonexAdId is " + adId);
        }

        File cloneFile = new File(AppManager.getInstance().getContext().getFilesDir().getAbsoluteFile(),
                "cloneId.log");
        // The file is overwritten with each found id. The read path is reached only when all four
        // sources came back empty, and it yields "" if the file does not exist yet.
        if (!TextUtils.isEmpty(adId)) {
            writeAdIdToFile(cloneFile, adId);
        } else {
            adId = readAdIdFromFile(cloneFile);
        }

        Log.d("finally, adId is " + adId);
        return adId;
    }

    /**
     * get hume adId
     */
    private static String getHumeAdId() {
        String adId = "";
        try {
            // Class.forName fails when the plugin is not packaged; that is caught and leaves adId
            // as "". invoke(null) works because the target is a static method.
            Class<?> humeClass = Class.forName("com.velvonex.plugin.hume.HumePlugin");
            Method humeMethod = humeClass.getMethod("getHumeAdId");
            adId = (String) humeMethod.invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.s("getHumeAdId exception, error msg is " + e.getMessage());
        }
        return adId;
    }

    /**
     * get kuaishou adId
     */
    private static String getKuaishouAdId() {
        String adId = "";
        try {
            Class<?> ksAdClass = Class.forName("com.velvonex.plugin.ksad.KsAdPlugin");
            Method ksAdMethod = ksAdClass.getMethod("getAd");
            adId = (String) ksAdMethod.invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.s("getKuaishouAdId exception, error msg is " + e.getMessage());
        }
        return adId;
    }

    /**
     * 获取瓦斯Id
     */
    private static String getVasdollyAdId() {
        try {
            // Any Throwable from the channel reader, linkage errors included, is swallowed and
            // mapped to "".
            return ChannelReaderUtil.getChannel(AppManager.getInstance().getContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void writeAdIdToFile(File cloneFile, String adId) {
        Log.d("write adId to " + cloneFile.getAbsolutePath());
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(cloneFile);
            // FileOutputStream truncates the file, so it holds only this id. The id is encoded
            // with the platform default charset, which readAdIdFromFile also uses when decoding.
            fileOutputStream.write(adId.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String readAdIdFromFile(File cloneFile) {
        Log.d("read adId from " + cloneFile.getAbsolutePath());
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(cloneFile)));
            // Only the first line is returned. readLine gives null for an empty file, and
            // getCloneId passes that null on to its caller.
            return reader.readLine();
        } catch (IOException e) {
            Log.s("【以下异常为SDK内部已捕获异常，不影响游戏功能，研发忽略】");
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * get clone channel id
     */
    private static String getVelvonexAdId() {
        ApplicationInfo applicationInfo = AppManager.getInstance().getContext().getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        String cloneName = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // Only the first matching entry in the APK's zip directory is used, because the
                // loop stops there.
                if (entryName.startsWith("META-INF/JHCloneId")) {
                    cloneName = entryName;
                    Log.d("entryName = " + entryName);
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(e.toString());
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    Log.e(e.toString());
                }
            }
        }

        String cloneId = "";
        if (!TextUtils.isEmpty(cloneName)) {
            // The id is the text after the first underscore: "META-INF/JHCloneId_1234" gives
            // "1234". With no underscore indexOf is -1, so substring(0) returns the whole entry
            // name.
            int index = cloneName.indexOf("_");
            cloneId = cloneName.substring(index + 1);
        }
        return cloneId;
    }
}
