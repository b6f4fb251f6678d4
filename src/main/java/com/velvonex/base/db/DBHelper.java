/*
 * Opens the SDK's SQLite database and creates its four tables on first open. The DAO classes reach
 * it only through getInstance and use the package-private table name constants. The helper is
 * cached against the application context taken from AppManager.
 */
package com.velvonex.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvonex.base.utils.AppManager;

/**
 * SDK 的本地数据库：用户表、订单表、第三方账号表和埋点事件表。
 * 使用 AppManager 中的 context；context 的应用换了（新的进程环境）时随之重建。
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "velvonex_sdk.db";
    private static final int DB_VERSION = 1;

    static final String TABLE_USER = "user";
    static final String TABLE_ORDER = "orders";
    static final String TABLE_THIRD_ACCOUNT = "third_account";
    static final String TABLE_EVENT = "event";

    private static DBHelper mDBHelper;
    private final Context mContext;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    public static synchronized DBHelper getInstance() {
        Context context = AppManager.getInstance().getContext().getApplicationContext();
        // The cached helper is replaced when AppManager now yields a different application
        // context, so a helper bound to an earlier context is not reused. The comparison is by
        // reference.
        if (mDBHelper == null || mDBHelper.mContext != context) {
            mDBHelper = new DBHelper(context);
        }
        return mDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 用户表：按用户 id 一行，login_time 为最近一次保存的时间，data 为用户的 JSON
        db.execSQL("CREATE TABLE " + TABLE_USER + " (user_id TEXT PRIMARY KEY, login_time INTEGER, data TEXT)");
        // 订单表：SDK 订单号为主键，arrived 是否到账，retry_time 已查询次数，data 为订单的 JSON
        db.execSQL("CREATE TABLE " + TABLE_ORDER + " (velvonex_order_id TEXT PRIMARY KEY, arrived INTEGER DEFAULT 0, "
                + "retry_time INTEGER DEFAULT 0, data TEXT)");
        // One row per saved third-party account. The autoincrement id gives AccountDao its
        // insertion order, and no constraint stops the same user_id from being stored twice.
        db.execSQL("CREATE TABLE " + TABLE_THIRD_ACCOUNT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, "
                + "user_name TEXT, access_token TEXT)");
        // 埋点事件表：上报成功后删除
        db.execSQL("CREATE TABLE " + TABLE_EVENT + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
