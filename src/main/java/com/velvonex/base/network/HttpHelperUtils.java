/*
 * Builds the request for each SDK server endpoint: a fresh TreeMap of common parameters, endpoint
 * fields added on top, then a POST or GET through HttpHelper to the domain plus the Url path.
 * login and loginByToken read data as a JSONObject and pass it through authorizeCodeCallBack,
 * which reduces it to the authorize_code string before the caller sees it. sendHeartbeat sends no
 * callback; the other methods hand theirs to HttpHelper.
 */
package com.velvonex.base.network;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.Role;
import com.velvonex.base.bean.User;
import com.velvonex.base.utils.MetaInfo;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK 服务端接口。每个请求带公共参数 app_id、channel_id、game_channel_id，回调在主线程。
 */
public class HttpHelperUtils {

    private HttpHelperUtils() {
    }

    private static TreeMap<String, Object> getCommonParams() {
        // A new map is built per call, so requests never share parameters. TreeMap sorts its keys,
        // so JSON bodies and GET query strings list them alphabetically.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("app_id", MetaInfo.getAppId());
        params.put("channel_id", MetaInfo.getChannelId());
        params.put("game_channel_id", MetaInfo.getPackageId());
        return params;
    }

    private static <T> void post(String path, TreeMap<String, Object> params, Type dataType, HttpCallBack<T> callBack) {
        HttpHelper.post(Url.getDomainUrl() + path, params, dataType, callBack);
    }

    private static <T> void get(String path, TreeMap<String, Object> params, Type dataType, HttpCallBack<T> callBack) {
        HttpHelper.get(Url.getDomainUrl() + path, params, dataType, callBack);
    }

    /**
     * 初始化：上报设备信息，返回配置（开关、地址、支付配置）
     */
    public static void init(JsonObject deviceInfo, HttpCallBack<ConfigInfo> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        // The device object is nested as a JSON object under device, not flattened into the top
        // level.
        params.put("device", deviceInfo);
        post(Url.INIT, params, ConfigInfo.class, callBack);
    }

    /**
     * 账号密码登录，返回授权码（未注册的账号由服务端注册）
     */
    public static void login(String account, String password, HttpCallBack<String> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("account", account);
        params.put("password", password);
        post(Url.LOGIN, params, JSONObject.class, authorizeCodeCallBack(callBack));
    }

    /**
     * 用保存的 access token 登录，返回授权码
     */
    public static void loginByToken(String accessToken, HttpCallBack<String> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", accessToken);
        post(Url.LOGIN_BY_TOKEN, params, JSONObject.class, authorizeCodeCallBack(callBack));
    }

    private static HttpCallBack<JSONObject> authorizeCodeCallBack(final HttpCallBack<String> callBack) {
        return new HttpCallBack<JSONObject>() {
            @Override
            public void onFinished(ResponseResult<JSONObject> responseResult) {
                JSONObject data = responseResult.getData();
                // Status and message pass through unchanged. data becomes the authorize_code
                // field: "" when that field is missing, or null when the response had no data.
                // Example: data {"authorize_code":"c1"} gives c1.
                callBack.onFinished(new ResponseResult<>(responseResult.getStatusCode(), responseResult.getMessage(),
                        data == null ? null : data.optString("authorize_code")));
            }
        };
    }

    /**
     * 按 access token 获取用户信息
     */
    public static void getUserInfo(Context context, String accessToken, HttpCallBack<User> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        // This is a GET, so the token and the common parameters travel in the query string.
        params.put("access_token", accessToken);
        get(Url.USER_INFO, params, User.class, callBack);
    }

    public static void logout(String accessToken, HttpCallBack<String> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", accessToken);
        post(Url.LOGOUT, params, String.class, callBack);
    }

    /**
     * 角色上报，type：1 角色登录，2 角色升级，3 退出游戏
     */
    public static void uploadRoleInfo(String accessToken, Role role, int type, HttpCallBack<String> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", accessToken);
        // type is sent as the number the caller gives, and each role field is copied as its Role
        // getter returns it.
        params.put("type", type);
        params.put("server_id", role.getServerId());
        params.put("server_name", role.getServerName());
        params.put("specific_server_id", role.getSpecificServerId());
        params.put("server_start_time", role.getServerStartTime());
        params.put("role_id", role.getRoleId());
        params.put("role_name", role.getRoleName());
        params.put("role_level", role.getRoleLevel());
        params.put("rebirth_level", role.getRebirthLevel());
        params.put("vip_level", role.getVipLevel());
        params.put("balance", role.getBalance());
        params.put("party_name", role.getPartyName());
        params.put("combat_power", role.getCombatPower());
        params.put("role_create_time", role.getRoleCreateTime());
        params.put("role_update_time", role.getRoleUpdateTime());
        post(Url.ROLE_REPORT, params, String.class, callBack);
    }

