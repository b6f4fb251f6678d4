/*
 * Keeps one repeating timer that sends game-time heartbeats for the latest logged-in user.
 * startGameTimeHeartBeat stores the token, login time and flags, then getUserInfo loads the user
 * from UserDao and decides whether schedule runs. schedule sets the started flag and starts the
 * timer. stopGameTimeHeartbeat cancels that timer and clears the flag, so a later start can run
 * again.
 */
package com.velvonex.core.heartbeat;

import android.content.Context;

import com.velvonex.base.bean.User;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.MD5Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 游戏时长心跳包定时任务
 */
public class GameTimeHeartbeatTask {
    private static GameTimeHeartbeatTask gameTimeHeartbeatTask;
    private Timer mTimer;
    private Context mContext;
    private int mLoginTime;
    /**
     * Set only once a timer is really created, so a start refused for a missing user or a bad
     * interval can be retried.
     */
    private boolean isHeartbeatStarted = false;
    private String mAccessToken;
    private int mIsAdult;
    private int mPlayerDuration;

    private GameTimeHeartbeatTask() {
    }

    /**
     * 获取单例对象
     */
    public static GameTimeHeartbeatTask getInstance() {
        if (null == gameTimeHeartbeatTask) {
            gameTimeHeartbeatTask = new GameTimeHeartbeatTask();
        }
        return gameTimeHeartbeatTask;
    }

    /**
     * 开启游戏时长心跳包，已开启时不重复开启
     */
    public void startGameTimeHeartBeat(Context context, UserInfo userInfo, int isAdult, int playerDuration) {
        Log.d("GameTimeHeartbeatTask startGameTimeHeartbeat");
        // A repeated start returns before any field changes, so the running timer keeps the first
        // call's token and flags.
        if (isHeartbeatStarted) {
            return;
        }
        mContext = context;
        mAccessToken = userInfo.getAccessToken();
        mLoginTime = userInfo.getLoginTime();
        mIsAdult = isAdult;
        mPlayerDuration = playerDuration;
        getUserInfo();
    }

    private void getUserInfo() {
        User user = UserDao.getInstance().getLatestLoginUser(0);
        if (user == null) {
            Log.e("获取用户信息失败, 无法开启心跳包");
            return;
        }
        // With mIsAdult 0 the heartbeat runs for any user; otherwise only a stored age under 18
        // schedules it, e.g. 17 does and 18 does not.
        if (mIsAdult == 0) {
            schedule(user);
        } else {
            if (user.getAge() < 18) {
                schedule(user);
            }
        }
    }

    private void schedule(final User user) {
        if (user.getInterval() <= 0) {
            Log.e("心跳包间隔为0, 无法设置定时器,不开启心跳包");
            return;
        }
        Log.d("GameTimeHeartbeatTask schedule");
        isHeartbeatStarted = true;
        // true makes the timer thread a daemon. The interval is multiplied by 1000L into a long of
        // milliseconds, so 30 becomes 30000 ms, with the first tick at once.
        mTimer = new Timer(true);
        //第一次延迟0秒，之后按用户信息中的间隔（秒）请求
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The signature is the MD5 of token plus login time, rebuilt from the fields on
                // every tick.
                HttpHelperUtils.sendHeartbeat(mContext, user, MD5Util.md5(mAccessToken + mLoginTime), mIsAdult, mPlayerDuration);
            }
        }, 0, user.getInterval() * 1000L);
    }

    /**
     * 结束定时任务
     */
    public void stopGameTimeHeartbeat() {
        if (mTimer != null) {
            Log.d("GameTimeHeartbeatTask stopHeartbeat");
            mTimer.cancel();
            mTimer = null;
            isHeartbeatStarted = false;
        }
    }
}
