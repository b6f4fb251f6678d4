/*
 * Drives HmlMainActivity's static entry points the way Unity calls them. Answers are checked in
 * the recorded Unity messages, in the requests the SdkServer received and in the SDK's stored
 * state. Each test gets a new GameSession in setUp and closes it in tearDown, so statics, server
 * data and the activity start afresh. Most tests launch first and log in through GameSession.login
 * before the call under test.
 */
package com.lanmera.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanmera.kp.GameSession.click;
import static com.lanmera.kp.GameSession.idle;
import static com.lanmera.kp.GameSession.messages;
import static com.lanmera.kp.GameSession.typeAndLogin;
import static com.lanmera.kp.GameSession.views;
import static com.lanmera.kp.GameSession.visibleDialog;
import static com.lanmera.kp.GameSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.utils.MetaInfo;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.widget.dialog.ExitDialog;
import com.velvonex.core.account.LoginDialog;
import com.velvonex.core.agreement.AgreementDialog;
import com.velvonex.core.order.OrderAction;
import com.velvonex.stub.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's calls into HmlMainActivity, as Unity makes them, answered through the Unity stand-in's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class HmlMainActivityTest {
    private GameSession session;
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        // A new session per test clears the static SDK state and starts the server again.
        session = new GameSession();
        server = session.server;
    }

    @After
    public void tearDown() {
        session.close();
    }

    private HmlMainActivity launch() throws InterruptedException {
        return session.launch();
    }

    /**
     * With agreement confirmation on, init waits behind the agreement dialog and answers only
     * after the page posts agree.
     */
    @Test
    public void initAnswersAfterTheAgreementAndAtOnceWhenCalledAgain() throws Exception {
        session.config("switch_info").addProperty("show_agreement_confirm", true);
        launch();
        assertTrue(visibleDialog() instanceof AgreementDialog);
        assertTrue(messages("OnInitSdk").isEmpty());

        // Acts as the page would, calling postMessage with an agree call on the bridge registered
        // as unionMessage.
        WebView page = views(visibleDialog().getWindow().getDecorView(), WebView.class).get(0);
        Object bridge = shadowOf(page).getJavascriptInterface("unionMessage");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"funName\":\"agree\"}");
        waitFor(() -> !messages("OnInitSdk").isEmpty());
        assertEquals("true", messages("OnInitSdk").get(0));

        // The second init is checked right after the call with no wait, so it must answer at once.
        HmlMainActivity.initSDK();
        assertEquals(2, messages("OnInitSdk").size());
        assertEquals("true", messages("OnInitSdk").get(1));
    }

    /**
     * With the server stopped before launch, init answers false, login shows no dialog and sends
     * no answer, and logout answers failed at once.
     */
    @Test
    public void withoutTheServerInitFailsAndLoginAndLogoutDoNothing() throws Exception {
        server.stop();
        launch();
        assertEquals("false", messages("OnInitSdk").get(0));

        HmlMainActivity.login();
        // The idle gives any dialog or answer time to appear before checking that none did.
        idle(200);
        assertNull(visibleDialog());
        assertTrue(messages("OnLogin").isEmpty());
        HmlMainActivity.logout();
        assertEquals("failed", messages("OnLogout").get(0));
    }

    @Test
    public void loginAnswersTheAppIdAndAnAuthorizeCodeTheGameServerCanExchange() throws Exception {
        launch();
        HmlMainActivity.login();
        waitFor(() -> visibleDialog() instanceof LoginDialog);
        // Pressing the button with empty fields shows a toast and sends nothing to sdk/login.
        click(visibleDialog().getWindow().getDecorView(), "登录");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("sdk/login").isEmpty());

        typeAndLogin("alice", "secret");
        waitFor(() -> !messages("OnLogin").isEmpty());
        JSONObject answer = new JSONObject(messages("OnLogin").get(0));
        assertEquals(MetaInfo.getAppId(), answer.getString("app_id"));
        // The server's own exchange must accept the code, as it would for the game's server.
        assertNotNull(server.exchangeAuthorizeCode(answer.getString("authorize_code")));
    }

    @Test
    public void aRefusedPasswordOrAClosedDialogFailsTheLogin() throws Exception {
        // bob is registered with the password right, so the attempt with wrong is refused.
        server.signIn("bob", "right");
        launch();
        HmlMainActivity.login();
        typeAndLogin("bob", "wrong");
        waitFor(() -> !messages("OnLogin").isEmpty());
        assertEquals("failed", messages("OnLogin").get(0));

        HmlMainActivity.login();
        waitFor(() -> visibleDialog() instanceof LoginDialog);
        // Closing the login dialog also answers failed, as the second OnLogin message.
        click(visibleDialog().getWindow().getDecorView(), "关闭");
        waitFor(() -> messages("OnLogin").size() == 2);
        assertEquals("failed", messages("OnLogin").get(1));
    }

    @Test
    public void simpleLoginWithASavedUserSkipsTheDialog() throws Exception {
        launch();
        session.login("carol");
        // Simple login is turned on through the app's meta-data only after the first login has
        // saved carol.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString(MetaInfo.JH_SIMPLE_LOGIN, "1");
        Dialog before = ShadowDialog.getLatestDialog();

        HmlMainActivity.login();
        waitFor(() -> messages("OnLogin").size() == 2);
        // The latest dialog is unchanged, so no login dialog was created for the second login.
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertNotNull(server.exchangeAuthorizeCode(new JSONObject(messages("OnLogin").get(1)).getString("authorize_code")));
    }

    @Test
    public void loginRspSavesTheUserAndStartsPollingAndTheHeartbeat() throws Exception {
        // Set before launch, so the profile the server returns carries age 16.
        server.data().getAsJsonObject("user_profile").addProperty("age", 16);
        launch();
        JsonObject tokens = session.login("dave");
        assertEquals(tokens.get("user_id").getAsString(), UserDao.getInstance().getLatestLoginUser(0).getUserId());
        waitFor(() -> !server.received("sdk/heartbeat").isEmpty());
        // The polling flag is private, so it is read by reflection.
        Field polling = OrderAction.class.getDeclaredField("isPollingStarted");
        polling.setAccessible(true);
        assertTrue(polling.getBoolean(OrderAction.getInstance()));
        // The heartbeat carries the access token that loginRsp was given.
        assertEquals(tokens.get("access_token").getAsString(),
                server.received("sdk/heartbeat").get(0).get("access_token").getAsString());

        HmlMainActivity.logout();
        waitFor(() -> !messages("OnLogout").isEmpty());
        assertEquals("succeed", messages("OnLogout").get(0));
    }

    @Test
    public void uploadUserDataMapsTheGameTypesToReportTypes() throws Exception {
        launch();
        session.login("erin");
        for (int type = 1; type <= 4; type++) {
            // Sends types 1 to 4 with role ids r1 to r4.
            HmlMainActivity.uploadUserData(type, "1", "S1", "r" + type, "Hero", 10, 0, 0, 1000, 0, "1", "", 1L, 2L, 0);
        }
        // Only three reports arrive; the idle gives a possible fourth time to show up before the
        // check.
        waitFor(() -> server.received("sdk/role/report").size() == 3);
        idle(200);
        List<String> reports = new ArrayList<>();
        for (JsonObject report : server.received("sdk/role/report")) {
            reports.add(report.get("role_id").getAsString() + ":" + report.get("type").getAsInt());
        }
        // Sorted because the requests may arrive in any order.
        reports.sort(null);
        // Type 1 is reported as 2, type 2 as 1 and type 3 as 3, and type 4 sends no report.
        assertEquals(List.of("r1:2", "r2:1", "r3:3"), reports);
        // The current role is still r3, so the type 4 call did not replace it.
        assertEquals("r3", RoleManager.getInstance().getRole().getRoleId());
    }

    /**
     * Starts an order and takes the pay page the SDK opens; its number query parameter names the
     * order for markPaid.
     */
    private String pay() throws InterruptedException {
        HmlMainActivity.orderPay("cp-1", "Gems", "1001", "60 gems", 1, 600, "", "", 0);
        waitFor(() -> shadowOf(session.controller.get()).peekNextStartedActivity() != null);
        Intent payPage = shadowOf(session.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payPage.getAction());
        return payPage.getData().getQueryParameter("number");
    }

    /**
     * Nothing marks the order paid, so polling gives up and OnBuy answers failed after at least
     * three status queries.
     */
    @Test
    public void anUnpaidOrderFailsAfterThePollingLimit() throws Exception {
        launch();
        session.login("frank");
        pay();
        waitFor(() -> !messages("OnBuy").isEmpty());
        assertEquals("failed", messages("OnBuy").get(0));
        assertTrue(server.received("sdk/order/status").size() >= 3);
    }

    @Test
    public void aPaidOrderFoundByTheGamesQuerySucceeds() throws Exception {
        // Set before launch, so the SDK reads this polling interval.
        session.config("pay_config_info").addProperty("order_polling_interval", 1000);
        launch();
        session.login("grace");
        String number = pay();
        idle(300);
        // Still unanswered 300 ms after paying, before the server knows of any payment.
        assertTrue(messages("OnBuy").isEmpty());
        server.markPaid(number);

        // The game's own query after payment finds the paid order and answers success.
        HmlMainActivity.onPayResponse();
        waitFor(() -> !messages("OnBuy").isEmpty());
        assertEquals("success", messages("OnBuy").get(0));
    }

    /**
     * Both exit and the back press open ExitDialog, and only the exit button ends the activity.
     */
    @Test
    public void exitAsksAndFinishesOnlyOnExit() throws Exception {
        HmlMainActivity activity = launch();
        HmlMainActivity.exit();
        waitFor(() -> visibleDialog() instanceof ExitDialog);
        View content = visibleDialog().findViewById(com.velvonex.sdk.mkt.R.id.jh_exit_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        // Continuing closes the dialog without an OnExit message and without finishing.
        click(visibleDialog().getWindow().getDecorView(), "继续游戏");
        idle(100);
        assertTrue(messages("OnExit").isEmpty());
        assertFalse(activity.isFinishing());

        // The exit pop-up allows its content twice a day: the third dialog comes without it.
        activity.onBackPressed();
        waitFor(() -> visibleDialog() instanceof ExitDialog);
        click(visibleDialog().getWindow().getDecorView(), "继续游戏");
        activity.onBackPressed();
        waitFor(() -> visibleDialog() instanceof ExitDialog);
        assertEquals(View.GONE, visibleDialog().findViewById(com.velvonex.sdk.mkt.R.id.jh_exit_content).getVisibility());
        click(visibleDialog().getWindow().getDecorView(), "退出游戏");
        // The exit answer is the text false, and the activity is then finishing.
        assertEquals("false", messages("OnExit").get(0));
        assertTrue(activity.isFinishing());
    }

    /**
     * showPrivacy clears the saved agreement and shows the dialog again.
     */
    @Test
    public void showPrivacyShowsTheAgreementEvenWhenAgreedBefore() throws Exception {
        launch();
        SharedPreferencesHelper.save("IS_PRIVACY_AGREED", true);
        HmlMainActivity.showPrivacy();
        waitFor(() -> visibleDialog() instanceof AgreementDialog);
        assertFalse(SharedPreferencesHelper.getBoolean("IS_PRIVACY_AGREED"));
    }

    @Test
    public void idsVersionsAndScreenAnswers() throws Exception {
        HmlMainActivity activity = launch();
        assertEquals(MetaInfo.getChannelId(), HmlMainActivity.getChannelID());
        assertEquals(MetaInfo.getPackageId(), HmlMainActivity.getGameChannelId());
        // The version is two non-empty parts joined by a single #.
        assertTrue(activity.getSDKVersion().matches("[^#]+#[^#]+"));

        Configuration config = new Configuration();
        config.screenWidthDp = 700;
        config.screenHeightDp = 800;
        // Two changes, 700 by 800 dp and then 600 by 800 dp, answer true and then false, in that
        // order.
        activity.onConfigurationChanged(config);
        config.screenWidthDp = 600;
        activity.onConfigurationChanged(config);
        assertEquals(List.of("true", "false"), messages("OnChangeScreenRotio"));

        // Robolectric's window has no cutout.
        assertFalse(HmlMainActivity.AndroidIsScreenAdapt());
        assertEquals(0, HmlMainActivity.GetNotchScreenHeight());
    }

    @Test
    public void getOAIDSavesOnlyAGoodId() throws Exception {
        launch();
        // Each id is written to Settings.Global before getOAID is called.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "oaid", "0000-0000");
        HmlMainActivity.getOAID();
        idle(300);
        // The first id leaves android_oaid empty.
        assertEquals("", SharedPreferencesHelper.getString("android_oaid"));

        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "oaid", "a1b2-c3");
        HmlMainActivity.getOAID();
        // The second id is saved; waitFor covers the work done off the main thread.
        waitFor(() -> !SharedPreferencesHelper.getString("android_oaid").isEmpty());
        assertEquals("a1b2-c3", SharedPreferencesHelper.getString("android_oaid"));
    }

    /**
     * A first query with no purchases sets subscribeList but sends no OnSubscribe, and 1001 is not
     * subscribed.
     */
    @Test
    public void ownedPurchasesReachUnityAndIsSubscribde() throws Exception {
        launch();
        JsonObject tokens = session.login("heidi");
        HmlMainActivity.obtainOwnedPurchases();
        waitFor(() -> HmlMainActivity.subscribeList != null);
        assertTrue(messages("OnSubscribe").isEmpty());
        assertFalse(HmlMainActivity.isSubscribde(1001));

        // After a purchase of 1001 is added for the user, the next query answers true, and only
        // 1001 counts as subscribed.
        server.addOwnedPurchase(tokens.get("user_id").getAsString(), "1001", "1893456000000");
        HmlMainActivity.obtainOwnedPurchases();
        waitFor(() -> !messages("OnSubscribe").isEmpty());
        assertEquals("true", messages("OnSubscribe").get(0));
        assertTrue(HmlMainActivity.isSubscribde(1001));
        assertFalse(HmlMainActivity.isSubscribde(1002));
    }
}
