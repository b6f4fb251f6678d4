/*
 * Shows a pay-after popup at most once per armed window after an order is added. addOrder arms a
 * flag and a main-looper Handler that disarms it after five minutes. showPopup, called from order
 * queries, requests the popup only if it wins the switch from armed to disarmed, then stop removes
 * the pending timeout. stop also runs from OrderAction.stopPolling and from the timeout itself.
 */
package com.velvonex.core.order;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.velvonex.base.utils.Log;
import com.velvonex.base.widget.poplayer.PopLayerType;
import com.velvonex.base.widget.poplayer.RequestPopLayerHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrderPopupHelper {

    /**
     * true while a popup window is open; compareAndSet lets only one showPopup caller claim it.
     */
    private final AtomicBoolean state = new AtomicBoolean(false);

    private Handler handler = null;
    private Runnable runnable = null;
    /**
     * Five minutes in milliseconds, 300000.
     */
    private final static int TIME = 5 * 60 * 1000;

    private static volatile OrderPopupHelper mOrderPopupHelper = null;

    private OrderPopupHelper() {
    }

    public static OrderPopupHelper getInstance() {
        if (mOrderPopupHelper == null) {
            synchronized (OrderPopupHelper.class) {
                if (mOrderPopupHelper == null) {
                    mOrderPopupHelper = new OrderPopupHelper();
                }
            }
        }
        return mOrderPopupHelper;
    }

    public void addOrder() {
        Log.d("addOrder by order");
        start();
    }

    public void showPopup(Context context, List<String> paidOrderIds) {
        if (paidOrderIds == null || paidOrderIds.isEmpty()) {
            return;
        }

        Log.d("will show popup by order");
        // Of several answers arriving together only one gets true, so one popup shows per window.
        if (state.compareAndSet(true, false)) {
            show(context, paidOrderIds);
            stop();
        }
    }


    public void stop() {
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disarms before handler and runnable are cleared, so a later start can arm a fresh
            // window.
            state.compareAndSet(true, false);
            handler = null;
            runnable = null;
        }
    }

    private void start() {
        // An armed window is not extended: a second addOrder within five minutes keeps the first
        // deadline.
        if (state.compareAndSet(false, true)) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                };
                handler.postDelayed(runnable, TIME);
            }
        }
    }

    private void show(Context context, List<String> paidOrderIds) {
        Log.d("show popup by order");
        RequestPopLayerHelper requestPopLayerHelper = new RequestPopLayerHelper();

        String extend = "";

        try {
            Map<String, List<String>> map = new HashMap<>();
            map.put("numbers", paidOrderIds);

            Gson gson = new Gson();

            // Serializes the IDs as {"numbers":[...]}; if that fails the request still goes out
            // with extend at its initial value.
            extend = gson.toJson(map);
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestPopLayerHelper.request(context, PopLayerType.PAY_AFTER, extend);
    }
}
