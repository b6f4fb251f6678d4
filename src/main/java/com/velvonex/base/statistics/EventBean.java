/*
 * Builds one analytics event as a map of JSON sections and serializes the whole bean with Gson.
 * initEventData must run first, because it creates the map and the "center" and "data" objects.
 * The custom-field and locate/time setters write into those objects, so calling them earlier fails
 * on null fields. setCustomField and setCustomFieldNoUid differ only in the "uid" written into
 * "data", and both store the caller's object under "custom_field".
 */
package com.velvonex.base.statistics;

import com.google.gson.Gson;
import com.velvonex.base.utils.MetaInfo;
import com.velvonex.base.utils.PackageInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBean implements Serializable {

    private int id;
    private String event;
    /**
     * Holds the keys "center", "data" and "custom_field". It stays null until initEventData runs.
     */
    private Map<String, Object> mEventData;

    /**
     * The map holds this same object, so later puts into it appear under "center" without
     * inserting it again.
     */
    private JSONObject mCenter;
    private JSONObject mData;

    public EventBean() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Map<String, Object> getEventData() {
        return mEventData;
    }

    public void setCustomFieldNoUid(JSONObject customField) {
        try {
            // An empty uid, where setCustomField writes the value from EventTrackingUtil.getUid
            // instead.
            mData.put("uid", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mEventData.put("custom_field", customField);
    }

    public void setCustomField(JSONObject customField) {
        try {
            mData.put("uid", EventTrackingUtil.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mEventData.put("custom_field", customField);
    }

    public void setEventLocateAndTime(String eventLocate) {
        try {
            mCenter.put("who", eventLocate);
            mCenter.put("when", System.currentTimeMillis());
            // Putting the already stored object again just replaces the "center" entry with
            // itself.
            mEventData.put("center", mCenter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initEventData() {
        mEventData = new HashMap<>();

        // A JSONException from any put skips the remaining puts. For example, a failure while
        // filling "data" leaves "data" out of the map.
        try {
            mCenter = new JSONObject();
            mCenter.put("platform", "app");
            mCenter.put("what", "event");
            mEventData.put("center", mCenter);

            mData = new JSONObject();
            mData.put("sdkversion", PackageInfo.getSDKVersion());
            mData.put("middlewareversion", PackageInfo.getMiddlewareVersion());
            mData.put("appversion", PackageInfo.getGameVersionCode());
            mData.put("packagename", PackageInfo.getApkPackageName());
            mData.put("channel_id", MetaInfo.getChannelId());
            mData.put("game_channel_id", MetaInfo.getPackageId());
            mData.put("app_id", MetaInfo.getAppId());
            mData.put("ad_id", PackageInfo.getAdId());
            mEventData.put("data", mData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Gson reads the fields by reflection, so id, event, the map and both JSON objects all go
        // into the string.
        return new Gson().toJson(this);
    }
}
