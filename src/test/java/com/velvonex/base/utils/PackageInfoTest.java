/*
 * Checks how PackageInfo resolves an ad id, and the values that MetaInfo, PackageInfo and
 * ChannelConfigUtil read under Robolectric. The ad id test rewrites a temporary zip that the
 * application's sourceDir points at, clears PackageInfo's static cache through adId(), and checks
 * both the returned id and the cloneId.log file in the files dir. Its steps run in order, because
 * the fallback cases rely on the file saved by earlier steps. The second test compares each getter
 * and raw key read against the test build's expected values, including the defaults for absent
 * keys.
 */
package com.velvonex.base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the application with AppManager before any PackageInfo or MetaInfo call in
        // these tests.
        AppManager.getInstance().setContext(context);
    }

    @Test
    public void getAdId_fromChannelCommentApkEntryOrSavedFile() throws Exception {
        // The resolved id is written here; later steps read it back, rely on it as the fallback,
        // and delete it to reach the no-source case.
        File saved = new File(context.getFilesDir(), "cloneId.log");
        File apk = tmp.newFile("base.apk");

        // the packer's channel (the APK's zip comment) comes before the APK entry
        writeApk(apk, "vd-77", "META-INF/JHCloneId_123");
        // Points the installed-APK path at the temporary zip, so PackageInfo reads the comment and
        // entries written by writeApk.
        context.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("vd-77", adId());
        assertEquals("vd-77", new String(Files.readAllBytes(saved.toPath())));

        // With no archive comment, the id is the entry name's suffix after "JHCloneId_", here
        // "123", and it overwrites the saved "vd-77".
        writeApk(apk, null, "META-INF/JHCloneId_123");
        assertEquals("123", adId());
        assertEquals("123", new String(Files.readAllBytes(saved.toPath())));

        // no source: the saved id
        writeApk(apk, null, "assets/other");
        // The zip has neither a comment nor a matching entry, so the id falls back to the "123"
        // saved by the previous step; a sourceDir naming no file gives the same.
        assertEquals("123", adId());
        context.getApplicationInfo().sourceDir = new File(tmp.getRoot(), "missing.apk").getPath();
        assertEquals("123", adId());

        // none at all
        saved.delete();
        // With no source and no saved file the id is "0", and that default is not written to disk.
        assertEquals("0", adId());
        assertFalse(saved.exists());
        // cached for the process
        writeApk(apk, "vd-77", null);
        context.getApplicationInfo().sourceDir = apk.getPath();
        // Calls PackageInfo without clearing adId, so the "0" from the previous step is returned
        // even though the zip now has a comment.
        assertEquals("0", PackageInfo.getAdId());
    }

    @Test
    public void manifestAndAssetsGiveIdsVersionsAndDefaults() {
        assertEquals("1001", MetaInfo.getAppId());
        assertEquals("2002", MetaInfo.getGameId());
        assertEquals("3", MetaInfo.getChannelId());
        assertEquals(3, MetaInfo.getIntChannelId());
        assertEquals("4004", MetaInfo.getPackageId());
        assertEquals("appkey", MetaInfo.getAppKey());
        assertTrue(MetaInfo.hasShowLogo());
        assertFalse(MetaInfo.openSimpleLogin());
        assertFalse(MetaInfo.hasXingchenCode());
        assertFalse(ChannelConfigUtil.isXingchenChannel());
        // missing keys
        assertNull(MetaInfo.readStrValue("NO_SUCH_KEY"));
        assertEquals(0, MetaInfo.readIntValue("NO_SUCH_KEY"));
        assertFalse(MetaInfo.readBooleanValue("NO_SUCH_KEY"));
        // Reading the game id key by its raw name gives the same number as getGameId, as an int.
        assertEquals(2002, MetaInfo.readIntValue("VELVONEX_GAME_ID"));

        assertEquals(1320, PackageInfo.getGameVersionCode());
        assertEquals("com.lanmera.mubaomubao1005", PackageInfo.getApkPackageName());
        assertEquals("1.2.3", PackageInfo.getMiddlewareVersion());
        assertEquals("4.5.6", PackageInfo.getSDKVersion());
        assertEquals("http://127.0.0.1:28451/", ChannelConfigUtil.getParamsConfig().optString("domain"));
    }

    /**
     * PackageInfo keeps the id in a static field; nulling it by reflection makes the next call
     * resolve again from the APK or the file.
     */
    private String adId() {
        ReflectionHelpers.setStaticField(PackageInfo.class, "adId", null);
        return PackageInfo.getAdId();
    }

    /**
     * Overwrites the file with a zip that always holds a three-byte AndroidManifest.xml entry; a
     * null entry or comment leaves that part out.
     */
    private static void writeApk(File apk, String comment, String entry) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
            if (entry != null) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
            if (comment != null) {
                zip.setComment(comment);
            }
        }
    }
}