    /**
     * 游戏时长心跳包，sign 为 access token 与登录时间拼接后的 MD5
     */
    public static void sendHeartbeat(Context context, User user, String sign, int isAdult, int playerDuration) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", user.getAccessToken());
        params.put("user_id", user.getUserId());
        params.put("sign", sign);
        params.put("is_adult", isAdult);
        params.put("player_duration", playerDuration);
        // With no callback, the outcome is neither seen nor retried, but HttpHelper still sends
        // the request.
        post(Url.HEARTBEAT, params, String.class, null);
    }

    /**
     * 上报埋点事件
     */
    public static void uploadEvent(JsonArray events, HttpCallBack<String> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        // The JsonArray is embedded as a JSON array under events, with one element per pending
        // event.
        params.put("events", events);
        post(Url.EVENT_UPLOAD, params, String.class, callBack);
    }

    /**
     * 创建订单，返回 {"number": SDK 订单号, "pay_url": 支付页地址}
     */
    public static void createOrder(String accessToken, Order order, HttpCallBack<JSONObject> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", accessToken);
        params.put("cp_order_id", order.getCpOrderId());
        params.put("product_id", order.getProductId());
        params.put("product_name", order.getProductName());
        params.put("product_count", order.getProductCount());
        params.put("product_description", order.getProductDescription());
        params.put("product_type", order.getProductType());
        params.put("money", order.getMoney());
        params.put("notify_url", order.getNotifyUrl());
        params.put("pay_extra_data", order.getPayExtraData());
        // The data is left as a JSONObject, and the caller reads number and pay_url from it.
        post(Url.ORDER_CREATE, params, JSONObject.class, callBack);
    }

    /**
     * 查询订单状态，返回数组，每项 {"number": 订单号, "completed": 1 已完成 / 0 未完成}
     */
    public static void getOrderStatus(String accessToken, List<String> orderIds, HttpCallBack<JSONArray> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", accessToken);
        // Gson writes the list as a JSON array of order id strings under numbers.
        params.put("numbers", orderIds);
        post(Url.ORDER_STATUS, params, JSONArray.class, callBack);
    }

    /**
     * 已拥有的购买（订阅），返回数组，每项 {"productId", "expirationDate"}
     */
    public static void obtainOwnedPurchases(String accessToken, HttpCallBack<JSONArray> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        // This is a GET, so the token travels in the query string.
        params.put("access_token", accessToken);
        get(Url.OWNED_PURCHASES, params, JSONArray.class, callBack);
    }

    /**
     * 按类型获取弹窗列表，返回 {"popup": [...]}
     */
    public static void getPopupList(int type, String extend, String accessToken, HttpCallBack<JSONObject> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("type", type);
        params.put("extend", extend);
        // GET values go through String.valueOf, so a null extend or accessToken is sent as the
        // text null.
        params.put("access_token", accessToken);
        get(Url.POPUP_LIST, params, JSONObject.class, callBack);
    }

    /**
     * 浮标数据：{"enable", "icon", "content": 菜单项（含 child）, "has_red_packet"}
     */
    public static void getFloatData(String accessToken, HttpCallBack<JSONObject> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        params.put("access_token", accessToken);
        get(Url.FLOAT_DATA, params, JSONObject.class, callBack);
    }

    /**
     * 页面发起的请求：body 中的字段（取字符串值，body 可为空）加公共参数发往 uri，data 以原文回调
     */
    public static void sendRequest(String uri, JSONObject body, HttpCallBack<String> callBack) {
        TreeMap<String, Object> params = getCommonParams();
        if (body != null) {
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is sent in its string form via optString, so 5 becomes "5". A body
                // key named app_id, channel_id or game_channel_id replaces the common value.
                params.put(key, body.optString(key));
            }
        }
        // uri gets the same domain prefix as the fixed paths, so it must be relative to the
        // domain.
        post(uri, params, String.class, callBack);
    }
}
