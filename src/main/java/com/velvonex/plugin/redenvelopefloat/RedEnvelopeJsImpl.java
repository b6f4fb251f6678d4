/*
 * Bridges calls from the red-envelope web page to native code. performFunction lets the base class
 * handle each call first, then opens the user-centre or customer-service dialog or saves the
 * red-dot flag. sendRoleInfo answers a type-5 request with the current role as JSON.
 * sendRequestByAction flattens the page's request body into sorted string parameters and posts
 * them to the configured domain. Each result returns to the page through onCallback, using the
 * callback name the page supplied.
 */
package com.velvonex.plugin.redenvelopefloat;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velvonex.base.bean.Role;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelper;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.network.Url;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.PackageInfo;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.plugin.redenvelopefloat.dialog.CustomerDialog;
import com.velvonex.plugin.redenvelopefloat.dialog.UserCenterDialog;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe:仅供javaSript调用
 */
public class RedEnvelopeJsImpl extends BaseJsImpl {
    public RedEnvelopeJsImpl(Context context) {
        super(context);
    }

    @Override
    protected void performFunction(String funName, JSONObject data) {
        super.performFunction(funName, data);
        // Names not listed here fall to default and do nothing, so they are handled only by the
        // base class.
        switch (funName) {
            case "goToPerson":
                showUserCenterDialog(data);
                break;
            case "goToCustomer":
                showCustomerDialog(data);
                break;
            case "checkRedDot":
                checkRedDot(data);
                break;

            default:
                break;
        }
    }

    /**
     * 显示红点
     */
    private void checkRedDot(JSONObject data) {
        try {
            // optBoolean returns false when "redDot" is missing or not a boolean, so a bare call
            // clears the flag.
            boolean redDot = data.optBoolean("redDot");
            Role role = RoleManager.getInstance().getRole();
            // The flag is stored per role under "red_packet_point" plus the role id; with no
            // current role nothing is saved.
            if (role != null) {
                String roleId = role.getRoleId();
                SharedPreferencesHelper.save("red_packet_point" + roleId, redDot);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示用户中心
     */
    private void showUserCenterDialog(JSONObject data) {
        // The main red-envelope view is hidden first so the dialog is not shown on top of it; the
        // customer dialog does the same.
        RedEnvelopeFloatIconManager.getInstance().hideRedEnvelopeMainView();
        String userCenterUrl = data.optString("url");
        // A missing "delete_url" leaves this as the empty string that optString returns.
        String deleteAccountUrl = "";
        try {
            deleteAccountUrl = data.optString("delete_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserCenterDialog userCenterDialog = new UserCenterDialog(mContext, userCenterUrl, deleteAccountUrl);
        userCenterDialog.show();
    }

    /**
     * 显示客服中心
     */
    private void showCustomerDialog(JSONObject data) {
        RedEnvelopeFloatIconManager.getInstance().hideRedEnvelopeMainView();
        String serviceUrl = data.optString("url_service");
        String workOrderUrl = data.optString("url_order");
        CustomerDialog customerDialog = new CustomerDialog(mContext, serviceUrl, workOrderUrl);
        customerDialog.show();
    }

    @Override
    protected void sendRoleInfo(JSONObject data) {
        Role roleInfo = RoleManager.getInstance().getRole();
        int type = data.optInt("type");
        // Only type 5 produces a reply; any other type returns without calling back.
        if (type == 5) {
            // A TreeMap keeps the keys sorted, so the Gson output lists fields alphabetically.
            TreeMap<String, Object> roleMap = new TreeMap<>();
            if (roleInfo != null) {
                String specificServerId = roleInfo.getSpecificServerId();
                // An empty specific server id is sent as the number 0, otherwise as the role's
                // string.
                roleMap.put("specific_server_id", TextUtils.isEmpty(specificServerId) ? 0 : roleInfo.getSpecificServerId());
                roleMap.put("server_id", roleInfo.getServerId());
                roleMap.put("server_name", roleInfo.getServerName());
                roleMap.put("server_at", roleInfo.getServerStartTime());
                roleMap.put("role_id", roleInfo.getRoleId());
                roleMap.put("role_name", roleInfo.getRoleName());
                roleMap.put("role_level", roleInfo.getRoleLevel());
                roleMap.put("role_created_at", roleInfo.getRoleCreateTime());
            }
            // The middleware version is always included, so with no role the reply holds only this
            // key.
            roleMap.put("middlewareversion", PackageInfo.getMiddlewareVersion());
            String callback = data.optString("callback");
            onCallback(callback, new Gson().toJson(roleMap));
        }
    }

    @Override
    protected void sendRequestByAction(JSONObject data) {
        String url = data.optString("uri");
        JSONObject body = data.optJSONObject("body");
        // A request without an object body is sent with no parameters.
        if (body == null) {
            body = new JSONObject();
        }
        String callback = data.optString("callback");
        sendRequest(url, body, callback);
    }

    /**
     * Every body value is converted with optString, so {"page":2} becomes the parameter page="2",
     * and the TreeMap orders the keys.
     */
    private void sendRequest(String url, JSONObject body, String callback) {
        Iterator<String> iterator = body.keys();
        TreeMap<String, Object> treeMap = new TreeMap<>();
        while (iterator.hasNext()) {
            String next = iterator.next();
            treeMap.put(next, body.optString(next));
        }
        // The label body and the extra parameter are both passed as empty strings for these
        // page-driven requests.
        redPackagePostRequest(url, body, treeMap, callback, "", "");
    }


    public void redPackagePostRequest(String url, JSONObject body, TreeMap<String, Object> treeMap, final String callback, String labelBody, String extraParam) {
        // The page's "uri" is appended directly to the domain URL, so it must start with whatever
        // separator the domain needs.
        HttpHelper.postOtherRequest(Url.getDomainUrl() + url, treeMap, labelBody, extraParam, new HttpCallBack<String>() {
            @Override
            public void onFinished(ResponseResult<String> responseResult) {
                // Status code 1 counts as success; any other code is reported to the page as the
                // response message.
                if (responseResult.getStatusCode() == 1) {
                    Log.d("redPackagePostRequest onSuccess:" + responseResult.getData());
                    try {
                        JSONObject jsonObject = new JSONObject(responseResult.getData());
                        // The original request body is echoed under "body" so the page can match a
                        // reply to its request.
                        jsonObject.put("body", body);
                        Log.e("redPackagePostRequest onSuccess:" + jsonObject.toString());
                        onCallback(callback, jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If the response data is not a JSON object, the page still gets its
                        // callback, with null.
                        onCallback(callback, null);
                    }
                } else {
                    Log.e("redPackagePostRequest onFail:" + responseResult.getMessage());
                    onCallback(callback, responseResult.getMessage());
                }
            }
        });
    }
}
