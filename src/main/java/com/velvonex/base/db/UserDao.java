/*
 * Singleton over the user table, with one row per user id that holds the user as Gson JSON and a
 * login_time stamp. toValues sets that stamp on every save or update. getLatestLoginUser ranks
 * rows by the stamp, so the user saved or updated most recently comes first.
 */
package com.velvonex.base.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.velvonex.base.bean.User;

/**
 * 用户表的读写，每个用户 id 一行
 */
public class UserDao {
    private static UserDao mUserDao;
    private final Gson mGson = new Gson();

    private UserDao() {
    }

    public static synchronized UserDao getInstance() {
        if (mUserDao == null) {
            mUserDao = new UserDao();
        }
        return mUserDao;
    }

    public boolean hasUser(String userId) {
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().query(DBHelper.TABLE_USER, new String[]{"user_id"},
                "user_id = ?", new String[]{userId}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    /**
     * 新增用户，登录时间记为当前时间
     */
    public void saveUser(User user) {
        ContentValues values = toValues(user);
        // user_id is set only for the insert; updateUser matches on it instead. If the id already
        // exists, the primary key rejects the insert and the existing row is left unchanged.
        values.put("user_id", user.getUserId());
        DBHelper.getInstance().getWritableDatabase().insert(DBHelper.TABLE_USER, null, values);
    }

    /**
     * 更新用户，登录时间记为当前时间
     */
    public void updateUser(User user) {
        DBHelper.getInstance().getWritableDatabase().update(DBHelper.TABLE_USER, toValues(user),
                "user_id = ?", new String[]{user.getUserId()});
    }

    /**
     * 按登录时间从近到远的第 index 个用户（0 为最近登录的用户），没有时返回 null
     */
    public User getLatestLoginUser(int index) {
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT data FROM " + DBHelper.TABLE_USER
                + " ORDER BY login_time DESC, rowid DESC LIMIT 1 OFFSET ?", new String[]{String.valueOf(index)})) {
            if (cursor.moveToFirst()) {
                return mGson.fromJson(cursor.getString(0), User.class);
            }
            return null;
        }
    }

    private ContentValues toValues(User user) {
        ContentValues values = new ContentValues();
        // The stamp is milliseconds since the epoch, unlike the seconds kept in
        // UserInfo.loginTime.
        values.put("login_time", System.currentTimeMillis());
        values.put("data", mGson.toJson(user));
        return values;
    }
}
