/*
 * Tests the float icon, its menu and its submenu, all driven through a GameSession that owns the
 * local server and the launched activity. Before login, the server's "float" data is edited to
 * control the sdk/float/data answer, such as enable, content and has_red_packet. Helpers find each
 * floating window by view type or by the submenu's tab strip, and click menu entries by their
 * text. Pages are called through their "unionMessage" bridge. Assertions read window layout params
 * (x, y, alpha, token), scroll offsets, drawable resources, toasts and dialogs, and advance the
 * main looper to fire timed changes.
 */
package com.velvonex.plugin.floatmenu;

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
import static com.lanmera.kp.GameSession.idle;
import static com.lanmera.kp.GameSession.messages;
import static com.lanmera.kp.GameSession.views;
import static com.lanmera.kp.GameSession.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lanmera.kp.GameSession;
import com.lanmera.kp.HmlMainActivity;
import com.unity3d.player.UnityPlayer;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.plugin.floatmenu.floatwindow.FlipTipsAnimationDialog;
import com.velvonex.plugin.floatmenu.floatwindow.FloatConfig;
import com.velvonex.plugin.floatmenu.menu.FloatMenuView;
import com.velvonex.plugin.floatmenu.submenu.account.delete.AccountDeleteJsImpl;
import com.velvonex.sdk.mkt.R;
import com.velvonex.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The float icon, its menu and submenu, started as the game starts them (launch, init, login, loginRsp).
 */
@RunWith(RobolectricTestRunner.class)
public class FloatViewManagerTest {
    private GameSession session;
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        session = new GameSession();
        server = session.server;
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Returns the server's live data object, so properties added here change the next float data
     * answer; they must be set before login.
     */
    private JsonObject floatData() {
        return server.data().getAsJsonObject("float");
    }

    private void launch() throws InterruptedException {
        activity = session.launch();
    }

    /** Login as the game does it; the float is shown after loginRsp. */
    private void login() throws Exception {
        session.login("floater");
        // Login finishes only once the server has received the float data request; the 100 ms idle
        // then lets the UI post the float.
        waitFor(() -> !server.received("sdk/float/data").isEmpty());
        idle(100);
    }

    /**
     * The window whose root is an ImageView, or null when the icon is not shown.
     */
    private ImageView icon() {
        return session.window(ImageView.class);
    }

    private FloatMenuView menu() {
        return session.window(FloatMenuView.class);
    }

    /**
     * The first window that holds the submenu tab strip, or null when no submenu is open.
     */
    private View submenu() {
        for (View view : session.windows()) {
            if (view.findViewById(R.id.jh_submenu_tabs) != null) {
                return view;
            }
        }
        return null;
    }

