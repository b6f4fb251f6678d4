/*
 * Follows the page's getGift message from BaseJsImpl through the gift flow, using an SdkServer
 * whose data is edited in place. If no pop-up of type 6 exists there is only a toast. If the app's
 * scheme resolves to an activity, a tips dialog offers to jump to it. Otherwise it offers a
 * download dialog followed by install tips, and a file already downloaded goes straight to install
 * tips. Network and download work finishes off the main thread, so each step waits on the main
 * looper until a new dialog or toast appears.
 */
package com.velvonex.base.webview.presenter;

import static com.velvonex.base.widget.dialog.UiTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvonex.base.utils.MD5Util;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.widget.dialog.DownloadDialog;
import com.velvonex.base.widget.dialog.TipsDialog;
import com.velvonex.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GiftPresenterTest {
    /**
     * Must match the server's port; the expected jump url and the download file's name are built
     * from it.
     */
    private static final String DOMAIN = "http://127.0.0.1:" + SdkServer.PORT + "/";
    private static final String INSTALL = "确认安装应用吗?";
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        clearFileProviderCache();
        server = new SdkServer().start(SdkServer.PORT);
        activity = activity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page's getGift through the bridge; answers the dialog it leads to. */
    private Dialog getGift() throws InterruptedException {
        // The dialog shown before the message lets nextDialog tell when a new one has appeared.
        Dialog previous = ShadowDialog.getLatestDialog();
        new BaseJsImpl(activity).postMessage("{\"funName\":\"getGift\",\"data\":{\"gift_id\":\"77\"}}");
        return nextDialog(previous);
    }

    private static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // Compares references, so a dialog reshown keeps waiting; after 10 seconds waitFor fails
        // the test.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous);
        return ShadowDialog.getLatestDialog();
    }

    /** The gift pop-up (type 6) in the server stand-in's content. */
    private JsonObject gift() {
        // Returns the live pop-up object, so properties added by a test change what the server
        // answers.
        for (JsonElement popup : server.data().getAsJsonArray("popup")) {
            if (popup.getAsJsonObject().get("type").getAsInt() == 6) {
                return popup.getAsJsonObject();
            }
        }
        throw new AssertionError("no gift pop-up");
    }

    @Test
    public void appPresentJumpsToIt() throws Exception {
        // Registers an activity with a VIEW filter for the xingchengu scheme, so the package
        // manager resolves the app as installed.
        ComponentName app = new ComponentName("com.xingchengu", "com.xingchengu.GiftActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("xingchengu");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);

        Dialog dialog = getGift();
        assertTrue(dialog instanceof TipsDialog);
        assertEquals("Open Xingchengu to receive the gift?", text(dialog, "jh_tips_content"));
        click(dialog, "jh_tips_positive");
        // The jump is a xingchengu Uri whose url query parameter is the gift page for id 77.
        Uri jump = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("xingchengu", jump.getScheme());
        assertEquals(DOMAIN + "page/gift.html?gift_id=77", jump.getQueryParameter("url"));
    }

    @Test
    public void appAbsentDownloadsThenOffersTheInstall() throws Exception {
        Dialog tips = getGift();
        assertEquals("Download Xingchengu to receive the gift?", text(tips, "jh_tips_content"));
        click(tips, "jh_tips_positive");
        Dialog download = nextDialog(tips);
        assertTrue(download instanceof DownloadDialog);
        // When the download ends, the download dialog closes and the install tips follow.
        Dialog install = nextDialog(download);
        assertFalse(download.isShowing());
        assertEquals(INSTALL, text(install, "jh_tips_content"));
        File dir = new File(activity.getFilesDir(), "xingchengu");
        // The downloaded file is named by the MD5 of its URL and holds 65536 bytes; the temporary
        // download name is gone.
        assertEquals(65536, new File(dir, MD5Util.md5(DOMAIN + "download/xingchengu.apk")).length());
        assertFalse(new File(dir, "xingchengu_download.apk").exists());
        click(install, "jh_tips_positive");
        // Confirming the install starts an intent with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        // downloaded before: straight to the install tips
        assertEquals(INSTALL, text(getGift(), "jh_tips_content"));
    }

    @Test
    public void failedOrCancelledDownload() throws Exception {
        // The server serves no file at this URL, so the download fails with a toast and its dialog
        // closes.
        gift().addProperty("download_url", DOMAIN + "missing.apk");
        click(getGift(), "jh_tips_positive");
        waitFor(() -> "下载异常，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The URL is restored, and two rounds show that cancelling once leaves nothing that
        // affects the next download.
        gift().addProperty("download_url", DOMAIN + "download/xingchengu.apk");
        for (int i = 0; i < 2; i++) {
            Dialog tips = getGift();
            click(tips, "jh_tips_positive");
            Dialog download = nextDialog(tips);
            assertTrue(download instanceof DownloadDialog);
            click(download, "jh_download_cancel");
            assertFalse(download.isShowing());
            // nothing follows a cancel, and the next download starts afresh
            Thread.sleep(300);
            idle();
            assertSame(download, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void noGiftPopupGivesAToast() throws Exception {
        // With the gift pop-up removed, getGift ends in a toast and no dialog is shown.
        server.data().getAsJsonArray("popup").remove(gift());
        new BaseJsImpl(activity).postMessage("{\"funName\":\"getGift\",\"data\":{}}");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请到星辰谷app领取~", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
