package com.velvonex.base.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velvonex.base.bean.Role;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.stub.SdkServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseJsImplTest {
    private Activity activity;
    private final List<String> closed = new ArrayList<>();
    private ShadowWebView page;
    private BaseJsImpl bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppManager.getInstance().setContext(activity);
        SimpleWebView webView = new SimpleWebView(activity);
        webView.addJsInterface(new IJsWindow() {
            @Override
            public void close() {
                closed.add("closed");
            }
        });
        page = shadowOf((android.webkit.WebView) webView.getView());
        bridge = (BaseJsImpl) page.getJavascriptInterface("unionMessage");
    }

    /**
     * What the page does: one call of the bridge's entry, handled on the main thread.
     */
    private void call(String message) {
        bridge.postMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knownFunctions() {
        call("{\"funName\":\"openApp\",\"data\":{\"url\":\"xcg://open?gift_id=5\"}}");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("xcg://open?gift_id=5", intent.getDataString());

        Role role = new Role();
        role.setRoleId("role-7");
        RoleManager.getInstance().setRole(role);
        call("{\"funName\":\"sendRoleInfo\",\"data\":{\"callback\":\"onRole\"}}");
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onRole(\"{") && script.contains("role-7"));

        assertTrue(closed.isEmpty());
        call("{\"funName\":\"close\"}");
        assertEquals(1, closed.size());
    }

    @Test
    public void unknownFunctionsAndBadMessagesDoNothing() {
        call("{\"funName\":\"noSuchFunction\",\"data\":{\"callback\":\"cb\"}}");
        call("not json");
        call("{\"data\":{}}");
        assertTrue(closed.isEmpty());
        assertNull(page.getLastEvaluatedJavascript());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sendRequestAnswersWithTheServersDataOrItsMessage() throws Exception {
        SdkServer server = new SdkServer().start(SdkServer.PORT);
        try {
            String token = server.signIn("page", "pw").get("access_token").getAsString();
            call("{\"funName\":\"sendRequest\",\"data\":{\"uri\":\"h5/task\",\"callback\":\"onTask\","
                    + "\"body\":{\"token\":\"" + token + "\",\"level\":5}}}");
            waitForScript("onTask(");
            assertTrue(page.getLastEvaluatedJavascript().contains(token));
            assertEquals("5", server.received("h5/task").get(0).get("level").getAsString());

            call("{\"funName\":\"sendRequest\",\"data\":{\"uri\":\"h5/task\",\"callback\":\"onFail\",\"body\":{}}}");
            waitForScript("onFail(");
            assertEquals("onFail(\"invalid access token\")", page.getLastEvaluatedJavascript());
        } finally {
            server.stop();
        }
    }

    private void waitForScript(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (page.getLastEvaluatedJavascript() == null
                || !page.getLastEvaluatedJavascript().startsWith(prefix))) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page.getLastEvaluatedJavascript().startsWith(prefix));
    }

    @Test
    public void onCallbackReachesTheWebView() {
        bridge.onCallback("cb", "say \"hi\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb(\"say \\\"hi\\\"\")", page.getLastEvaluatedJavascript());
        bridge.onCallback("cb", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb(null)", page.getLastEvaluatedJavascript());
        bridge.onCallback("", "ignored");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cb(null)", page.getLastEvaluatedJavascript());
    }
}
