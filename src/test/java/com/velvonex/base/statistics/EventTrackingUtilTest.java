/*
 * Checks that events saved through EventTrackingUtil are posted to a local SdkServer at
 * "sdk/event/upload". An event's row leaves the EventDao table once an upload is received, and a
 * row whose upload fails stays until the next one. Each test saves events and polls until the
 * server has recorded an upload and the table is empty. It then inspects the "events" JSON array
 * the server received. The server listens on the fixed SdkServer.PORT, so the failure test can
 * stop it and start a new one on the same port.
 */
package com.velvonex.base.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvonex.base.bean.User;
import com.velvonex.base.db.EventDao;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.utils.AppManager;
import com.velvonex.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingUtilTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        AppManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        server = new SdkServer().start(SdkServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 seconds, idling the main looper between 20 ms sleeps so callbacks posted
     * there run; the final assertion fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the events array of the upload at the given zero-based index among those received at
     * "sdk/event/upload".
     */
    private JsonArray uploaded(int upload) {
        return server.received("sdk/event/upload").get(upload).getAsJsonArray("events");
    }

    @Test
    public void savedEventReachesTheServerAndLeavesTheTable() throws Exception {
        User user = new User();
        user.setUserId("10086");
        // Saving a user first gives the event a uid to report.
        UserDao.getInstance().saveUser(user);

        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.addOrderResult("VX7", 1));
        // One upload must arrive and the table must end empty, showing that a received upload
        // deletes the saved row.
        waitFor(() -> server.received("sdk/event/upload").size() == 1 && EventDao.getInstance().queryAllEvent().isEmpty());

        JsonObject event = uploaded(0).get(0).getAsJsonObject();
        assertEquals("add_order_result", event.get("event").getAsString());
        assertEquals("VX7", event.getAsJsonObject("custom_field").get("order_id").getAsString());
        assertEquals(1, event.getAsJsonObject("custom_field").get("result").getAsInt());
        // the uid is the latest user's id
        assertEquals("10086", event.getAsJsonObject("data").get("uid").getAsString());
        // With addOrderResult the center's who is "sdk", while xcQueryOrderStatus in the next test
        // carries the "cp" passed to it.
        assertEquals("sdk", event.getAsJsonObject("center").get("who").getAsString());
    }

    @Test
    public void failedUploadKeepsTheEventForTheNextOne() throws Exception {
        // Stopping the server first makes the first upload attempt fail.
        server.stop();
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.xcQueryOrderStatus("cp", java.util.Arrays.asList("VX1", "VX2")));
        // the refused connection answers code 0: the row stays
        Thread.sleep(500);
        // The 500 ms sleep gives the failed attempt time to finish before the looper is idled and
        // the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, EventDao.getInstance().queryAllEvent().size());

        // A new server on the same port; saving another event starts an upload that carries the
        // kept row too.
        server = new SdkServer().start(SdkServer.PORT);
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.xcPayResult(0, "VX1", "timeout"));
        waitFor(() -> server.received("sdk/event/upload").size() == 1 && EventDao.getInstance().queryAllEvent().isEmpty());

        JsonArray events = uploaded(0);
        // Both events go in one upload, oldest first: the kept query-status event, then the pay
        // result.
        assertEquals(2, events.size());
        JsonObject kept = events.get(0).getAsJsonObject();
        assertEquals("xc_query_order_status", kept.get("event").getAsString());
        assertEquals("cp", kept.getAsJsonObject("center").get("who").getAsString());
        // order_ids is sent as a JSON array, not as a joined string.
        assertEquals("[\"VX1\",\"VX2\"]", kept.getAsJsonObject("custom_field").get("order_ids").toString());
        assertEquals("xc_pay_result", events.get(1).getAsJsonObject().get("event").getAsString());
    }
}
