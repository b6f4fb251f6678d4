package com.lanmera.kp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game's calls into HmlMainActivity, as Unity makes them, answered through the Unity stand-in's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class HmlMainActivityTest {
    private SdkServer server;
    private ActivityController<HmlMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a test; each test starts as a fresh process would.
        for (String name : new String[]{"com.velvonex.api.ChannelApi", "com.velvonex.core.agreement.AgreementAction",
                "com.velvonex.core.order.OrderAction", "com.velvonex.core.heartbeat.GameTimeHeartbeatTask",
                "com.velvonex.core.account.AccountAction", "com.velvonex.base.plugin.PluginManager",
                "com.velvonex.base.utils.RoleManager", "com.velvonex.plugin.floatmenu.FloatViewManager",
                "com.velvonex.core.order.OrderPopupHelper", "com.velvonex.base.utils.MetaInfo"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field isInit = HmlMainActivity.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        HmlMainActivity.subscribeList = null;
        UnityPlayer.clearMessages();
        server = new SdkServer().start(SdkServer.PORT);
        switchInfo().addProperty("show_agreement_confirm", false);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private JsonObject switchInfo() {
        return server.data().getAsJsonObject("config").getAsJsonObject("switch_info");
    }

    private HmlMainActivity launch() throws InterruptedException {
        controller = Robolectric.buildActivity(HmlMainActivity.class).setup();
        waitFor(() -> !messages("OnInitSdk").isEmpty() || visibleDialog() != null);
        return controller.get();
    }

    private JsonObject loggedIn(String account) throws Exception {
        launch();
        HmlMainActivity.login();
        typeAndLogin(account, "secret");
        waitFor(() -> !messages("OnLogin").isEmpty());
        JsonObject tokens = server.exchangeAuthorizeCode(new JSONObject(messages("OnLogin").get(0)).getString("authorize_code"));
        HmlMainActivity.loginRsp(tokens.get("access_token").getAsString(), tokens.get("user_id").getAsString(),
                tokens.get("unique_id").getAsString());
        waitFor(() -> UserDao.getInstance().getLatestLoginUser(0) != null);
        return tokens;
    }

    private void typeAndLogin(String account, String password) throws InterruptedException {
        waitFor(() -> visibleDialog() instanceof LoginDialog);
        View root = visibleDialog().getWindow().getDecorView();
        List<EditText> fields = views(root, EditText.class);
        fields.get(0).setText(account);
        fields.get(1).setText(password);
        click(root, "登录");
    }

    /** The messages sent to SDKGameObject.method, oldest first. */
    private static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        String prefix = "SDKGameObject." + method + "(";
        for (String message : UnityPlayer.getMessages()) {
            if (message.startsWith(prefix)) {
                found.add(message.substring(prefix.length(), message.length() - 1));
            }
        }
        return found;
    }

    private static Dialog visibleDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void initAnswersAfterTheAgreementAndAtOnceWhenCalledAgain() throws Exception {
        switchInfo().addProperty("show_agreement_confirm", true);
        launch();
        assertTrue(visibleDialog() instanceof AgreementDialog);
        assertTrue(messages("OnInitSdk").isEmpty());

        WebView page = views(visibleDialog().getWindow().getDecorView(), WebView.class).get(0);
        Object bridge = shadowOf(page).getJavascriptInterface("unionMessage");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"funName\":\"agree\"}");
        waitFor(() -> !messages("OnInitSdk").isEmpty());
        assertEquals("true", messages("OnInitSdk").get(0));

        HmlMainActivity.initSDK();
        assertEquals(2, messages("OnInitSdk").size());
        assertEquals("true", messages("OnInitSdk").get(1));
    }

    @Test
    public void withoutTheServerInitFailsAndLoginAndLogoutDoNothing() throws Exception {
        server.stop();
        launch();
        assertEquals("false", messages("OnInitSdk").get(0));

        HmlMainActivity.login();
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
        click(visibleDialog().getWindow().getDecorView(), "登录");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("sdk/login").isEmpty());

        typeAndLogin("alice", "secret");
        waitFor(() -> !messages("OnLogin").isEmpty());
        JSONObject answer = new JSONObject(messages("OnLogin").get(0));
        assertEquals(MetaInfo.getAppId(), answer.getString("app_id"));
        assertNotNull(server.exchangeAuthorizeCode(answer.getString("authorize_code")));
    }

    @Test
    public void aRefusedPasswordOrAClosedDialogFailsTheLogin() throws Exception {
        server.signIn("bob", "right");
        launch();
        HmlMainActivity.login();
        typeAndLogin("bob", "wrong");
        waitFor(() -> !messages("OnLogin").isEmpty());
        assertEquals("failed", messages("OnLogin").get(0));

        HmlMainActivity.login();
        waitFor(() -> visibleDialog() instanceof LoginDialog);
        click(visibleDialog().getWindow().getDecorView(), "关闭");
        waitFor(() -> messages("OnLogin").size() == 2);
        assertEquals("failed", messages("OnLogin").get(1));
    }

    @Test
    public void simpleLoginWithASavedUserSkipsTheDialog() throws Exception {
        loggedIn("carol");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString(MetaInfo.JH_SIMPLE_LOGIN, "1");
        Dialog before = ShadowDialog.getLatestDialog();

        HmlMainActivity.login();
        waitFor(() -> messages("OnLogin").size() == 2);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertNotNull(server.exchangeAuthorizeCode(new JSONObject(messages("OnLogin").get(1)).getString("authorize_code")));
    }

    @Test
    public void loginRspSavesTheUserAndStartsPollingAndTheHeartbeat() throws Exception {
        server.data().getAsJsonObject("user_profile").addProperty("age", 16);
        JsonObject tokens = loggedIn("dave");
        assertEquals(tokens.get("user_id").getAsString(), UserDao.getInstance().getLatestLoginUser(0).getUserId());
        waitFor(() -> !server.received("sdk/heartbeat").isEmpty());
        Field polling = OrderAction.class.getDeclaredField("isPollingStarted");
        polling.setAccessible(true);
        assertTrue(polling.getBoolean(OrderAction.getInstance()));
        assertEquals(tokens.get("access_token").getAsString(),
                server.received("sdk/heartbeat").get(0).get("access_token").getAsString());

        HmlMainActivity.logout();
        waitFor(() -> !messages("OnLogout").isEmpty());
        assertEquals("succeed", messages("OnLogout").get(0));
    }

    @Test
    public void uploadUserDataMapsTheGameTypesToReportTypes() throws Exception {
        loggedIn("erin");
        for (int type = 1; type <= 4; type++) {
            HmlMainActivity.uploadUserData(type, "1", "S1", "r" + type, "Hero", 10, 0, 0, 1000, 0, "1", "", 1L, 2L, 0);
        }
        waitFor(() -> server.received("sdk/role/report").size() == 3);
        idle(200);
        List<String> reports = new ArrayList<>();
        for (JsonObject report : server.received("sdk/role/report")) {
            reports.add(report.get("role_id").getAsString() + ":" + report.get("type").getAsInt());
        }
        reports.sort(null);
        assertEquals(List.of("r1:2", "r2:1", "r3:3"), reports);
        assertEquals("r3", RoleManager.getInstance().getRole().getRoleId());
    }

    private String pay() throws InterruptedException {
        HmlMainActivity.orderPay("cp-1", "Gems", "1001", "60 gems", 1, 600, "", "", 0);
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent payPage = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payPage.getAction());
        return payPage.getData().getQueryParameter("number");
    }

    @Test
    public void anUnpaidOrderFailsAfterThePollingLimit() throws Exception {
        loggedIn("frank");
        pay();
        waitFor(() -> !messages("OnBuy").isEmpty());
        assertEquals("failed", messages("OnBuy").get(0));
        assertTrue(server.received("sdk/order/status").size() >= 3);
    }

    @Test
    public void aPaidOrderFoundByTheGamesQuerySucceeds() throws Exception {
        server.data().getAsJsonObject("config").getAsJsonObject("pay_config_info").addProperty("order_polling_interval", 1000);
        loggedIn("grace");
        String number = pay();
        idle(300);
        assertTrue(messages("OnBuy").isEmpty());
        server.markPaid(number);

        HmlMainActivity.onPayResponse();
        waitFor(() -> !messages("OnBuy").isEmpty());
        assertEquals("success", messages("OnBuy").get(0));
    }

    @Test
    public void exitAsksAndFinishesOnlyOnExit() throws Exception {
        HmlMainActivity activity = launch();
        HmlMainActivity.exit();
        waitFor(() -> visibleDialog() instanceof ExitDialog);
        View content = visibleDialog().findViewById(com.velvonex.sdk.mkt.R.id.jh_exit_content);
        assertEquals(View.VISIBLE, content.getVisibility());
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
        assertEquals("false", messages("OnExit").get(0));
        assertTrue(activity.isFinishing());
    }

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
        assertTrue(activity.getSDKVersion().matches("[^#]+#[^#]+"));

        Configuration config = new Configuration();
        config.screenWidthDp = 700;
        config.screenHeightDp = 800;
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
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "oaid", "0000-0000");
        HmlMainActivity.getOAID();
        idle(300);
        assertEquals("", SharedPreferencesHelper.getString("android_oaid"));

        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "oaid", "a1b2-c3");
        HmlMainActivity.getOAID();
        waitFor(() -> !SharedPreferencesHelper.getString("android_oaid").isEmpty());
        assertEquals("a1b2-c3", SharedPreferencesHelper.getString("android_oaid"));
    }

    @Test
    public void ownedPurchasesReachUnityAndIsSubscribde() throws Exception {
        JsonObject tokens = loggedIn("heidi");
        HmlMainActivity.obtainOwnedPurchases();
        waitFor(() -> HmlMainActivity.subscribeList != null);
        assertTrue(messages("OnSubscribe").isEmpty());
        assertFalse(HmlMainActivity.isSubscribde(1001));

        server.addOwnedPurchase(tokens.get("user_id").getAsString(), "1001", "1893456000000");
        HmlMainActivity.obtainOwnedPurchases();
        waitFor(() -> !messages("OnSubscribe").isEmpty());
        assertEquals("true", messages("OnSubscribe").get(0));
        assertTrue(HmlMainActivity.isSubscribde(1001));
        assertFalse(HmlMainActivity.isSubscribde(1002));
    }
}
