package com.velvonex.base.webview.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.MD5Util;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.widget.dialog.DownloadDialog;
import com.velvonex.base.widget.dialog.TipsDialog;
import com.velvonex.stub.SdkServer;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GiftPresenterTest {
    private static final String DOMAIN = "http://127.0.0.1:" + SdkServer.PORT + "/";
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's data dirs in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = new SdkServer().start(SdkServer.PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getInstance().setContext(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The page's getGift through the bridge; waits for the next dialog (the one after `previous`).
     */
    private Dialog getGift(Dialog previous) throws InterruptedException {
        new BaseJsImpl(activity).postMessage("{\"funName\":\"getGift\",\"data\":{\"gift_id\":\"77\"}}");
        return nextDialog(previous);
    }

    private Dialog nextDialog(Dialog previous) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The gift pop-up (type 6) in the server stand-in's content.
     */
    private JsonObject gift() {
        for (JsonElement popup : server.data().getAsJsonArray("popup")) {
            if (popup.getAsJsonObject().get("type").getAsInt() == 6) {
                return popup.getAsJsonObject();
            }
        }
        throw new AssertionError("no gift pop-up");
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    private static void click(Dialog dialog, String id) {
        dialog.findViewById(ResourceUtils.getId(id)).performClick();
    }

    @Test
    public void appPresentJumpsToIt() throws Exception {
        ComponentName app = new ComponentName("com.xingchengu", "com.xingchengu.GiftActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("xingchengu");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);

        Dialog dialog = getGift(null);
        assertTrue(dialog instanceof TipsDialog);
        assertEquals("Open Xingchengu to receive the gift?", text(dialog, "jh_tips_content"));
        click(dialog, "jh_tips_positive");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri jump = intent.getData();
        assertEquals("xingchengu", jump.getScheme());
        assertEquals(DOMAIN + "page/gift.html?gift_id=77", jump.getQueryParameter("url"));
    }

    @Test
    public void appAbsentDownloadsThenOffersTheInstall() throws Exception {
        Dialog tips = getGift(null);
        assertEquals("Download Xingchengu to receive the gift?", text(tips, "jh_tips_content"));
        click(tips, "jh_tips_positive");
        Dialog download = nextDialog(tips);
        assertTrue(download instanceof DownloadDialog);
        Dialog install = nextDialog(download);
        assertFalse(download.isShowing());
        assertEquals("确认安装应用吗?", text(install, "jh_tips_content"));
        File apk = new File(activity.getFilesDir(), "xingchengu/" + MD5Util.md5(DOMAIN + "download/xingchengu.apk"));
        assertEquals(65536, apk.length());
        assertFalse(new File(activity.getFilesDir(), "xingchengu/xingchengu_download.apk").exists());
        click(install, "jh_tips_positive");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());

        // downloaded before: straight to the install tips
        Dialog again = getGift(install);
        assertEquals("确认安装应用吗?", text(again, "jh_tips_content"));
    }

    @Test
    public void failedOrCancelledDownload() throws Exception {
        // the server has no such file
        gift().addProperty("download_url", DOMAIN + "missing.apk");
        Dialog tips = getGift(null);
        click(tips, "jh_tips_positive");
        waitFor(() -> "下载异常，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        gift().addProperty("download_url", DOMAIN + "download/xingchengu.apk");
        tips = getGift(ShadowDialog.getLatestDialog());
        click(tips, "jh_tips_positive");
        Dialog download = nextDialog(tips);
        click(download, "jh_download_cancel");
        assertFalse(download.isShowing());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(download, ShadowDialog.getLatestDialog());
        // the helper is free again: a new download starts without the "downloading" toast
        tips = getGift(download);
        click(tips, "jh_tips_positive");
        download = nextDialog(tips);
        assertTrue(download instanceof DownloadDialog);
        click(download, "jh_download_cancel");
    }

    @Test
    public void noGiftPopupGivesAToast() throws Exception {
        server.data().getAsJsonArray("popup").remove(gift());
        new BaseJsImpl(activity).postMessage("{\"funName\":\"getGift\",\"data\":{}}");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请到星辰谷app领取~", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
