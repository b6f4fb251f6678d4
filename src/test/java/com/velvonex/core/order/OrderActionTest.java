/*
 * Tests the OrderAction singleton's order polling and its one-off query against a local SdkServer.
 * setUp stores a pay config allowing two polls, signs in a buyer, and registers a PayListener that
 * writes each result into payResults in the order it arrives. addOrder creates an order on the
 * server, then hands it to OrderAction. server.markPaid makes chosen orders paid. Each test then
 * checks the listener results and the sdk/popup/list requests the server received. tearDown stops
 * polling before stopping the server.
 */
package com.velvonex.core.order;

import static com.velvonex.base.widget.dialog.UiTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.plugin.PluginManager;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.core.callback.PayListener;
import com.velvonex.stub.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderActionTest {
    private SdkServer server;
    private Activity activity;
    private String token;
    /**
     * Filled by the PayListener as "success <cp order id>" or "fail", so toString shows the exact
     * order of callbacks.
     */
    private final List<String> payResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new SdkServer().start(SdkServer.PORT);
        activity = activity();
        // The pay config is stored under the class name as key: at most 2 polls with an interval
        // of 1. An unpaid order is therefore failed after its second poll.
        SharedPreferencesHelper.save(ConfigInfo.PayConfigInfo.class.getName(),
                "{\"order_polling_times\":2,\"order_polling_interval\":1}");
        // One access token serves both to create orders and to query them.
        token = server.signIn("buyer", "secret").get("access_token").getAsString();
        PluginManager.getInstance().setPayListener(new PayListener() {
            @Override
            public void paySuccess(String orderId) {
                payResults.add("success " + orderId);
            }

            @Override
            public void payFail() {
                payResults.add("fail");
            }
        });
    }

    @After
    public void tearDown() {
        OrderAction.getInstance().stopPolling();
        server.stop();
    }

    /** An order created at the server stand-in as ChannelApi.pay does, then kept by OrderAction.addOrder. */
    private String addOrder(String cpOrderId) throws InterruptedException {
        Order order = new Order();
        order.setCpOrderId(cpOrderId);
        order.setProductId("gem_60");
        order.setMoney(600);
        List<JSONObject> created = new ArrayList<>();
        // createOrder answers through a callback, so waitFor blocks until the result arrives. The
        // server's order number is read from its "number" field.
        HttpHelperUtils.createOrder(token, order, result -> created.add(result.getData()));
        waitFor(() -> !created.isEmpty());
        order.setVelvonexOrderId(created.get(0).optString("number"));
        OrderAction.getInstance().addOrder(order);
        return order.getVelvonexOrderId();
    }

    @Test
    public void pollingReportsPaidOrdersAndFailsUnpaidOnesAfterTheLimit() throws Exception {
        addOrder("cp-unpaid");
        String paid = addOrder("cp-paid");
        server.markPaid(paid);
        UserInfo userInfo = new UserInfo();
        userInfo.setAccessToken(token);
        OrderAction.getInstance().startPolling(activity, userInfo);

        waitFor(() -> payResults.size() == 2);
        // The paid order succeeds on an early poll, while the unpaid one fails only after the poll
        // limit. Success reports the cp order id, not the server number.
        assertEquals("[success cp-paid, fail]", payResults.toString());
        // the pay-after pop layer, requested inside the window that addOrder opened
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Thanks for your purchase", text(ShadowDialog.getLatestDialog(), "jh_tips_title"));
        // Exactly one pop-layer request, of type "5", whose extend lists only the paid order's
        // server number.
        List<JsonObject> requests = server.received("sdk/popup/list");
        assertEquals(1, requests.size());
        assertEquals("5", requests.get(0).get("type").getAsString());
        assertEquals("{\"numbers\":[\"" + paid + "\"]}", requests.get(0).get("extend").getAsString());
        // nothing more once every order is settled
        Thread.sleep(1500);
        idle();
        assertEquals(2, payResults.size());
    }

    @Test
    public void queryOrderFindsAPaidOrderAndThePopLayerWindowCloses() throws Exception {
        // each order's window closes five minutes after addOrder
        for (int i = 1; i <= 2; i++) {
            String number = addOrder("cp-" + i);
            // Advancing the main looper by five minutes, before the order is paid, lets that
            // order's pop-layer window expire first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            server.markPaid(number);
            // two overlapping queries deliver the purchase once
            OrderAction.getInstance().queryOrder(activity, token);
            OrderAction.getInstance().queryOrder(activity, token);
            // Copied into a final local so the lambda can read the round number.
            int count = i;
            waitFor(() -> payResults.size() == count);
            assertEquals("success cp-" + i, payResults.get(i - 1));
        }
        Thread.sleep(500);
        idle();
        assertEquals("[success cp-1, success cp-2]", payResults.toString());
        // No pop-layer request at all, because each purchase was found after its window had
        // closed.
        assertEquals(0, server.received("sdk/popup/list").size());
    }
}
