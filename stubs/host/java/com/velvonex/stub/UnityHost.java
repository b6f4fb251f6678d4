package com.velvonex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanmera.kp.HmlMainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start example: a stand-in for Unity (the host) and its player. Under Robolectric it starts the SDK server
 * stand-in, launches HmlMainActivity and makes the calls that the game's scripts make in one session, printing each
 * message sent to Unity and each dialog it sees. Inputs: -Daccount, -Dpassword, -Dproduct, -Dprice.
 * Run: mvn -q test -Dtest=UnityHost
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private final List<Dialog> mSeenDialogs = new ArrayList<>();

    @Test
    public void play() throws Exception {
        String account = System.getProperty("account", "player1");
        String password = System.getProperty("password", "secret");
        String product = System.getProperty("product", "1001");
        int price = Integer.parseInt(System.getProperty("price", "600"));
        SdkServer server = new SdkServer().start(SdkServer.PORT);
        try {
            HmlMainActivity activity = Robolectric.buildActivity(HmlMainActivity.class).setup().get();
            System.out.println("Unity -> initSDK (from onCreate)");
            waitFor(() -> hasMessage("OnInitSdk") || visibleDialog() != null);
            Dialog agreement = visibleDialog();
            if (agreement != null) {
                System.out.println("Player agrees");
                WebView page = find(agreement.getWindow().getDecorView(), WebView.class);
                Object bridge = shadowOf(page).getJavascriptInterface("unionMessage");
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "{\"funName\":\"agree\"}");
            }
            waitFor(() -> hasMessage("OnInitSdk"));

            System.out.println("Unity -> login");
            HmlMainActivity.login();
            waitFor(() -> visibleDialog() != null);
            View login = visibleDialog().getWindow().getDecorView();
            List<EditText> fields = findAll(login, EditText.class, new ArrayList<>());
            fields.get(0).setText(account);
            fields.get(1).setText(password);
            System.out.println("Player types " + account + " and logs in");
            clickText(login, "登录");
            waitFor(() -> hasMessage("OnLogin"));
            String loginMessage = lastMessage("OnLogin");
            JsonObject tokens = server.exchangeAuthorizeCode(
                    new JSONObject(loginMessage.substring(loginMessage.indexOf('{'), loginMessage.lastIndexOf('}') + 1))
                            .getString("authorize_code"));
            System.out.println("Game server exchanged the code: " + tokens);

            System.out.println("Unity -> loginRsp");
            HmlMainActivity.loginRsp(tokens.get("access_token").getAsString(), tokens.get("user_id").getAsString(),
                    tokens.get("unique_id").getAsString());
            System.out.println("Unity -> uploadUserData (role login)");
            long now = System.currentTimeMillis() / 1000;
            HmlMainActivity.uploadUserData(2, "1", "S1", "r1", "Hero", 10, 0, 0, 1000, 0, "1", "", now, now, 0);
            idle(500);

            System.out.println("Unity -> orderPay " + product + " for " + price);
            HmlMainActivity.orderPay("cp-" + now, "Gems", product, "A pack of gems", 1, price, "", "", 0);
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent payPage = shadowOf(activity).getNextStartedActivity();
            System.out.println("Pay page opened: " + payPage.getData());

            System.out.println("Unity -> exit");
            HmlMainActivity.exit();
            waitFor(() -> visibleDialog() != null);
            System.out.println("Player confirms the exit");
            clickText(visibleDialog().getWindow().getDecorView(), "退出游戏");
            waitFor(() -> hasMessage("OnExit"));
            System.out.println("Activity finishing: " + activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    private static boolean hasMessage(String method) {
        return lastMessage(method) != null;
    }

    private static String lastMessage(String method) {
        String found = null;
        for (String message : UnityPlayer.getMessages()) {
            if (message.contains("." + method + "(")) {
                found = message;
            }
        }
        return found;
    }

    private Dialog visibleDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void printNewDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!mSeenDialogs.contains(dialog)) {
                mSeenDialogs.add(dialog);
                StringBuilder texts = new StringBuilder();
                for (TextView view : findAll(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
                    texts.append(" [").append(view.getText()).append(']');
                }
                System.out.println("Dialog shown: " + dialog.getClass().getSimpleName() + texts);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing came in time");
            }
            idle(20);
        }
        printNewDialogs();
    }

    private void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        printNewDialogs();
    }

    private static void clickText(View root, String text) {
        for (TextView view : findAll(root, TextView.class, new ArrayList<>())) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static <T> T find(View root, Class<T> type) {
        List<T> all = findAll(root, type, new ArrayList<>());
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T> List<T> findAll(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                findAll(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
