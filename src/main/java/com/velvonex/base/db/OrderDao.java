/*
 * Singleton that stores each order as a Gson JSON blob keyed by its SDK order id, next to an
 * arrived flag and a retry counter. getNoArrivedOrder filters on those two columns,
 * updateOrderRetryTime and setOrderArrived change them, and getOrder reads the blob back.
 */
package com.velvonex.base.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.velvonex.base.bean.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单表的读写：未到账订单的查询次数与到账状态
 */
public class OrderDao {
    private static OrderDao mOrderDao;
    private final Gson mGson = new Gson();

    private OrderDao() {
    }

    public static synchronized OrderDao getInstance() {
        if (mOrderDao == null) {
            mOrderDao = new OrderDao();
        }
        return mOrderDao;
    }

    /**
     * 插入订单，返回行号；失败（如订单号已存在）时返回 -1
     */
    public long addOrder(Order order) {
        ContentValues values = new ContentValues();
        values.put("velvonex_order_id", order.getVelvonexOrderId());
        // The whole order is serialized once here. Later changes to arrived or retry_time live
        // only in their columns and do not appear in this JSON.
        values.put("data", mGson.toJson(order));
        return DBHelper.getInstance().getWritableDatabase().insert(DBHelper.TABLE_ORDER, null, values);
    }

    /**
     * 未到账且查询次数少于 maxRetryTime 的订单
     */
    public List<Order> getNoArrivedOrder(int maxRetryTime) {
        List<Order> orders = new ArrayList<>();
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT data FROM " + DBHelper.TABLE_ORDER
                + " WHERE arrived = 0 AND retry_time < ?", new String[]{String.valueOf(maxRetryTime)})) {
            while (cursor.moveToNext()) {
                orders.add(mGson.fromJson(cursor.getString(0), Order.class));
            }
        }
        return orders;
    }

    /**
     * 标记到账；返回订单是否由未到账变为到账（已到账或不存在时为 false）
     */
    public boolean setOrderArrived(String velvonexOrderId) {
        ContentValues values = new ContentValues();
        values.put("arrived", 1);
        return DBHelper.getInstance().getWritableDatabase().update(DBHelper.TABLE_ORDER, values,
                "velvonex_order_id = ? AND arrived = 0", new String[]{velvonexOrderId}) > 0;
    }

    /**
     * 查询次数加一，返回加一后的次数（订单不存在时为 0）
     */
    public synchronized int updateOrderRetryTime(String velvonexOrderId) {
        DBHelper.getInstance().getWritableDatabase().execSQL("UPDATE " + DBHelper.TABLE_ORDER
                + " SET retry_time = retry_time + 1 WHERE velvonex_order_id = ?", new Object[]{velvonexOrderId});
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT retry_time FROM " + DBHelper.TABLE_ORDER
                + " WHERE velvonex_order_id = ?", new String[]{velvonexOrderId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Returns the decoded order, or null when no row has that id.
     */
    public Order getOrder(String velvonexOrderId) {
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery("SELECT data FROM " + DBHelper.TABLE_ORDER
                + " WHERE velvonex_order_id = ?", new String[]{velvonexOrderId})) {
            if (cursor.moveToFirst()) {
                return mGson.fromJson(cursor.getString(0), Order.class);
            }
            return null;
        }
    }
}
