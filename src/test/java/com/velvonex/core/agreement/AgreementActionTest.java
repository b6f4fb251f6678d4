package com.velvonex.core.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.PackageInfo;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.base.webview.android.BaseAndroidWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgreementActionTest {
    private static final String PRIVACY = "http://127.0.0.1:28451/privacy-v2";
    private Activity activity;
    private int agreed;
    private final AgreementListener listener = () -> agreed++;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getInstance().setContext(activity);
        SharedPreferencesHelper.save(ConfigInfo.UrlInfo.class.getName(), "{\"privacy_url\":\"" + PRIVACY
                + "\",\"agreement_confirm_url\":\"http://127.0.0.1:28451/confirm\",\"agreement_update_url\":\"http://127.0.0.1:28451/update\"}");
    }

    private void switches(boolean confirm, boolean reShow) {
        SharedPreferencesHelper.save(ConfigInfo.SwitchInfo.class.getName(),
                "{\"show_agreement_confirm\":" + confirm + ",\"re_show_privacy\":" + reShow + "}");
    }

    private ShadowWebView shownPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AgreementDialog && dialog.isShowing());
        ViewGroup root = dialog.findViewById(ResourceUtils.getId("jh_rl_root"));
        return shadowOf((BaseAndroidWebView) root.getChildAt(root.getChildCount() - 1));
    }

    @Test
    public void noConfirmationAskedAgreesAtOnce() {
        switches(false, true);
        AgreementAction.getInstance().dealAgreement(activity, listener, false);
        assertEquals(1, agreed);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void confirmationDialogThenThePagesAgree() {
        switches(true, false);
        AgreementAction.getInstance().dealAgreement(activity, listener, false);
        assertEquals(0, agreed);
        ShadowWebView page = shownPage();
        assertEquals("http://127.0.0.1:28451/confirm?sdkVersion=" + PackageInfo.getMiddlewareVersion(), page.getLastLoadedUrl());

        ((BaseJsImpl) page.getJavascriptInterface("unionMessage")).postMessage("{\"funName\":\"agree\",\"data\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, agreed);
        assertTrue(SharedPreferencesHelper.getBoolean("IS_PRIVACY_AGREED"));
        assertEquals(PRIVACY, SharedPreferencesHelper.getString("PRIVACY_PROTOCOL"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // agreed before: skipped
        AgreementAction.getInstance().dealAgreement(activity, listener, false);
        assertEquals(2, agreed);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // forced: shown again and the earlier consent cleared
        AgreementAction.getInstance().dealAgreement(activity, listener, true);
        assertEquals(2, agreed);
        assertFalse(SharedPreferencesHelper.getBoolean("IS_PRIVACY_AGREED"));
        assertTrue(shownPage().getLastLoadedUrl().startsWith("http://127.0.0.1:28451/confirm?"));
    }

    @Test
    public void changedPrivacyUrlShowsTheUpdateDialog() {
        SharedPreferencesHelper.save("PRIVACY_PROTOCOL", "http://127.0.0.1:28451/privacy-v1");
        SharedPreferencesHelper.save("IS_PRIVACY_AGREED", true);
        switches(true, false);
        AgreementAction.getInstance().dealAgreement(activity, listener, false);
        assertEquals(1, agreed);

        switches(false, true);
        AgreementAction.getInstance().dealAgreement(activity, listener, false);
        assertEquals(1, agreed);
        assertTrue(shownPage().getLastLoadedUrl().startsWith("http://127.0.0.1:28451/update?sdkVersion="));
    }
}
