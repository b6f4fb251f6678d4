/*
 * Tests the shared GameTimeHeartbeatTask singleton against a local SdkServer that is started fresh
 * for each test. Each test first stores a user row through UserDao with an age and an interval. It
 * then starts the heartbeat with a UserInfo and reads back the JSON bodies the server received at
 * sdk/heartbeat. The task instance outlives each test, so tearDown stops it before stopping the
 * server. Otherwise a heartbeat still running would carry into the next test, where a start while
 * running is ignored.
 */
package com.velvonex.core.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velvonex.base.bean.User;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.MD5Util;
import com.velvonex.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTimeHeartbeatTaskTest {
    private SdkServer server;
    private Context context;
    /**
     * A singleton, so its running state is shared by both tests; only stopGameTimeHeartbeat in
     * tearDown resets it.
     */
    private final GameTimeHeartbeatTask task = GameTimeHeartbeatTask.getInstance();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().setContext(context);
        server = new SdkServer().start(SdkServer.PORT);
    }

    @After
    public void tearDown() {
        task.stopGameTimeHeartbeat();
        server.stop();
    }

    /**
     * Always writes user "9" with token "tk". When the row exists it is updated, so calling this
     * twice in one test changes the same user's age and interval instead of adding a second row.
     */
    private static void saveUser(int age, int interval) {
        User user = new User();
        user.setUserId("9");
        user.setAccessToken("tk");
        user.setAge(age);
        user.setInterval(interval);
        if (UserDao.getInstance().hasUser("9")) {
            UserDao.getInstance().updateUser(user);
        } else {
            UserDao.getInstance().saveUser(user);
        }
    }

    /**
     * The login time feeds the heartbeat's sign: token "tk" with login time 100 gives
     * md5("tk100").
     */
    private static UserInfo login(int loginTime) {
        UserInfo userInfo = new UserInfo();
        userInfo.setAccessToken("tk");
        userInfo.setUserId("9");
        userInfo.setLoginTime(loginTime);
        return userInfo;
    }

    private List<JsonObject> beats() {
        return server.received("sdk/heartbeat");
    }

    /**
     * Polls every 20 ms for up to 10 s and returns as soon as the count is reached. It then
     * asserts, so a timeout fails the test instead of hanging it.
     */
    private void waitForBeats(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (beats().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(beats().size() >= count);
    }

    @Test
    public void signedHeartbeatAtTheUsersIntervalUntilStopped() throws Exception {
        saveUser(25, 1);
        long start = System.currentTimeMillis();
        // The third argument is the adult-rule flag (off here) and the fourth is sent back as
        // player_duration.
        task.startGameTimeHeartBeat(context, login(100), 0, 90);
        // a start while running is ignored
        task.startGameTimeHeartBeat(context, login(5), 0, 30);
        waitForBeats(2);
        // With interval 1, two beats can't arrive within 900 ms, so the beats are spaced by the
        // stored interval and not sent back to back.
        assertTrue(System.currentTimeMillis() - start >= 900);
        for (JsonObject beat : beats().subList(0, 2)) {
            // Every beat is signed with login time 100 from the first start, proving the second
            // start with login time 5 had no effect.
            assertEquals(MD5Util.md5("tk100"), beat.get("sign").getAsString());
            assertEquals("tk", beat.get("access_token").getAsString());
            assertEquals("9", beat.get("user_id").getAsString());
            // is_adult carries the flag passed to start (0 here), not the stored age of 25; the
            // second test sends 1 with the flag on.
            assertEquals(0, beat.get("is_adult").getAsInt());
            assertEquals(90, beat.get("player_duration").getAsInt());
        }

        task.stopGameTimeHeartbeat();
        // The 300 ms lets a beat already in flight land before the count is taken. The 1300 ms
        // that follows is longer than one interval, so any further beat would change the count.
        Thread.sleep(300);
        int sent = beats().size();
        Thread.sleep(1300);
        assertEquals(sent, beats().size());
    }

    @Test
    public void adultRuleAndZeroInterval() throws Exception {
        // with the adult rule on, an adult gets no heartbeat (so the next start is not ignored), a minor does
        saveUser(25, 1);
        // Adult rule on and age 25: no heartbeat is scheduled, so the start just below takes
        // effect.
        task.startGameTimeHeartBeat(context, login(1), 1, 90);
        saveUser(15, 1);
        task.startGameTimeHeartBeat(context, login(2), 1, 60);
        waitForBeats(1);
        // The first beat is signed with login time 2, which shows that only the minor's start was
        // scheduled.
        assertEquals(MD5Util.md5("tk2"), beats().get(0).get("sign").getAsString());
        assertEquals(1, beats().get(0).get("is_adult").getAsInt());
        assertEquals(60, beats().get(0).get("player_duration").getAsInt());
        task.stopGameTimeHeartbeat();
        Thread.sleep(300);
        // Baseline count, so the second half of the test looks only at beats sent after this
        // point.
        int sent = beats().size();

        // interval 0: not scheduled, a later start can retry
        saveUser(15, 0);
        // Interval 0 schedules nothing, so the next start with interval 1 is not ignored.
        task.startGameTimeHeartBeat(context, login(3), 0, 10);
        saveUser(15, 1);
        task.startGameTimeHeartBeat(context, login(4), 0, 20);
        waitForBeats(sent + 1);
        // The first new beat, at index sent, comes from the start with login time 4 and duration
        // 20.
        assertEquals(MD5Util.md5("tk4"), beats().get(sent).get("sign").getAsString());
        assertEquals(20, beats().get(sent).get("player_duration").getAsInt());
    }
}
