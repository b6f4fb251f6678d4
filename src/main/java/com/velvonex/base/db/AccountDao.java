/*
 * Lazily created singleton that reads every row of the third-party account table into
 * ThirdAccountInfo objects, through the shared DBHelper database.
 */
package com.velvonex.base.db;

import android.database.Cursor;

import com.velvonex.base.bean.ThirdAccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方账号表的读取
 */
public class AccountDao {
    private static AccountDao mAccountDao;

    private AccountDao() {
    }

    public static synchronized AccountDao getInstance() {
        if (mAccountDao == null) {
            mAccountDao = new AccountDao();
        }
        return mAccountDao;
    }

    /**
     * 全部第三方账号，按保存顺序；没有时为空列表
     */
    public List<ThirdAccountInfo> queryAllThirdAccountInfo() {
        List<ThirdAccountInfo> list = new ArrayList<>();
        // Columns are read by position, so the SELECT order user_id, user_name, access_token must
        // match getString indexes 0, 1 and 2. ORDER BY id gives insertion order because id
        // autoincrements, and try-with-resources closes the cursor even if reading throws.
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT user_id, user_name, access_token FROM " + DBHelper.TABLE_THIRD_ACCOUNT + " ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                ThirdAccountInfo info = new ThirdAccountInfo();
                info.setUserId(cursor.getString(0));
                info.setUserName(cursor.getString(1));
                info.setAccessToken(cursor.getString(2));
                list.add(info);
            }
        }
        return list;
    }
}
