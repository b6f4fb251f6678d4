/*
 * Tests AccountAction.saveAccountInfo, which asks the SdkServer for the profile behind a token,
 * fills a User, stores it through UserDao and reports it through a callback. It also tests
 * getThirdAccountList, which reads the third_account table unless the Xingchen login switch or
 * channel rules it out. MetaInfo's cached channelId is set by reflection to reach the Xingchen
 * channel and is cleared in tearDown so the next test reads the manifest again. Each save waits on
 * the main looper until exactly one answer has arrived.
 */
package com.velvonex.core.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.bean.User;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.db.DBHelper;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.MetaInfo;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.stub.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountActionTest {
    private SdkServer server;
    /**
     * Receives each callback value; save clears it before every call.
     */
    private final List<User> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        server = new SdkServer().start(SdkServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Puts back the manifest channel, so a test that set 800 does not affect the next one.
        setChannelId(null);
    }

    /** MetaInfo keeps the manifest's channel id once read; the Xingchen channel is 800. */
    private static void setChannelId(String channelId) throws Exception {
        Field field = MetaInfo.class.getDeclaredField("channelId");
        field.setAccessible(true);
        field.set(null, channelId);
    }

    private void save(String accessToken, String userId) throws InterruptedException {
        UserInfo userInfo = new UserInfo();
        userInfo.setAccessToken(accessToken);
        userInfo.setUserId(userId);
        answers.clear();
        AccountAction.getInstance().saveAccountInfo(RuntimeEnvironment.getApplication(), userInfo, answers::add);
        // Runs the main looper and sleeps 20 ms at a time, for up to 10 seconds, until the
        // callback fires, then requires exactly one answer.
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, answers.size());
    }

    @Test
    public void knownTokenFillsAndStoresTheUser() throws Exception {
        // The server's profile is edited before sign-in, so the user read for the token carries
        // these values.
        server.data().getAsJsonObject("user_profile").addProperty("age", 16);
        server.data().getAsJsonObject("user_profile").addProperty("interval", 30);
        // a user with no phone number is kept with an empty one
        server.data().getAsJsonObject("user_profile").remove("phone_number");
        JsonObject login = server.signIn("alice", "secret");
        String token = login.get("access_token").getAsString();
        String userId = login.get("user_id").getAsString();

        save(token, userId);
        User user = answers.get(0);
        assertEquals(userId, user.getUserId());
        assertEquals(token, user.getAccessToken());
        assertEquals("alice", user.getUserName());
        assertEquals(16, user.getAge());
        assertEquals(30, user.getInterval());
        assertEquals("", user.getPhoneNumber());
        assertEquals(1, user.getAuthIdentity());
        // outside the Xingchen channel the type is forced to 2 (the server says 1)
        assertEquals(2, user.getUserType());
        // The auth identity is also saved in preferences under AUTH_IDENTITY.
        assertEquals(1, SharedPreferencesHelper.getInt("AUTH_IDENTITY"));

        // The stored row has the name and interval from the profile, not only the token and id.
        User stored = UserDao.getInstance().getLatestLoginUser(0);
        assertEquals("alice", stored.getUserName());
        assertEquals(30, stored.getInterval());

        // on the Xingchen channel the type keeps the default; the same user stays one row
        setChannelId("800");
        save(token, userId);
        assertEquals(0, answers.get(0).getUserType());
        // No second user exists after saving the same user twice.
        assertNull(UserDao.getInstance().getLatestLoginUser(1));
    }

    @Test
    public void refusedTokenStoresIdAndTokenAndAnswersNull() throws Exception {
        // The server refuses the token: the callback gets null, yet the given id and token are
        // stored, with no name.
        save("no-such-token", "42");
        assertNull(answers.get(0));
        User stored = UserDao.getInstance().getLatestLoginUser(0);
        assertEquals("42", stored.getUserId());
        assertEquals("no-such-token", stored.getAccessToken());
        assertNull(stored.getUserName());
    }

    @Test
    public void thirdAccountListBranches() throws Exception {
        AccountAction accountAction = AccountAction.getInstance();
        // empty table
        assertNull(accountAction.getThirdAccountList());

        ContentValues row = new ContentValues();
        row.put("user_id", "7");
        row.put("user_name", "bob");
        row.put("access_token", "t7");
        // A row inserted straight into the table is what getThirdAccountList returns.
        DBHelper.getInstance().getWritableDatabase().insert("third_account", null, row);
        assertEquals("bob", accountAction.getThirdAccountList().get(0).getUserName());
        assertEquals(1, accountAction.getThirdAccountList().size());

        // Xingchen login switched on
        SharedPreferencesHelper.save(ConfigInfo.SwitchInfo.class.getName(), "{\"switch_xingchen_login\":true}");
        assertNull(accountAction.getThirdAccountList());
        SharedPreferencesHelper.save(ConfigInfo.SwitchInfo.class.getName(), "{\"switch_xingchen_login\":false}");
        assertFalse(accountAction.getThirdAccountList().isEmpty());

        // the Xingchen channel never lists them
        setChannelId("800");
        assertNull(accountAction.getThirdAccountList());
    }
}
