/*
 * Records analytics events and sends them in batches. Static factories build an EventBean from an
 * event name, a who tag and a JSONObject of custom fields. saveEvent stores the bean's data in the
 * event table and then uploads every stored row in one request. Rows are deleted only after the
 * server answers code 1, so a failed upload leaves them for the next saveEvent. getUid reports the
 * id of the most recently saved user.
 */
package com.velvonex.base.statistics;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.velvonex.base.bean.User;
import com.velvonex.base.db.EventDao;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 埋点：事件先存入本地数据库，再把所有未上报的事件一起上报，上报成功的删除，失败的留待下次上报
 */
public class EventTrackingUtil {
    private static EventTrackingUtil mEventTrackingUtil;

    private EventTrackingUtil() {
    }

    public static synchronized EventTrackingUtil getInstance() {
        if (mEventTrackingUtil == null) {
            mEventTrackingUtil = new EventTrackingUtil();
        }
        return mEventTrackingUtil;
    }

    /**
     * 当前用户 id（最近登录的用户），没有时为空串
     */
    public static String getUid() {
        // Index 0 is the user with the newest login_time in UserDao, meaning the one saved or
        // updated last.
        User user = UserDao.getInstance().getLatestLoginUser(0);
        if (user == null || user.getUserId() == null) {
            return "";
        }
        return user.getUserId();
    }

    /**
     * 保存事件并上报
     */
    public void saveEvent(EventBean eventBean) {
        // Anything thrown while building or storing the event is logged, and the method returns
        // before uploading, so the event is dropped.
        try {
            JSONObject data = new JSONObject(eventBean.getEventData());
            // The event name is also copied into the stored JSON, so each uploaded element carries
            // its own event field.
            data.put("event", eventBean.getEvent());
            EventDao.getInstance().saveEvent(eventBean.getEvent(), data.toString());
        } catch (Exception e) {
            Log.e("saveEvent error: " + e.getMessage());
            return;
        }
        uploadEvent();
    }

    private void uploadEvent() {
        // Reads every pending row, not only the one just saved, so events left by earlier failed
        // uploads are sent again here.
        Map<Integer, String> events = EventDao.getInstance().queryAllEvent();
        if (events.isEmpty()) {
            return;
        }
        JsonArray array = new JsonArray();
        for (String event : events.values()) {
            // Each stored string is parsed back into a JSON element. Example: rows 4 and 7 give a
            // two-element array in id order.
            array.add(JsonParser.parseString(event));
        }
        // The ids are copied now, so a success deletes exactly the rows that were sent. Events
        // saved while the request is in flight stay for the next upload.
        final List<Integer> ids = new ArrayList<>(events.keySet());
        HttpHelperUtils.uploadEvent(array, new HttpCallBack<String>() {
            @Override
            public void onFinished(ResponseResult<String> responseResult) {
                // Any code other than 1, including 0 from a network error, keeps the rows.
                if (responseResult.getStatusCode() == 1) {
                    EventDao.getInstance().deleteEvent(ids);
                } else {
                    Log.e("uploadEvent fail: " + responseResult.getMessage());
                }
            }
        });
    }

    /**
     * Every factory below goes through here. Each one passes a fixed who of sdk or cp, except
     * xcQueryOrderStatus, which passes the caller's value.
     */
    private static EventBean createEvent(String event, String who, JSONObject customField) {
        EventBean eventBean = new EventBean();
        eventBean.setEvent(event);
        eventBean.initEventData();
        eventBean.setEventLocateAndTime(who);
        eventBean.setCustomField(customField);
        return eventBean;
    }

    /**
     * 查询订单状态前记录订单号，who：sdk 轮询 / cp 游戏查询
     */
    public static EventBean xcQueryOrderStatus(String who, List<String> orderIds) {
        JSONObject customField = new JSONObject();
        try {
            // JSONArray copies the id list into order_ids, for example ["a1","a2"]. A failed put
            // is only printed, and the event is still built with whatever fields were set.
            customField.put("order_ids", new JSONArray(orderIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createEvent("xc_query_order_status", who, customField);
    }

    /**
     * 游戏查询到订单到账
     */
    public static EventBean onCpQueryOrderSuccess(String orderId) {
        JSONObject customField = new JSONObject();
        try {
            // A null orderId makes JSONObject.put remove the key, so the event then has no
            // order_id.
            customField.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createEvent("cp_query_order_success", "cp", customField);
    }

    /**
     * 订单存入本地的结果，result：1 成功，0 失败
     */
    public static EventBean addOrderResult(String orderId, int result) {
        JSONObject customField = new JSONObject();
        try {
            customField.put("order_id", orderId);
            customField.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createEvent("add_order_result", "sdk", customField);
    }

    /**
     * 支付结果，result：1 到账，0 失败
     */
    public static EventBean xcPayResult(int result, String orderId, String failMsg) {
        JSONObject customField = new JSONObject();
        try {
            customField.put("result", result);
            customField.put("order_id", orderId);
            // A null failMsg is removed rather than stored, like any null put into a JSONObject,
            // so a success event can leave it out.
            customField.put("fail_msg", failMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createEvent("xc_pay_result", "sdk", customField);
    }

    /**
     * 弹窗展示
     */
    public static EventBean popLayerShow(int popupId, int popupType, int priority, int showType, String title,
                                         int isClose, String extend) {
        JSONObject customField = new JSONObject();
        try {
            // Every argument goes in as given. Only title and extend can be null, and a null one
            // drops its key.
            customField.put("popup_id", popupId);
            customField.put("popup_type", popupType);
            customField.put("priority", priority);
            customField.put("show_type", showType);
            customField.put("title", title);
            customField.put("is_close", isClose);
            customField.put("extend", extend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createEvent("pop_layer_show", "sdk", customField);
    }

    /**
     * 弹窗点击，clickType：1 取消，3 下载，4 启动
     */
    public static EventBean popLayerClick(int clickType, int popupId, int popupType, int showType, String title,
                                          String extend) {
        JSONObject customField = new JSONObject();
        try {
            // The click event carries the same popup fields as pop_layer_show, led by click_type,
            // without priority and is_close.
            customField.put("click_type", clickType);
            customField.put("popup_id", popupId);
            customField.put("popup_type", popupType);
            customField.put("show_type", showType);
            customField.put("title", title);
            customField.put("extend", extend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createEvent("pop_layer_click", "sdk", customField);
    }
}
