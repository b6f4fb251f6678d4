/*
 * Sets up and tears down one Robolectric game session for the activity tests and offers helpers to
 * drive it. The constructor clears the static state of the listed SDK classes and of
 * HmlMainActivity, then starts the SdkServer. launch must come before login, windows and window,
 * which read controller. messages reads the calls recorded on UnityPlayer; waitFor and idle
 * advance the paused main looper while background work runs in real time. The view helpers walk
 * view trees depth first and send synthetic touch events.
 */
package com.lanmera.kp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.velvonex.core.account.LoginDialog;
import com.velvonex.stub.SdkServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the game-level tests share: the SDK as a fresh process has it, the server stand-in (agreement confirmation
 * off), HmlMainActivity launched and logged in as Unity does it, and Unity's messages.
 */
public class GameSession {
    public final SdkServer server;
    /**
     * Null until launch; close skips the activity lifecycle while it is still null.
     */
    public ActivityController<HmlMainActivity> controller;

    public GameSession() throws Exception {
        // Singletons outlive a test; each test starts as a fresh process would.
        for (String name : new String[]{"com.velvonex.api.ChannelApi", "com.velvonex.core.agreement.AgreementAction",
                "com.velvonex.core.order.OrderAction", "com.velvonex.core.heartbeat.GameTimeHeartbeatTask",
                "com.velvonex.core.account.AccountAction", "com.velvonex.base.plugin.PluginManager",
                "com.velvonex.base.utils.RoleManager", "com.velvonex.core.order.OrderPopupHelper",
                "com.velvonex.base.utils.MetaInfo", "com.velvonex.plugin.floatmenu.FloatViewManager",
                "com.velvonex.plugin.floatmenu.FloatViewModel", "com.velvonex.plugin.floatmenu.floatwindow.FloatIconManager",
                "com.velvonex.plugin.floatmenu.menu.FloatMenuManager", "com.velvonex.plugin.floatmenu.submenu.SubmenuManager",
                "com.velvonex.plugin.redenvelopefloat.RedEnvelopeFloatIconManager"}) {
            // Only static, non-final reference fields are nulled: final fields cannot be set this
            // way, and set(null, null) on a primitive field throws.
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // isInit is a primitive, so the loop above skips it and it is reset to false here.
        Field isInit = HmlMainActivity.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        HmlMainActivity.subscribeList = null;
        UnityPlayer.clearMessages();
        server = new SdkServer().start(SdkServer.PORT);
        // Agreement confirmation is turned off after the server starts, so a test that wants the
        // dialog turns it back on before launch.
        config("switch_info").addProperty("show_agreement_confirm", false);
    }

    /**
     * Tests change the server's config by editing the returned object before launch.
     */
    public JsonObject config(String part) {
        return server.data().getAsJsonObject("config").getAsJsonObject(part);
    }

    public void close() {
        if (controller != null) {
            // Runs the rest of the lifecycle in order, so the activity is destroyed before the
            // server stops.
            controller.pause().stop().destroy();
        }
        server.stop();
        // Glide keeps a static instance; tearing it down keeps it from carrying over into the next
        // test.
        Glide.tearDown();
    }

    /** Launches the activity, whose onCreate calls initSDK; waits for its answer or a dialog. */
    public HmlMainActivity launch() throws InterruptedException {
        // setup() drives create, start and resume, so initSDK has already been called when the
        // wait begins.
        controller = Robolectric.buildActivity(HmlMainActivity.class).setup();
        waitFor(() -> !messages("OnInitSdk").isEmpty() || visibleDialog() != null);
        return controller.get();
    }

    /** Types into the login dialog and presses its button. */
    public static void typeAndLogin(String account, String password) throws InterruptedException {
        waitFor(() -> visibleDialog() instanceof LoginDialog);
        View root = visibleDialog().getWindow().getDecorView();
        // Fields are taken in tree order: the first is the account and the second the password.
        List<EditText> fields = views(root, EditText.class);
        fields.get(0).setText(account);
        fields.get(1).setText(password);
        click(root, "登录");
    }

    /**
     * login through the dialog, the code exchanged as the game's server does, then loginRsp; answers the tokens
     * once the user is saved.
     */
    public JsonObject login(String account) throws Exception {
        // Counts the answers already present, so the new answer is read at that index even after
        // earlier logins.
        int answered = messages("OnLogin").size();
        HmlMainActivity.login();
        typeAndLogin(account, "secret");
        waitFor(() -> messages("OnLogin").size() > answered);
        JsonObject tokens = server.exchangeAuthorizeCode(
                new JSONObject(messages("OnLogin").get(answered)).getString("authorize_code"));
        HmlMainActivity.loginRsp(tokens.get("access_token").getAsString(), tokens.get("user_id").getAsString(),
                tokens.get("unique_id").getAsString());
        // Waits for the user/info request, and the short idle lets its reply be handled before the
        // tokens are returned.
        waitFor(() -> !server.received("sdk/user/info").isEmpty());
        idle(100);
        return tokens;
    }

    /** The messages sent to SDKGameObject.method, oldest first. */
    public static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        String prefix = "SDKGameObject." + method + "(";
        for (String message : UnityPlayer.getMessages()) {
            if (message.startsWith(prefix)) {
                // Keeps the text between the opening bracket and the last character, so
                // SDKGameObject.OnInitSdk(true) gives true.
                found.add(message.substring(prefix.length(), message.length() - 1));
            }
        }
        return found;
    }

    public static Dialog visibleDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so an older dialog still showing behind a dismissed
        // newer one gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 15 s; each round sleeps 20 ms and runs the queued main-looper tasks
        // before checking again.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            idle(20);
        }
    }

    public static void idle(long millis) throws InterruptedException {
        // The real sleep lets the server and background threads make progress, and idle then runs
        // whatever they posted to the paused main looper.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            // Matches the whole text exactly and clicks the first match in depth-first order;
            // buttons count because they are TextViews.
            if (text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    public static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order: a matching root comes before its children, so the list follows the layout
        // tree.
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

    /** The views added to the activity's window manager (the floats), besides the activity's own window. */
    public List<View> windows() {
        // Lists the views added with addView to the activity's window manager.
        ShadowWindowManagerImpl windowManager = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The first float window of this type, or null. */
    public <T> T window(Class<T> type) {
        for (View view : windows()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    public static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static void tap(View view) {
        // Down and up at the same point, with no move between them.
        touch(view, MotionEvent.ACTION_DOWN, 5, 300);
        touch(view, MotionEvent.ACTION_UP, 5, 300);
    }

    public static void drag(View view, float fromX, float toX, float y) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        // A single move event covers the whole distance.
        touch(view, MotionEvent.ACTION_MOVE, toX, y);
        touch(view, MotionEvent.ACTION_UP, toX, y);
    }
}
