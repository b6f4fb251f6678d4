/*
 * Drives BaseJsImpl, the object SimpleWebView registers under "unionMessage", by posting JSON
 * messages as a page would and reading what the Robolectric WebView shadow records. Each message
 * names a function in funName with arguments in data. The outcome shows up as a callback script
 * evaluated on the page, a started activity, or a call of the close listener. The request test
 * signs in on an SdkServer at the fixed port and polls the main looper until the callback script
 * arrives.
 */
package com.velvonex.base.webview;

import static com.velvonex.base.widget.dialog.UiTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velvonex.base.bean.Role;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.stub.SdkServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BaseJsImplTest {
    private Activity activity;
    /**
     * Counts calls of the close listener handed to addJsInterface.
     */
    private int closed;
    private ShadowWebView page;
    private BaseJsImpl bridge;

    @Before
    public void setUp() {
        activity = activity();
        SimpleWebView webView = new SimpleWebView(activity);
        webView.addJsInterface(() -> closed++);
        page = shadowOf((android.webkit.WebView) webView.getView());
        // Taken from the shadow under the page's name, so the tests call the same instance the web
        // view holds.
        bridge = (BaseJsImpl) page.getJavascriptInterface("unionMessage");
    }

    /** What the page does: one call of the bridge's entry, run on the main thread. */
    private void call(String message) {
        bridge.postMessage(message);
        idle();
    }

    private String script() {
        // String.valueOf turns a missing script into "null", so the startsWith and contains checks
        // do not throw.
        return String.valueOf(page.getLastEvaluatedJavascript());
    }

    @Test
    public void knownFunctions() {
        call("{\"funName\":\"openApp\",\"data\":{\"url\":\"xcg://open?gift_id=5\"}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("xcg://open?gift_id=5", intent.getDataString());

        Role role = new Role();
        role.setRoleId("role-7");
        RoleManager.getInstance().setRole(role);
        // sendRoleInfo passes the current RoleManager role as a JSON string argument to the named
        // callback.
        call("{\"funName\":\"sendRoleInfo\",\"data\":{\"callback\":\"onRole\"}}");
        assertTrue(script(), script().startsWith("onRole(\"{") && script().contains("role-7"));

        assertEquals(0, closed);
        call("{\"funName\":\"close\"}");
        assertEquals(1, closed);
    }

    @Test
    public void unknownFunctionsAndBadMessagesDoNothing() {
        // An unknown function, text that is not JSON and a message without funName must each leave
        // the page, the activity and the listener untouched.
        call("{\"funName\":\"noSuchFunction\",\"data\":{\"callback\":\"cb\"}}");
        call("not json");
        call("{\"data\":{}}");
        assertEquals(0, closed);
        assertNull(page.getLastEvaluatedJavascript());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendRequestAnswersWithTheServersDataOrItsMessage() throws Exception {
        SdkServer server = new SdkServer().start(SdkServer.PORT);
        try {
            // The signed-in token goes in the request body; the callback's argument carries it
            // back, and the server records level 5.
            String token = server.signIn("page", "pw").get("access_token").getAsString();
            call("{\"funName\":\"sendRequest\",\"data\":{\"uri\":\"h5/task\",\"callback\":\"onTask\","
                    + "\"body\":{\"token\":\"" + token + "\",\"level\":5}}}");
            waitFor(() -> script().startsWith("onTask("));
            assertTrue(script().contains(token));
            assertEquals("5", server.received("h5/task").get(0).get("level").getAsString());

            // An empty body has no token, so the callback gets the server's error message instead
            // of data.
            call("{\"funName\":\"sendRequest\",\"data\":{\"uri\":\"h5/task\",\"callback\":\"onFail\",\"body\":{}}}");
            waitFor(() -> script().startsWith("onFail("));
            assertEquals("onFail(\"invalid access token\")", script());
        } finally {
            server.stop();
        }
    }

    @Test
    public void onCallbackReachesTheWebView() {
        // The value is passed as a quoted JS string with inner quotes escaped: say "hi" becomes
        // "say \"hi\"".
        bridge.onCallback("cb", "say \"hi\"");
        idle();
        assertEquals("cb(\"say \\\"hi\\\"\")", script());
        // A null value is passed as bare null, and an empty callback name sends nothing, so the
        // last script stays cb(null).
        bridge.onCallback("cb", null);
        bridge.onCallback("", "no callback named: nothing sent");
        idle();
        assertEquals("cb(null)", script());
    }
}
