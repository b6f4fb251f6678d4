/*
 * Tests AgreementAction.dealAgreement, with URL and switch settings saved as JSON under ConfigInfo
 * class names. With no confirmation asked, the listener is called at once. Otherwise
 * AgreementDialog loads the confirm or update page with sdkVersion appended, and the page's agree
 * message through the bridge calls the listener and stores the consent and privacy URL. A forced
 * call clears earlier consent and shows the dialog again, and a changed privacy URL leads to the
 * update page only when re-showing is switched on. The dialog's web view is also checked for its
 * mixed-content setting and long-press paste.
 */
package com.velvonex.core.agreement;

import static com.velvonex.base.widget.dialog.UiTestSupport.activity;
import static com.velvonex.base.widget.dialog.UiTestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.utils.PackageInfo;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.webview.android.BaseAndroidWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgreementActionTest {
    private static final String PAGES = "http://127.0.0.1:28451/";
    private Activity activity;
    /**
     * Counts calls of the agreement listener.
     */
    private int agreed;
    private final AgreementListener listener = () -> agreed++;

    @Before
    public void setUp() {
        activity = activity();
        // privacy_url is the value stored as PRIVACY_PROTOCOL once the user agrees, and compared
        // on later calls.
        SharedPreferencesHelper.save(ConfigInfo.UrlInfo.class.getName(), "{\"privacy_url\":\"" + PAGES + "privacy-v2\","
                + "\"agreement_confirm_url\":\"" + PAGES + "confirm\",\"agreement_update_url\":\"" + PAGES + "update\"}");
    }

    private void deal(boolean confirm, boolean reShow, boolean forced) {
        SharedPreferencesHelper.save(ConfigInfo.SwitchInfo.class.getName(),
                "{\"show_agreement_confirm\":" + confirm + ",\"re_show_privacy\":" + reShow + "}");
        // The switches are saved before each call, and the third argument forces the dialog even
        // after consent.
        AgreementAction.getInstance().dealAgreement(activity, listener, forced);
    }

    /** The agreement dialog's web view. */
    private BaseAndroidWebView view() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
        ViewGroup root = dialog.findViewById(ResourceUtils.getId("jh_rl_root"));
        // The web view is taken as the last child of the dialog's root layout.
        return (BaseAndroidWebView) root.getChildAt(root.getChildCount() - 1);
    }

    /** The agreement dialog's page. */
    private ShadowWebView page() {
        return shadowOf(view());
    }

    @Test
    public void noConfirmationAskedAgreesAtOnce() {
        // re_show_privacy alone asks nothing when no earlier privacy URL is stored, so the
        // listener runs at once and no dialog appears.
        deal(false, true, false);
        assertEquals(1, agreed);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmationDialogThenThePagesAgree() {
        deal(true, false, false);
        assertEquals(0, agreed);
        ShadowWebView page = page();
        // The confirm page gets the middleware version as its sdkVersion parameter.
        assertEquals(PAGES + "confirm?sdkVersion=" + PackageInfo.getMiddlewareVersion(), page.getLastLoadedUrl());
        // A secure page may load nothing over plain HTTP; a long press pastes text and skips other clips
        // (Robolectric's WebView does not pass performLongClick to its listener).
        BaseAndroidWebView view = view();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/1")));
        // A Uri clip is not text, so nothing is evaluated on the page.
        view.onLongClick(view);
        assertNull(page.getLastEvaluatedJavascript());
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "it's"));
        view.onLongClick(view);
        // The text is passed as a double-quoted JS string, so its single quote needs no escaping.
        assertEquals("document.execCommand('insertText', false, \"it's\")", page.getLastEvaluatedJavascript());
        ((BaseJsImpl) page.getJavascriptInterface("unionMessage")).postMessage("{\"funName\":\"agree\",\"data\":{}}");
        idle();
        // The page's agree message calls the listener, stores consent and the privacy URL, and
        // closes the dialog.
        assertEquals(1, agreed);
        assertTrue(SharedPreferencesHelper.getBoolean("IS_PRIVACY_AGREED"));
        assertEquals(PAGES + "privacy-v2", SharedPreferencesHelper.getString("PRIVACY_PROTOCOL"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // agreed before: skipped
        deal(true, false, false);
        assertEquals(2, agreed);
        // No second dialog was shown for the skipped call.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // forced: shown again, the earlier consent cleared
        deal(true, false, true);
        // The forced call does not call the listener, clears the consent flag and loads the
        // confirm page again.
        assertEquals(2, agreed);
        assertFalse(SharedPreferencesHelper.getBoolean("IS_PRIVACY_AGREED"));
        assertTrue(page().getLastLoadedUrl().startsWith(PAGES + "confirm?"));
    }

    @Test
    public void changedPrivacyUrlShowsTheUpdateDialog() {
        // The stored privacy URL v1 differs from the configured v2.
        SharedPreferencesHelper.save("PRIVACY_PROTOCOL", PAGES + "privacy-v1");
        SharedPreferencesHelper.save("IS_PRIVACY_AGREED", true);
        deal(true, false, false);
        // With re_show_privacy off, the changed URL is ignored and the earlier consent counts.
        assertEquals(1, agreed);
        deal(false, true, false);
        assertEquals(1, agreed);
        // With re_show_privacy on, the changed URL opens the update page even though confirmation
        // is off, and the listener is not called.
        assertTrue(page().getLastLoadedUrl().startsWith(PAGES + "update?sdkVersion="));
    }
}
