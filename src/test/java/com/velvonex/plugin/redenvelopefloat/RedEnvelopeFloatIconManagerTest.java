/*
 * Tests the red-envelope float, its panel and the dialogs its page opens, driven through a
 * GameSession whose url_info points red_envelope_url at the local server. loginRsp signs in on the
 * server, passes the tokens to HmlMainActivity.loginRsp, and waits for the icon; roleLogin uploads
 * type-2 role data. The file's own waitFor and idle sleep in real time and also advance the main
 * looper by the same amount, so both server threads and posted UI tasks make progress. Pages are
 * found by searching view trees for a WebView, called through their "unionMessage" bridge, and
 * read back through the last JavaScript they evaluated. Per-role red points live in
 * SharedPreferences under "red_packet_point" plus the role id.
 */
package com.velvonex.plugin.redenvelopefloat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lanmera.kp.GameSession.drag;
import static com.lanmera.kp.GameSession.params;
import static com.lanmera.kp.GameSession.tap;
import static com.lanmera.kp.GameSession.touch;
import static com.lanmera.kp.GameSession.messages;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanmera.kp.GameSession;
import com.lanmera.kp.HmlMainActivity;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.plugin.redenvelopefloat.dialog.CreateRoleDialog;
import com.velvonex.plugin.redenvelopefloat.dialog.CustomerDialog;
import com.velvonex.plugin.redenvelopefloat.dialog.RedEnvelopeAccountDeleteDialog;
import com.velvonex.plugin.redenvelopefloat.dialog.UserCenterDialog;
import com.velvonex.sdk.mkt.R;
import com.velvonex.stub.SdkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The red-envelope float, its panel and dialogs, started as the game starts them (launch, loginRsp, role login).
 */
