/*
 * Tracks orders recorded on the client until the server reports them paid, then fires success or
 * failure through event tracking and PluginManager. startPolling starts a single-thread scheduled
 * executor that, at a configured interval, sends the IDs of pending orders to the server. Paid
 * ones are marked arrived and delivered; the rest have their retry count raised until the limit
 * triggers onPayFail. queryOrder runs the same lookup once on demand without touching retry
 * counts. addOrder stores a new order and arms OrderPopupHelper, whose popup is shown when a query
 * finds paid orders.
 */
package com.velvonex.core.order;

import android.content.Context;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.db.OrderDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.plugin.PluginManager;
import com.velvonex.base.statistics.EventTrackingUtil;
import com.velvonex.base.utils.ChannelConfigUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class OrderAction {
    /**
     * 定时任务相关变量
     */
    private ScheduledExecutorService mExecutorService;
    /**
     * Token used by the polling task; startPolling replaces it even while polling runs, so later
     * ticks send the newest token.
     */
    private String mAccessToken;
    private static OrderAction mInstance = null;
    private boolean isPollingStarted = false;
    private ScheduledFuture<?> mScheduledFuture;

    private OrderAction() {
    }

    public static OrderAction getInstance() {
        if (mInstance == null) {
            mInstance = new OrderAction();
        }
        return mInstance;
    }

    /**
     * 开启轮询查询订单任务
     */
    private void schedule(final Context context) {
        // Both settings are read once when polling starts, so a changed pay config applies only
        // after stopPolling and a new startPolling.
        final int orderPollingTimes = SharedPreferencesHelper.getObject(ConfigInfo.PayConfigInfo.class).getOrderPollingTimes();
        int orderPollingInterval = SharedPreferencesHelper.getObject(ConfigInfo.PayConfigInfo.class).getOrderPollingInterval();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //取出未到账且查询次数少于n次的订单
                List<Order> noArrivedOrder = OrderDao.getInstance().getNoArrivedOrder(orderPollingTimes);
                Log.s("noArrivedOrder is " + noArrivedOrder);
                // No pending orders means no request and no tracking event for this tick.
                if (noArrivedOrder.isEmpty()) {
                    return;
                }
                final List<String> noArrivedOrderIds = new ArrayList<>();
                for (Order order : noArrivedOrder) {
                    noArrivedOrderIds.add(order.getVelvonexOrderId());
                }
                //查询订单开始前记录订单号
                EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.xcQueryOrderStatus("sdk", noArrivedOrderIds));
                HttpHelperUtils.getOrderStatus(mAccessToken, noArrivedOrderIds, new HttpCallBack<JSONArray>() {
                    @Override
                    public void onFinished(ResponseResult<JSONArray> responseResult) {
                        // A status code of 0 ends the callback with every order untouched, so
                        // neither arrival flags nor retry counts change for that tick.
                        if (responseResult.getStatusCode() == 0) {
                            return;
                        }
                        // Each element is read as an object with number and completed; only
                        // completed 1 counts as paid, e.g.
                        // [{number:A,completed:1},{number:B,completed:0}] gives [A].
                        JSONArray orderIds = responseResult.getData();
                        List<String> paidOrderIds = new ArrayList<>();
                        for (int i = 0; i < orderIds.length(); i++) {
                            //已完成的订单记为已支付
                            if (orderIds.optJSONObject(i).optInt("completed") == 1) {
                                paidOrderIds.add(orderIds.optJSONObject(i).optString("number"));
                            }
                        }
                        // The popup gets every completed ID from this answer, before arrival is
                        // marked below.
                        OrderPopupHelper.getInstance().showPopup(context, paidOrderIds);
                        for (String paidOrderId : paidOrderIds) {
                            // Only the answer that marks the order arrived delivers it, so
                            // overlapping queries pay once.
                            if (!OrderDao.getInstance().setOrderArrived(paidOrderId)) {
                                continue;
                            }
                            //到账成功，回调onPaySuccess
                            Order order = OrderDao.getInstance().getOrder(paidOrderId);
                            if (order != null) {
                                onPaySuccess(context, order);
                            }
                        }

                        //未到账订单查询次数+1, 达到n次则告知订单支付失败
                        noArrivedOrderIds.removeAll(paidOrderIds);
                        for (String noArrivedOrderId : noArrivedOrderIds) {
                            //更新查询次数
                            int retryTime = OrderDao.getInstance().updateOrderRetryTime(noArrivedOrderId);
                            //到账失败，回调onPayFail
                            if (retryTime >= orderPollingTimes) {
                                Order order = OrderDao.getInstance().getOrder(noArrivedOrderId);
                                if (order != null) {
                                    onPayFail(context, order, responseResult.getMessage());
                                }
                            }
                        }
                    }
                });

            }
        };
        // A new executor is built on each call; the started flag in startPolling limits this to
        // one. scheduleAtFixedRate needs a positive period, so a configured interval of 0 or less
        // makes this call throw.
        mExecutorService = Executors.newScheduledThreadPool(1);
        mScheduledFuture = mExecutorService.scheduleAtFixedRate(runnable, 0, orderPollingInterval, TimeUnit.SECONDS);
    }

    /**
     * 查询订单状态
     */
    public void queryOrder(final Context context, String accessToken) {
        // Uses the caller's token rather than mAccessToken and tags its event cp instead of sdk,
        // so it works whether or not polling was started.
        final int orderPollingTimes = SharedPreferencesHelper.getObject(ConfigInfo.PayConfigInfo.class).getOrderPollingTimes();
        //取出未到账且查询次数少于n次的订单
        List<Order> noArrivedOrder = OrderDao.getInstance().getNoArrivedOrder(orderPollingTimes);
        Log.s("query noArrivedOrder is " + noArrivedOrder);
        if (noArrivedOrder.isEmpty()) {
            return;
        }
        final List<String> noArrivedOrderIds = new ArrayList<>();
        for (Order order : noArrivedOrder) {
            noArrivedOrderIds.add(order.getVelvonexOrderId());
        }
        //查询订单开始前记录订单号
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.xcQueryOrderStatus("cp", noArrivedOrderIds));
        HttpHelperUtils.getOrderStatus(accessToken, noArrivedOrderIds, new HttpCallBack<JSONArray>() {
            @Override
            public void onFinished(ResponseResult<JSONArray> responseResult) {
                // Unlike polling, this callback never raises retry counts or fails orders; orders
                // not reported completed stay pending for the poller.
                if (responseResult.getStatusCode() == 0) {
                    return;
                }
                JSONArray orderIds = responseResult.getData();
                List<String> paidOrderIds = new ArrayList<>();
                for (int i = 0; i < orderIds.length(); i++) {
                    //已完成的订单记为已支付
                    if (orderIds.optJSONObject(i).optInt("completed") == 1) {
                        paidOrderIds.add(orderIds.optJSONObject(i).optString("number"));
                    }
                }
                OrderPopupHelper.getInstance().showPopup(context, paidOrderIds);
                for (String paidOrderId : paidOrderIds) {
                    // Relies on the same setOrderArrived result as the poller, so an order found
                    // by both is delivered only by the answer that marks it.
                    if (!OrderDao.getInstance().setOrderArrived(paidOrderId)) {
                        continue;
                    }
                    //到账成功，回调onPaySuccess
                    Order order = OrderDao.getInstance().getOrder(paidOrderId);
                    if (order != null) {
                        //查询到订单到账记录
                        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.onCpQueryOrderSuccess(order.getVelvonexOrderId()));
                        onPaySuccess(context, order);
                    }
                }
            }
        });

    }

    /**
     * 订单插入数据库
     */
    public void addOrder(Order order) {
        // The pay type is overwritten to unknown whatever the caller set. A return of -1 is
        // reported as result 0, anything else as 1, and the popup is armed in both cases.
        order.setPayType("unknown");
        if (OrderDao.getInstance().addOrder(order) == -1) {
            //记录订单结果上报事件，客户端记录失败
            EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.addOrderResult(order.getVelvonexOrderId(), 0));
        } else {
            //记录订单结果上报事件，客户端记录成功
            EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.addOrderResult(order.getVelvonexOrderId(), 1));
        }
        OrderPopupHelper.getInstance().addOrder();
    }

    /**
     * 支付成功，查询到订单已到账后调用
     * 流程相关回调、事件上报等
     */
    public void onPaySuccess(Context context, Order order) {
        // Both outcomes record the event first and then hand the order to PluginManager; the event
        // is saved only when isXingchenChannel is true.
        paySuccessEvent(order.getVelvonexOrderId());
        PluginManager.getInstance().onPaySuccess(context, order);
    }

    /**
     * 支付失败，多次查询仍未到账后调用
     * 流程相关回调、事件上报等
     */
    public void onPayFail(Context context, Order order, String failMsg) {
        payFailEvent(order.getVelvonexOrderId(), failMsg);
        PluginManager.getInstance().onPayFail(context, order);
    }

    /**
     * 开始轮询，仅开启一次
     */
    public void startPolling(Context context, UserInfo userInfo) {
        mAccessToken = userInfo.getAccessToken();
        if (isPollingStarted) {
            return;
        }
        isPollingStarted = true;
        schedule(context);
    }

    /**
     * 停止轮询
     */
    public void stopPolling() {
        // cancel(true) interrupts a tick in progress, shutdown ends the executor, and clearing the
        // flag lets startPolling build a new one. The popup helper is stopped even if polling
        // never started.
        if (mScheduledFuture != null) {
            Log.d("OrderAction stopPolling");
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
            mExecutorService.shutdown();
            mExecutorService = null;
            isPollingStarted = false;
        }
        OrderPopupHelper.getInstance().stop();
    }

    /**
     * 支付成功事件上报
     */
    private void paySuccessEvent(String velvonexOrderId) {
        if (!ChannelConfigUtil.isXingchenChannel()) {
            return;
        }
        // Result 1 marks success and carries an empty message; payFailEvent sends 0 with the
        // server message.
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.xcPayResult(1, velvonexOrderId, ""));
    }

    /**
     * 支付失败事件上报
     */
    private void payFailEvent(String velvonexOrderId, String failMsg) {
        if (!ChannelConfigUtil.isXingchenChannel()) {
            return;
        }
        EventTrackingUtil.getInstance().saveEvent(EventTrackingUtil.xcPayResult(0, velvonexOrderId, failMsg));
    }
}