    /** The menu entry with this name, or the menu's logo for null. */
    private void clickMenu(String name) {
        // Matches only clickable LinearLayouts whose first TextView shows exactly this text. If no
        // entry matches, the method throws an AssertionError.
        for (LinearLayout item : views(menu(), LinearLayout.class)) {
            TextView text = views(item, TextView.class).isEmpty() ? null : views(item, TextView.class).get(0);
            if (item.hasOnClickListeners() && text != null && text.getText().toString().equals(name)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    private List<TextView> tabs() {
        return views(submenu().findViewById(R.id.jh_submenu_tabs), TextView.class);
    }

    /**
     * Index of the first selected tab, or -1 when none is selected.
     */
    private static int selected(List<TextView> tabs) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    private WebView page() {
        return views(submenu(), WebView.class).get(0);
    }

    /** The page calls the SDK through its bridge, as its script would. */
    private static void call(WebView page, String funName) throws Exception {
        // The bridge object is reached by reflection and sent a message carrying only funName. The
        // 50 ms idle lets the SDK's reaction reach the UI.
        Object bridge = shadowOf(page).getJavascriptInterface("unionMessage");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"funName\":\"" + funName + "\"}");
        idle(50);
    }

    private static int logoRes(ImageView view) {
        // The resource id the icon's drawable was created from, which tells the plain logo from
        // the red-packet logo.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void afterLoginRspTheIconShowsForEnableOneNotZeroWithTheRedPacketLogo() throws Exception {
        // With enable 0 the float is not shown after login.
        floatData().addProperty("enable", 0);
        launch();
        login();
        assertNull(icon());

        floatData().addProperty("enable", 1);
        floatData().addProperty("has_red_packet", true);
        // Logging in again shows the float anew.
        HmlMainActivity.logout();
        // Waiting for OnLogout before clearing the messages keeps this logout's message out of
        // later checks.
        waitFor(() -> !messages("OnLogout").isEmpty());
        UnityPlayer.clearMessages();
        login();
        waitFor(() -> icon() != null);
        assertEquals(R.drawable.jh_float_logo_red_packet, logoRes(icon()));
        // x 0 is the left edge, the icon's starting side.
        assertEquals(0, params(icon()).x);
    }

    @Test
    public void tapOpensTheMenuByTheIconSideAndItsEntriesLeadToToastSubmenuOrIcon() throws Exception {
        launch();
        login();
        waitFor(() -> icon() != null);
        assertEquals(R.drawable.jh_float_logo, logoRes(icon()));

        // Icon on the left: the menu opens rightwards, logo first, one entry per item.
        tap(icon());
        assertNull(icon());
        FloatMenuView menu = menu();
        // One child per menu item in the float data: three here.
        assertEquals(3, ((ViewGroup) menu.findViewById(R.id.jh_content)).getChildCount());
        assertTrue(menu.getChildAt(0) instanceof ImageView);

        clickMenu("News");
        // News shows a toast and leaves the menu open.
        assertEquals("暂未开放，敬请期待~", ShadowToast.getTextOfLatestToast());
        assertNotNull(menu());

        clickMenu("Account");
        // Account closes the menu and opens a two-tab submenu with the first tab selected and the
        // account page loaded.
        assertNull(menu());
        assertEquals(List.of("Account", "Coupons"), List.of(tabs().get(0).getText().toString(), tabs().get(1).getText().toString()));
        assertEquals(0, selected(tabs()));
        assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("page/account.html"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page().getSettings().getMixedContentMode());
        // Clicking a tab selects it and loads its own page into the same WebView.
        tabs().get(1).performClick();
        assertEquals(1, selected(tabs()));
        assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("page/coupon.html"));

        // Closing the submenu brings the icon back; the logo closes the menu the same way.
        submenu().findViewById(R.id.jh_submenu_close).performClick();
        assertNull(submenu());
        tap(icon());
        menu().getChildAt(0).performClick();
        assertNull(menu());
        assertNotNull(icon());

        // Docked on the right, the menu opens leftwards with the logo last.
        drag(icon(), 5, DensityUtil.getScreenWidth() - 5, 300);
        tap(icon());
        // Docked on the right, the logo moves to index 1, after the content.
        assertTrue(menu().getChildAt(1) instanceof ImageView);
    }

    @Test
    public void withNoContentATapLeavesTheFloatAsHidingTheMenuDoes() throws Exception {
        // With null content, a tap opens no menu and the icon stays.
        floatData().add("content", JsonNull.INSTANCE);
        launch();
        login();
        waitFor(() -> icon() != null);
        tap(icon());
        assertNotNull(icon());
        assertNull(menu());
    }

    @Test
    public void anActivityStartedAfterTheFirstFinishedShowsTheFloatAndMenuInItsOwnWindow() throws Exception {
        launch();
        login();
        waitFor(() -> icon() != null);
        // Finishes the first activity through its controller before the second launch and login.
        session.controller.pause().stop().destroy();
        launch();
        login();
        waitFor(() -> icon() != null);
        // Both windows hang on the new activity's window token, not the finished one's.
        IBinder token = activity.getWindow().getAttributes().token;
        assertSame(token, params(icon()).token);
        tap(icon());
        assertSame(token, params(menu()).token);
    }

    @Test
    public void dragDocksAtTheNearerEdgeIdleSleepsAndATouchWakes() throws Exception {
        launch();
        login();
        waitFor(() -> icon() != null);
        int width = DensityUtil.getScreenWidth();

        // The drop point picks the edge: 60% of the width docks right at x = width, and 40% docks
        // left at x = 0.
        drag(icon(), 5, width * 0.6f, 700);
        assertEquals(width, params(icon()).x);
        drag(icon(), width - 5, width * 0.4f, 700);
        assertEquals(0, params(icon()).x);

        // Half of the 6 s: half-transparent; the end: partly off the left edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // At 2.9 s the icon is still fully opaque; at 3.1 s its alpha is 0.5, with no scroll yet.
        assertEquals(1f, params(icon()).alpha, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0.5f, params(icon()).alpha, 0f);
        assertEquals(0, icon().getScrollX());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // At 6.1 s the icon is scrolled 20 dp, partly past the left edge.
        assertEquals(DensityUtil.dip2px(20), icon().getScrollX());

        // A touch down restores full alpha and scroll 0 at once.
        touch(icon(), MotionEvent.ACTION_DOWN, 5, 700);
        assertEquals(1f, params(icon()).alpha, 0f);
        assertEquals(0, icon().getScrollX());

        // Dragged on to the right and down, the menu opened; rotation closes it and puts the icon back.
        touch(icon(), MotionEvent.ACTION_MOVE, width - 5, 900);
        touch(icon(), MotionEvent.ACTION_UP, width - 5, 900);
        assertEquals(width, params(icon()).x);
        tap(icon());
        // The landscape qualifier plus onConfigurationChanged simulate a rotation. The icon stays
        // on the right and returns to the default height from FloatConfig.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertNull(menu());
        assertEquals(DensityUtil.getScreenWidth(), params(icon()).x);
        assertEquals(DensityUtil.dip2px(new FloatConfig().getDefOffsetY(activity)), params(icon()).y);
    }

    @Test
    public void withEnableTwoAFlipHidesTheFloatWithTipsOrAtOnceAndShowsItAgain() throws Exception {
        // enable 2 turns on hiding the float by flipping the device.
        floatData().addProperty("enable", 2);
        launch();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // The gravity sensor is registered before login, ahead of the float showing.
        shadowOf(sensors).addSensor(gravity);
        login();
        waitFor(() -> icon() != null);
        // A flip is face down (z = -9.8) followed by face up (z = 9.8), each stamped with the
        // current elapsed time.
        Runnable flip = () -> {
            for (float z : new float[]{-9.8f, 9.8f}) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                        .setValues(new float[]{0, 0, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            }
        };

        // Face up alone does nothing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[]{0, 0, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // A face-up reading with no face-down before it opens no tips dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof FlipTipsAnimationDialog);

        flip.run();
        idle(10);
        Dialog tips = ShadowDialog.getLatestDialog();
        // The flip shows the tips dialog while the icon stays until the user confirms.
        assertTrue(tips instanceof FlipTipsAnimationDialog && tips.isShowing());
        assertNotNull(icon());
        tips.findViewById(R.id.jh_flip_confirm).performClick();
        assertFalse(tips.isShowing());
        assertNull(icon());

        // Flipping again while the float is hidden shows it again.
        flip.run();
        waitFor(() -> icon() != null);

        // "Do not remind me": hidden now, and at once on the next flip.
        flip.run();
        idle(10);
        tips = ShadowDialog.getLatestDialog();
        ((CheckBox) tips.findViewById(R.id.jh_flip_no_remind)).setChecked(true);
        // Confirming with "do not remind" checked hides the icon and stores NO_SHOW_FLIP_TIPS as
        // true.
        tips.findViewById(R.id.jh_flip_confirm).performClick();
        assertNull(icon());
        assertTrue(SharedPreferencesHelper.getBoolean("NO_SHOW_FLIP_TIPS"));
        flip.run();
        waitFor(() -> icon() != null);
        // From now on a flip hides the icon at once, and the latest dialog is still the old tips,
        // so no new dialog opened.
        flip.run();
        idle(10);
        assertNull(icon());
        assertTrue(ShadowDialog.getLatestDialog() == tips);
    }

    @Test
    public void pagesOpenTheCouponAndLogOutFromTheAccountPage() throws Exception {
        launch();
        login();
        waitFor(() -> icon() != null);
        tap(icon());
        clickMenu("Service");
        // The Service entry opens a submenu with one tab.
        assertEquals(1, tabs().size());

        // A page's showCoupon: the submenu on the coupon child (item 2).
        call(page(), "showCoupon");
        // showCoupon reopens the submenu with two tabs and the coupon tab selected; neither the
        // icon nor the menu is shown.
        waitFor(() -> submenu() != null && tabs().size() == 2);
        assertEquals(1, selected(tabs()));
        assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith("page/coupon.html"));
        assertNull(icon());
        assertNull(menu());

        // The account page's logout goes through the float menu's logout listener.
        call(page(), "logout");
        // The page's logout sends OnLogout "succeed" and removes both the submenu and the icon.
        waitFor(() -> !messages("OnLogout").isEmpty());
        assertEquals("succeed", messages("OnLogout").get(0));
        assertNull(submenu());
        assertNull(icon());

        // A finished account deletion logs out too.
        new AccountDeleteJsImpl(activity).postMessage("{\"funName\":\"deleteAccountFinish\"}");
        waitFor(() -> messages("OnLogout").size() == 2);
        assertEquals("succeed", messages("OnLogout").get(1));
    }
}