@RunWith(RobolectricTestRunner.class)
public class RedEnvelopeFloatIconManagerTest {
    private GameSession session;
    private SdkServer server;
    private Activity activity;
    private String domain;
    private String token;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
        server = session.server;
        // Base URL of the local server; page URLs and the expected loaded URLs are built from it.
        domain = "http://127.0.0.1:" + SdkServer.PORT + "/";
        // Written into the config before launch, so the panel loads this page.
        session.config("url_info").addProperty("red_envelope_url", domain + "page/red_envelope.html");
    }

    @After
    public void tearDown() {
        session.close();
    }

    /** Launch, init and loginRsp as the game does them; the red-envelope icon shows after loginRsp. */
    private void start() throws Exception {
        launch();
        loginRsp();
    }

    private void launch() throws Exception {
        activity = session.launch();
    }

    private void loginRsp() throws Exception {
        JsonObject tokens = server.signIn("envelope", "secret");
        token = tokens.get("access_token").getAsString();
        // Hands the token, user_id and unique_id from the sign-in to the game entry point, as the
        // game would after its own login.
        HmlMainActivity.loginRsp(token, tokens.get("user_id").getAsString(), tokens.get("unique_id").getAsString());
        waitFor(() -> icon() != null);
    }

    /** The game's role login (its type 2). */
    private static void roleLogin(String roleId) throws InterruptedException {
        // Several of these values come back in sendRoleInfo's answer: server "s1", role "Hero" at
        // level 5, created at 1700000000, server time 1690000000.
        HmlMainActivity.uploadUserData(2, "s1", "Server 1", roleId, "Hero", 5, 0, 0, 0, 0, "", "",
                1700000000L, 1700000100L, 1690000000);
        idle(10);
    }

    /**
     * Fails with a message after 15 s. Each pass advances both real time and the main looper by 20
     * ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    private static void idle(long millis) throws InterruptedException {
        // The real sleep lets network threads answer; the looper then runs UI tasks due within the
        // same span.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the window's root, not the image, so shows() can also check the point and half-icon
     * views beside it.
     */
    private View icon() {
        for (View view : session.windows()) {
            if (view.findViewById(R.id.jh_float_icon) != null) {
                return view;
            }
        }
        return null;
    }

    private RedEnvelopeMainView panel() {
        return session.window(RedEnvelopeMainView.class);
    }

    /**
     * The id must exist in the tree, since findViewById's null result is dereferenced.
     */
    private static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search that returns the first WebView found, or null.
     */
    private static WebView page(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = page(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebView page(Dialog dialog) {
        return page(dialog.getWindow().getDecorView());
    }

    /** The page calls the SDK through its bridge, as its script would. */
    private static void call(WebView page, String funName, JSONObject data) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("unionMessage");
        // The bridge message has the form {"funName":..., "data":...}.
        String message = new JSONObject().put("funName", funName).put("data", data).toString();
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
        idle(20);
    }

    /** The argument of the page's callback, once the SDK has called it. */
    private static String callback(WebView page, String callback) throws Exception {
        // Waits for a script of the form name(...). It then drops the name, the open parenthesis
        // and the last character, and reads the argument as the first element of a JSON array. For
        // example, list("x") yields x.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(callback + "("));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        return new JSONArray("[" + script.substring(callback.length() + 1, script.length() - 1) + "]").getString(0);
    }

    @Test
    public void afterLoginRspTheIconShowsWithTheRolesRedPointAndTapOpensThePanelUntilBackdropOrBack() throws Exception {
        start();
        assertTrue(shows(icon(), R.id.jh_float_icon));
        // Before any role login no red point shows.
        assertFalse(shows(icon(), R.id.jh_float_icon_right_point));

        // The flag for role r1 is stored before that role logs in.
        SharedPreferencesHelper.save("red_packet_point" + "r1", true);
        roleLogin("r1");
        tap(icon());
        assertNull(icon());
        // The panel loads red_envelope_url with the access token appended as the token query
        // parameter.
        assertEquals(domain + "page/red_envelope.html?token=" + token, shadowOf(page(panel())).getLastLoadedUrl());

        // The backdrop: the icon again, its red point on the side away from the left edge.
        panel().findViewById(R.id.jh_root).performClick();
        waitFor(() -> panel() == null);
        // The icon is back at the left edge, so its red point shows on the right.
        assertTrue(shows(icon(), R.id.jh_float_icon_right_point));
        assertFalse(shows(icon(), R.id.jh_float_icon_left_point));

        tap(icon());
        assertNotNull(panel());
        // A back key release closes the panel and brings the icon back.
        panel().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> panel() == null && icon() != null);
    }

    @Test
    public void anActivityStartedAfterTheFirstFinishedShowsTheIconAndPanelInItsOwnWindow() throws Exception {
        start();
        // Finishes the first activity before starting again.
        session.controller.pause().stop().destroy();
        start();
        // Both windows hang on the new activity's window token, not the finished one's.
        IBinder windowToken = activity.getWindow().getAttributes().token;
        assertSame(windowToken, params(icon()).token);
        tap(icon());
        assertSame(windowToken, params(panel()).token);
    }

    @Test
    public void aRoleLoginShowsThatRolesRedPointAtOnce() throws Exception {
        start();
        SharedPreferencesHelper.save("red_packet_point" + "r2", true);
        roleLogin("r2");
        // The point shows right after the role login, without opening the panel.
        assertTrue(shows(icon(), R.id.jh_float_icon_right_point));
    }

    @Test
    public void dragDocksIdleHalfHidesATouchWakesRotationAndLogoutPutItBack() throws Exception {
        launch();
        SharedPreferencesHelper.save("red_packet_point" + "r1", true);
        // This role logs in before loginRsp, so its point state is already known when the icon
        // first shows.
        roleLogin("r1");
        loginRsp();
        int width = DensityUtil.getScreenWidth();

        drag(icon(), 5, width * 0.6f, 700);
        assertEquals(width, params(icon()).x);
        // The icon centres on the finger: y is 700 minus half its height.
        assertEquals(700 - icon().getHeight() / 2, params(icon()).y);
        // Docked on the right, the red point moves to the left side.
        assertTrue(shows(icon(), R.id.jh_float_icon_left_point));
        drag(icon(), width - 5, width * 0.4f, 700);
        assertEquals(0, params(icon()).x);

        // 4 s idle: half the icon pushed past the edge, the half icon with its point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        // At 3.9 s idle the full icon still shows; at 4.4 s the half icon replaces it.
        assertTrue(shows(icon(), R.id.jh_float_icon));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(icon(), R.id.jh_float_half_icon));
        assertFalse(shows(icon(), R.id.jh_float_icon));
        assertTrue(shows(icon(), R.id.jh_float_half_icon_right_point));
        // Scrolled by half of 55 dp, so half the icon lies past the edge.
        assertEquals(DensityUtil.dip2px(55) / 2, icon().getScrollX());
        // A touch down brings back the full icon with scroll 0.
        touch(icon(), MotionEvent.ACTION_DOWN, 5, 700);
        assertTrue(shows(icon(), R.id.jh_float_icon));
        assertEquals(0, icon().getScrollX());
        touch(icon(), MotionEvent.ACTION_MOVE, width - 5, 900);
        touch(icon(), MotionEvent.ACTION_UP, width - 5, 900);
        assertEquals(width, params(icon()).x);

        // Rotation: back at the left edge, at the landscape default height.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // After rotation the icon is at the left edge and at dip2px of one eighth of the screen
        // height. The eighth is an integer division done before the conversion.
        assertEquals(0, params(icon()).x);
        assertEquals(DensityUtil.dip2px(DensityUtil.getScreenHeight() / 8), params(icon()).y);

        // Logout destroys the float; the next login shows it at its default place.
        drag(icon(), 5, DensityUtil.getScreenWidth() - 5, 300);
        // The drag just above moved the icon away from its default place, so the reset after
        // logging in again can be seen.
        HmlMainActivity.logout();
        waitFor(() -> !messages("OnLogout").isEmpty());
        assertNull(icon());
        loginRsp();
        assertEquals(0, params(icon()).x);
        assertEquals(DensityUtil.dip2px(DensityUtil.getScreenHeight() / 8), params(icon()).y);
    }

    @Test
    public void thePanelsPageCallsSaveTheRedDotAnswerTheRoleAndSendRequests() throws Exception {
        start();
        tap(icon());
        WebView page = page(panel());

        // No role: only the middleware version.
        call(page, "sendRoleInfo", new JSONObject().put("type", 5).put("callback", "role"));
        // With no role logged in, the answer holds only the middleware version.
        assertEquals("{\"middlewareversion\":\"1.2.3\"}", callback(page, "role"));

        roleLogin("r1");
        // checkRedDot stores the flag for the current role r1: true here, then false when redDot
        // is missing.
        call(page, "checkRedDot", new JSONObject().put("redDot", true));
        assertTrue(SharedPreferencesHelper.getBoolean("red_packet_point" + "r1"));
        call(page, "checkRedDot", new JSONObject());
        assertFalse(SharedPreferencesHelper.getBoolean("red_packet_point" + "r1"));

        call(page, "sendRoleInfo", new JSONObject().put("type", 5).put("callback", "role"));
        assertEquals("{\"middlewareversion\":\"1.2.3\",\"role_created_at\":1700000000,\"role_id\":\"r1\","
                + "\"role_level\":5,\"role_name\":\"Hero\",\"server_at\":1690000000,\"server_id\":\"s1\","
                + "\"server_name\":\"Server 1\",\"specific_server_id\":0}", callback(page, "role"));
        // A type-1 request with callback "other" evaluates no new callback; the last script is
        // still the role answer.
        call(page, "sendRoleInfo", new JSONObject().put("type", 1).put("callback", "other"));
        idle(50);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("role("));

        // sendRequest: the stand-in's data plus the body sent; every value goes out as text.
        JSONObject body = new JSONObject().put("token", token).put("page", 2);
        // The answer echoes the uri. The body's page goes out as the text "2" in params, while the
        // body object keeps the number 2.
        call(page, "sendRequest", new JSONObject().put("uri", "h5/red_packet/list").put("body", body).put("callback", "list"));
        JSONObject answer = new JSONObject(callback(page, "list"));
        assertEquals("h5/red_packet/list", answer.getString("uri"));
        assertEquals("2", answer.getJSONObject("params").get("page"));
        assertEquals(2, answer.getJSONObject("body").get("page"));
        // The same body object, now with a bad token, gets the server's error text through the
        // "failed" callback.
        body.put("token", "bad");
        call(page, "sendRequest", new JSONObject().put("uri", "h5/red_packet/list").put("body", body).put("callback", "failed"));
        assertEquals("invalid access token", callback(page, "failed"));
        // A request without a body still goes out and answers.
        call(page, "sendRequest", new JSONObject().put("uri", "h5/red_packet/list").put("callback", "bodiless"));
        // Without a body there is no token either, so the server answers with the same error.
        assertEquals("invalid access token", callback(page, "bodiless"));
    }

    @Test
    public void goToPersonOpensTheUserCenterWhoseBackWalksHistoryAndWhoseDeletionLogsOut() throws Exception {
        start();
        // The user center URL and the account deletion URL that goToPerson receives.
        JSONObject person = new JSONObject().put("url", domain + "page/person.html").put("delete_url", domain + "page/delete.html");
        tap(icon());
        call(page(panel()), "goToPerson", person);
        // goToPerson closes the panel and opens the user center dialog while the icon stays
        // hidden.
        waitFor(() -> panel() == null);
        Dialog center = ShadowDialog.getLatestDialog();
        assertTrue(center instanceof UserCenterDialog && center.isShowing());
        assertNull(icon());
        WebView page = page(center);
        assertEquals(domain + "page/person.html", shadowOf(page).getLastLoadedUrl());

        // Back: one page back in the history, then closed with the icon back.
        shadowOf(page).setCanGoBack(true);
        // With history, back goes one page back and the dialog stays open; without history, it
        // closes and the icon returns.
        center.findViewById(R.id.jh_back).performClick();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(center.isShowing());
        shadowOf(page).setCanGoBack(false);
        center.findViewById(R.id.jh_back).performClick();
        assertFalse(center.isShowing());
        assertNotNull(icon());

        // The page's delete call: the deletion dialog on the delete URL; a finished deletion logs out.
        tap(icon());
        call(page(panel()), "goToPerson", person);
        // The user center page's delete call opens the deletion dialog on delete_url.
        call(page(ShadowDialog.getLatestDialog()), "goToDeleteAccount", new JSONObject());
        Dialog delete = ShadowDialog.getLatestDialog();
        assertTrue(delete instanceof RedEnvelopeAccountDeleteDialog && delete.isShowing());
        assertEquals(domain + "page/delete.html", shadowOf(page(delete)).getLastLoadedUrl());
        // deleteAccountFinish logs out with "succeed", closes the dialog and leaves no icon.
        call(page(delete), "deleteAccountFinish", new JSONObject());
        waitFor(() -> !messages("OnLogout").isEmpty());
        assertEquals("succeed", messages("OnLogout").get(0));
        assertFalse(delete.isShowing());
        assertNull(icon());
    }

    @Test
    public void goToCustomerOpensThreeTabsThatSwitchAndBackOrCloseBringTheIconBack() throws Exception {
        start();
        // Service and order page URLs for the first two tabs.
        JSONObject urls = new JSONObject().put("url_service", domain + "page/service.html").put("url_order", domain + "page/order.html");
        tap(icon());
        call(page(panel()), "goToCustomer", urls);
        Dialog customer = ShadowDialog.getLatestDialog();
        assertTrue(customer instanceof CustomerDialog && customer.isShowing());
        ViewGroup tabs = customer.findViewById(R.id.jh_navigation_bar);
        ViewGroup content = customer.findViewById(R.id.jh_web_root);
        TextView title = customer.findViewById(R.id.jh_title);
        assertEquals(3, tabs.getChildCount());
        // The light orange text colour marks the selected tab; only the first tab has it at first.
        int orange = activity.getResources().getColor(R.color.jh_light_orange);
        String[] names = {"客服", "工单", "FAQ"};
        for (int i = 0; i < 3; i++) {
            TextView name = tabs.getChildAt(i).findViewById(R.id.jh_tv_name);
            assertEquals(names[i], name.getText().toString());
            assertEquals(i == 0, name.getCurrentTextColor() == orange);
        }
        assertEquals(domain + "page/service.html", shadowOf(page(content)).getLastLoadedUrl());

        // The second tab loads url_order and takes the orange colour from the first tab.
        tabs.getChildAt(1).performClick();
        assertEquals(domain + "page/order.html", shadowOf(page(content)).getLastLoadedUrl());
        assertEquals(orange, ((TextView) tabs.getChildAt(1).findViewById(R.id.jh_tv_name)).getCurrentTextColor());
        assertFalse(orange == ((TextView) tabs.getChildAt(0).findViewById(R.id.jh_tv_name)).getCurrentTextColor());

        // FAQ: a web view on the FAQ URL of the URL info, with its own title.
        tabs.getChildAt(2).performClick();
        // The third tab puts a CustomerFaqView in the content area, loading page/faq.html, and
        // changes the title.
        assertTrue(content.getChildAt(0) instanceof CustomerFaqView);
        assertEquals(domain + "page/faq.html", shadowOf(page(content)).getLastLoadedUrl());
        assertEquals("常见问题", title.getText().toString());

        // Back closes the dialog and the icon returns; the close button does the same.
        customer.findViewById(R.id.jh_back).performClick();
        assertFalse(customer.isShowing());
        assertNotNull(icon());

        tap(icon());
        call(page(panel()), "goToCustomer", urls);
        customer = ShadowDialog.getLatestDialog();
        customer.findViewById(R.id.jh_close).performClick();
        assertFalse(customer.isShowing());
        assertNotNull(icon());
    }

    @Test
    public void aNewRolesLoginShowsTheCreateRolePageOnceWhichOpensThePanelWithTypeAndIndex() throws Exception {
        // Adding create_role_url to the server's config before start makes a new role's login open
        // the create-role page.
        server.data().getAsJsonObject("config").getAsJsonObject("url_info").addProperty("create_role_url", domain + "page/create_role.html");
        start();
        roleLogin("r1");
        Dialog createRole = ShadowDialog.getLatestDialog();
        assertTrue(createRole instanceof CreateRoleDialog && createRole.isShowing());
        assertEquals(domain + "page/create_role.html", shadowOf(page(createRole)).getLastLoadedUrl());
        WebView page = page(createRole);

        roleLogin("r1");
        // The same role logging in again opens no second dialog.
        assertTrue(ShadowDialog.getLatestDialog() == createRole);

        // goToRedEnvelopeV2 closes the dialog and opens the panel with type and index added to the
        // URL after the token.
        call(page, "goToRedEnvelopeV2", new JSONObject().put("type", "2").put("index", "1"));
        assertFalse(createRole.isShowing());
        assertNull(icon());
        assertEquals(domain + "page/red_envelope.html?token=" + token + "&type=2&index=1",
                shadowOf(page(panel())).getLastLoadedUrl());

        roleLogin("r2");
        // A different role gets its own new create-role dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CreateRoleDialog && ShadowDialog.getLatestDialog() != createRole);
    }
}
