/*
 * Singleton over the event table. saveEvent appends a pending event, queryAllEvent returns every
 * pending row keyed by id, and deleteEvent removes the rows with the given ids.
 */
package com.velvonex.base.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 埋点事件表：待上报的事件，上报成功后删除
 */
public class EventDao {
    private static EventDao mEventDao;

    private EventDao() {
    }

    public static synchronized EventDao getInstance() {
        if (mEventDao == null) {
            mEventDao = new EventDao();
        }
        return mEventDao;
    }

    public long saveEvent(String event, String data) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        values.put("data", data);
        // Returns the new row id, or -1 when SQLite's insert fails.
        return DBHelper.getInstance().getWritableDatabase().insert(DBHelper.TABLE_EVENT, null, values);
    }

    /**
     * 全部待上报事件：行 id -> 事件数据（JSON），按保存顺序
     */
    public Map<Integer, String> queryAllEvent() {
        // LinkedHashMap keeps the ORDER BY id order, so keys and values iterate in the order the
        // events were saved.
        Map<Integer, String> events = new LinkedHashMap<>();
        try (Cursor cursor = DBHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT id, data FROM " + DBHelper.TABLE_EVENT + " ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                events.put(cursor.getInt(0), cursor.getString(1));
            }
        }
        return events;
    }

    /**
     * Runs one DELETE per id. An id with no row deletes nothing, and an empty list does nothing.
     */
    public void deleteEvent(List<Integer> ids) {
        for (Integer id : ids) {
            DBHelper.getInstance().getWritableDatabase().delete(DBHelper.TABLE_EVENT, "id = ?", new String[]{String.valueOf(id)});
        }
    }
}
