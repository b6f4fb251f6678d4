/*
 * Decides whether a pop layer may show under a rolling day window. The layer's dayInterval JSON
 * gives a window length in days and a cap on shows within it. The window end and the show count
 * live in SharedPreferences under keys built by the parent class from context, frequency and id,
 * so each allowed call both checks and records a show.
 */
package com.velvonex.base.widget.poplayer.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.widget.poplayer.PopLayer;

import org.json.JSONObject;

public class DayIntervalStrategy extends PopupIntervalStrategy {

    public DayIntervalStrategy(PopLayer popLayer) {
        super(popLayer);
    }

    @Override
    public boolean judgeShow(Context context) {
        // Runs before any early return, so the parent's other interval caches are cleared on every
        // call, even when no limit is configured.
        clearOtherIntervalCache(context, 4);

        String id = String.valueOf(mPopLayer.getPopLayerId());
        int frequency = mPopLayer.getPopLayerFrequency();
        String dayInterval = mPopLayer.getPopLayerDayInterval();
        // With no config the layer always shows and nothing is stored.
        if (TextUtils.isEmpty(dayInterval)) {
            return true;
        }

        int day;
        int times;
        try {
            JSONObject dayIntervalJson = new JSONObject(dayInterval);
            day = dayIntervalJson.optInt("day");
            times = dayIntervalJson.optInt("times");
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        // optInt yields 0 for a missing key, so an absent day means no limit. A nonzero day with
        // times 0 blocks the layer entirely.
        if (day == 0) {
            return true;
        }
        if (times == 0) {
            return false;
        }

        long showableDay = SharedPreferencesHelper.getLong(getLimitDayPopLayerId(context, frequency, id));
        long currentDay = System.currentTimeMillis();
        // A stored end of 0 or less means no window yet, and an expired window also restarts.
        // Example: day 2 opens a window ending 172,800,000 ms from now and counts this show as 1.
        if (showableDay <= 0 || currentDay >= showableDay) {
            long newEndDay = currentDay + day * 24L * 60L * 60L * 1000L;
            SharedPreferencesHelper.save(getLimitDayPopLayerId(context, frequency, id), newEndDay);
            SharedPreferencesHelper.save(getDayIntervalPopLayerId(context, frequency, id), 1);
            return true;
        } else {
            int showedTime = SharedPreferencesHelper.getInt(getDayIntervalPopLayerId(context, frequency, id));
            // Example: with times 3, the shows counted 1, 2 and 3 pass, then false is returned
            // until the window ends.
            if (showedTime < times) {
                SharedPreferencesHelper.save(getDayIntervalPopLayerId(context, frequency, id), showedTime + 1);
                return true;
            } else {
                return false;
            }
        }
    }
}
