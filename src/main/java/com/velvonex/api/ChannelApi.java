/*
 * Single shared object the game calls for SDK features. It forwards Activity lifecycle events to
 * the float menu, image chooser, order polling and heartbeat helpers, and wraps the account, role,
 * payment, exit-popup and OAID calls. mActivity is set only in onCreate and is used by login,
 * onLoginResponse, pay and the float views, so onCreate must run before those. The expected order
 * is init, then login, then onLoginResponse with the game's user info. onLoginResponse starts
 * order polling, the play-time heartbeat and a float icon, and logout and onDestroy stop those
 * same three. Server callbacks here treat status code 1 as success.
 */
package com.velvonex.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.Role;
import com.velvonex.base.bean.User;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.callback.IOAIDGetter;
import com.velvonex.base.db.UserDao;
import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.plugin.PluginManager;
import com.velvonex.base.utils.AppManager;
import com.velvonex.base.utils.Constants;
import com.velvonex.base.utils.DeviceInfo;
import com.velvonex.base.utils.LoadingDialog;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.MetaInfo;
import com.velvonex.base.utils.RoleManager;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.utils.TimeUtil;
import com.velvonex.base.webview.WebImageChooserHelper;
import com.velvonex.base.widget.dialog.ExitDialog;
import com.velvonex.base.widget.poplayer.PopLayer;
import com.velvonex.base.widget.poplayer.PopLayerType;
import com.velvonex.base.widget.poplayer.strategy.DayIntervalStrategy;
import com.velvonex.base.widget.poplayer.strategy.ExitStrategy;
import com.velvonex.core.account.AccountAction;
import com.velvonex.core.account.LoginDialog;
import com.velvonex.core.agreement.AgreementAction;
import com.velvonex.core.agreement.AgreementListener;
import com.velvonex.core.callback.CallBackListener;
import com.velvonex.core.callback.ExitListener;
import com.velvonex.core.callback.InitListener;
import com.velvonex.core.callback.LoginListener;
import com.velvonex.core.callback.LogoutListener;
import com.velvonex.core.callback.PayListener;
import com.velvonex.core.callback.UserInfoListener;
import com.velvonex.core.heartbeat.GameTimeHeartbeatTask;
import com.velvonex.core.order.OrderAction;
import com.velvonex.plugin.floatmenu.FloatViewManager;
import com.velvonex.plugin.redenvelopefloat.RedEnvelopeFloatIconManager;
import com.velvonex.plugin.redenvelopefloat.dialog.CreateRoleDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏调用 SDK 的唯一入口（单例）
 */
public class ChannelApi {
    /**
     * Preferences key for a string of ",serverId_roleId," segments, one per role already logged in
     * on this device; see uploadRoleInfo.
     */
    private static final String CREATED_ROLES = "CREATED_ROLES";
    /**
     * Created on the first getInstance call; every caller shares this one instance and the fields
     * below.
     */
    private static ChannelApi mInstance;

    /**
     * Activity from the latest onCreate. Dialogs, float views and the pay intent all use it, so it
     * is null until onCreate runs.
     */
    private Activity mActivity;
    private LogoutListener mLogoutListener;
    /**
     * Set by onLoginResponse and cleared only after a successful logout; getAccessToken prefers it
     * over the stored user.
     */
    private UserInfo mUserInfo;

    private ChannelApi() {
    }

    public static ChannelApi getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelApi();
        }
        return mInstance;
    }

    public void onCreate(Activity activity) {
        mActivity = activity;
        AppManager.getInstance().setContext(activity);
        WebImageChooserHelper.getInstance().bind(activity);
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        FloatViewManager.getInstance(activity).onResume();
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    /**
     * Tears down the same float views, order polling and heartbeat that logout stops, then
     * releases the image chooser bound in onCreate.
     */
    public void onDestroy(Activity activity) {
        destroyFloat();
        OrderAction.getInstance().stopPolling();
        GameTimeHeartbeatTask.getInstance().stopGameTimeHeartbeat();
        WebImageChooserHelper.getInstance().unBind();
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        AgreementAction.getInstance().onConfigurationChanged(newConfig);
        FloatViewManager.getInstance(activity).onConfigurationChanged(activity);
        RedEnvelopeFloatIconManager.getInstance().onConfigurationChanged();
    }

    /**
     * Each result is passed to both the image chooser and the float menu; no request code is
     * filtered here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        WebImageChooserHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        FloatViewManager.getInstance(activity).onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        WebImageChooserHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 初始化：上报设备信息、保存配置，再处理协议
     */
    public void init(final Activity activity, final InitListener initListener) {
        // Sends device info to the server. On a status other than 1, or an empty body, the
        // listener gets initFail and nothing is saved.
        HttpHelperUtils.init(DeviceInfo.getDeviceInfo(), new HttpCallBack<ConfigInfo>() {
            @Override
            public void onFinished(ResponseResult<ConfigInfo> responseResult) {
                if (responseResult.getStatusCode() != 1 || responseResult.getData() == null) {
                    initListener.initFail(responseResult.getStatusCode(), responseResult.getMessage());
                    return;
                }
                ConfigInfo configInfo = responseResult.getData();
                // Each config part is saved only when present, so a part missing from this
                // response leaves any earlier saved copy in place.
                if (configInfo.getSwitchInfo() != null) {
                    SharedPreferencesHelper.save(configInfo.getSwitchInfo());
                }
                if (configInfo.getUrlInfo() != null) {
                    SharedPreferencesHelper.save(configInfo.getUrlInfo());
                }
                if (configInfo.getPayConfigInfo() != null) {
                    SharedPreferencesHelper.save(configInfo.getPayConfigInfo());
                }
                // initSuccess is reported only from the agree callback, so if the agreement flow
                // never calls agree, init never reports success.
                AgreementAction.getInstance().dealAgreement(activity, new AgreementListener() {
                    @Override
                    public void agree() {
                        initListener.initSuccess();
                    }
                }, false);
            }
        });
    }

    public void setLogoutListener(LogoutListener logoutListener) {
        mLogoutListener = logoutListener;
    }

    /**
     * 简易登录且有保存的用户时用 token 登录，否则弹出登录框
     */
    public void login(final LoginListener loginListener) {
        // Shared by the token path and the login dialog, so both report through loginListener the
        // same way: status 1 hands the response data to onLoginSuccess.
        HttpCallBack<String> callBack = new HttpCallBack<String>() {
            @Override
            public void onFinished(ResponseResult<String> responseResult) {
                if (responseResult.getStatusCode() == 1) {
                    loginListener.onLoginSuccess(responseResult.getData());
                } else {
                    loginListener.onLoginFail(responseResult.getStatusCode(), responseResult.getMessage());
                }
            }
        };
        User user = UserDao.getInstance().getLatestLoginUser(0);
        // Token login runs only when simple login is enabled in meta info and a stored user
        // exists. Otherwise the dialog opens on mActivity.
        if (MetaInfo.openSimpleLogin() && user != null) {
            HttpHelperUtils.loginByToken(user.getAccessToken(), callBack);
            return;
        }
        new LoginDialog(mActivity, loginListener, callBack).show();
    }

    public String getAppId(Activity activity) {
        return MetaInfo.getAppId();
    }

    public String getChannelId(Activity activity) {
        return MetaInfo.getChannelId();
    }

    public String getPackageId(Activity activity) {
        return MetaInfo.getPackageId();
    }

    /**
     * 游戏服务端换取 token 后回传的用户信息
     */
    public void onLoginResponse(final UserInfo userInfo) {
        // Stamps the login time as Unix seconds narrowed to int before the info becomes mUserInfo.
        userInfo.setLoginTime((int) TimeUtil.unixTime());
        mUserInfo = userInfo;
        AccountAction.getInstance().saveAccountInfo(mActivity, userInfo, new UserInfoListener() {
            @Override
            public void onSaveUserInfo(User user) {
                // With no saved user, none of the post-login services below are started.
                if (user == null) {
                    return;
                }
                OrderAction.getInstance().startPolling(mActivity, userInfo);
                ConfigInfo.SwitchInfo switchInfo = SharedPreferencesHelper.getObject(ConfigInfo.SwitchInfo.class);
                // Heartbeat settings come from the switch info that init saved.
                GameTimeHeartbeatTask.getInstance().startGameTimeHeartBeat(mActivity, userInfo,
                        switchInfo.getIsAdult(), switchInfo.getPlayerDuration());
                showFloat();
            }
        });
    }

    /**
     * Shows exactly one float: the red-envelope icon when a red-envelope URL is configured,
     * otherwise the regular float menu. Either way, its logout action routes back to logout().
     */
    private void showFloat() {
        if (!TextUtils.isEmpty(SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getRedEnvelopeUrl())) {
            RedEnvelopeFloatIconManager.getInstance().setRedEnvelopeFloatListener(new RedEnvelopeFloatIconManager.RedEnvelopeFloatListener() {
                @Override
                public void onLogoutSuccess() {
                    logout();
                }
            });
            RedEnvelopeFloatIconManager.getInstance().init(mActivity);
            RedEnvelopeFloatIconManager.getInstance().showFloat();
            return;
        }
        FloatViewManager.getInstance(mActivity).setFloatMenuListener(new FloatViewManager.FloatMenuListener() {
            @Override
            public void onLogoutSuccess() {
                logout();
            }
        });
        FloatViewManager.getInstance(mActivity).showFloat();
    }

    /**
     * Destroys both float kinds, whichever one showFloat chose.
     */
    private void destroyFloat() {
        FloatViewManager.getInstance(mActivity).destroy();
        RedEnvelopeFloatIconManager.getInstance().destroy();
    }

    /**
     * Local teardown happens before the server replies, so polling, heartbeat and floats stop even
     * if the logout request fails.
     */
    public void logout() {
        OrderAction.getInstance().stopPolling();
        GameTimeHeartbeatTask.getInstance().stopGameTimeHeartbeat();
        destroyFloat();
        // getAccessToken still sees mUserInfo here, because it is cleared only after a successful
        // reply.
        HttpHelperUtils.logout(getAccessToken(), new HttpCallBack<String>() {
            @Override
            public void onFinished(ResponseResult<String> responseResult) {
                // Without a registered listener the reply is dropped and mUserInfo is kept.
                if (mLogoutListener == null) {
                    return;
                }
                if (responseResult.getStatusCode() == 1) {
                    mUserInfo = null;
                    mLogoutListener.onLogoutSuccess();
                } else {
                    mLogoutListener.onLogoutFail();
                }
            }
        });
    }

    /**
     * Falls back from the current login to the latest stored user, then to an empty string when
     * neither exists.
     */
    private String getAccessToken() {
        if (mUserInfo != null) {
            return mUserInfo.getAccessToken();
        }
        User user = UserDao.getInstance().getLatestLoginUser(0);
        return user == null ? "" : user.getAccessToken();
    }

    /**
     * 角色上报，type：1 角色登录，2 角色升级，3 退出游戏
     */
    public void uploadRoleInfo(Role role, int type) {
        // The role is stored and the red point refreshed before the upload. The upload result is
        // only logged, so a failed upload does not change the later steps.
        RoleManager.getInstance().setRole(role);
        RedEnvelopeFloatIconManager.getInstance().refreshRedPoint();
        HttpHelperUtils.uploadRoleInfo(getAccessToken(), role, type, new HttpCallBack<String>() {
            @Override
            public void onFinished(ResponseResult<String> responseResult) {
                Log.d("uploadRoleInfo result " + responseResult.getStatusCode());
            }
        });
        // Only a role login (type 1) goes on to the create-role check.
        if (type != 1) {
            return;
        }
        // 在本机第一次登录的角色才展示创角页面
        String roleKey = "," + role.getServerId() + "_" + role.getRoleId() + ",";
        String createdRoles = SharedPreferencesHelper.getString(CREATED_ROLES);
        if (createdRoles.contains(roleKey)) {
            return;
        }
        // The role is recorded before the dialog is decided. A later login of the same role
        // therefore skips the page even when no create-role URL was configured.
        SharedPreferencesHelper.save(CREATED_ROLES, createdRoles + roleKey);
        String createRoleUrl = SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getCreateRoleUrl();
        if (!TextUtils.isEmpty(createRoleUrl)) {
            new CreateRoleDialog(mActivity, createRoleUrl).show();
        }
    }

    /**
     * 下单：创建订单后打开支付页，到账结果由订单轮询回调
     */
    public void pay(final Order order, final PayListener payListener) {
        // The callback dismisses this dialog first, on both success and failure.
        LoadingDialog.showLoadingDialog(mActivity);
        HttpHelperUtils.createOrder(getAccessToken(), order, new HttpCallBack<JSONObject>() {
            @Override
            public void onFinished(ResponseResult<JSONObject> responseResult) {
                LoadingDialog.dismissLoadingDialog();
                if (responseResult.getStatusCode() != 1 || responseResult.getData() == null) {
                    Log.e("create order fail: " + responseResult.getMessage());
                    payListener.payFail();
                    return;
                }
                // The server's "number" becomes the order's SDK order id before the order is
                // queued for polling; optString gives an empty string if the field is missing.
                order.setVelvonexOrderId(responseResult.getData().optString("number"));
                // Here payListener is called directly only on create failure. It is handed to
                // PluginManager for the later results.
                PluginManager.getInstance().setPayListener(payListener);
                OrderAction.getInstance().addOrder(order);
                // If no activity can open the pay URL, the error is only logged; the order stays
                // queued and payListener is not called.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseResult.getData().optString("pay_url")));
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("open pay page error: " + e);
                }
            }
        });
    }

    /**
     * 游戏主动查询订单
     */
    public void onPayResponse() {
        // Uses the current token, so mUserInfo wins over the stored user when logged in.
        OrderAction.getInstance().queryOrder(mActivity, getAccessToken());
    }

    /**
     * 退出弹窗，退出内容为退出类弹窗配置的图片
     */
    public void exit(final Activity activity, final ExitListener exitListener) {
        HttpHelperUtils.getPopupList(PopLayerType.EXIT, "", getAccessToken(), new HttpCallBack<JSONObject>() {
            @Override
            public void onFinished(ResponseResult<JSONObject> responseResult) {
                // Only the first popup entry is used. A failed request, a missing array or an
                // empty array all leave popup null.
                JSONObject popup = null;
                if (responseResult.getStatusCode() == 1 && responseResult.getData() != null) {
                    JSONArray popupArray = responseResult.getData().optJSONArray("popup");
                    if (popupArray != null) {
                        popup = popupArray.optJSONObject(0);
                    }
                }
                ExitDialog exitDialog = new ExitDialog(activity);
                exitDialog.setExitListener(exitListener);
                PopLayer popLayer;
                DayIntervalStrategy dayIntervalStrategy = null;
                // With no popup, the layer gets id 0, frequency 0 and an empty day interval, and
                // the dialog has no content image; it is still handed to PopLayer.show.
                if (popup == null) {
                    popLayer = new PopLayer(0, 0, "");
                } else {
                    popLayer = new PopLayer(popup.optInt("popup_id"), popup.optInt("frequency"), popup.optString("day_interval"));
                    exitDialog.setContentUrl(popup.optString("image"));
                    // A day-interval strategy is built only for a non-empty day_interval;
                    // otherwise ExitStrategy receives null.
                    if (!TextUtils.isEmpty(popup.optString("day_interval"))) {
                        dayIntervalStrategy = new DayIntervalStrategy(popLayer);
                    }
                }
                popLayer.setPopLayerDialog(exitDialog);
                popLayer.setStrategy(new ExitStrategy(popLayer, dayIntervalStrategy));
                popLayer.show(activity);
            }
        });
    }

    public void showPrivacy() {
        // Passes true where init passes false; agreeing here only logs.
        AgreementAction.getInstance().dealAgreement(mActivity, new AgreementListener() {
            @Override
            public void agree() {
                Log.d("privacy agreed");
            }
        }, true);
    }

    /**
     * 获取 OAID，拿到有效值时先保存
     */
    public void getOAID(Activity activity, final IOAIDGetter getter) {
        DeviceInfo.getOAID(new IOAIDGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
                // Only a valid OAID is saved, but the caller receives the result either way.
                if (DeviceInfo.checkValidity(result)) {
                    SharedPreferencesHelper.save(Constants.ANDROID_OAID, result);
                }
                getter.onOAIDGetComplete(result);
            }

            @Override
            public void onOAIDGetError(Exception error) {
                getter.onOAIDGetError(error);
            }
        });
    }

    /**
     * 已拥有的购买，每项为含 productId、expirationDate 的 JSON 字符串
     */
    public void obtainOwnedPurchases(final CallBackListener<List<String>> listener) {
        HttpHelperUtils.obtainOwnedPurchases(getAccessToken(), new HttpCallBack<JSONArray>() {
            @Override
            public void onFinished(ResponseResult<JSONArray> responseResult) {
                if (responseResult.getStatusCode() != 1 || responseResult.getData() == null) {
                    listener.onFailure(responseResult.getStatusCode(), responseResult.getMessage());
                    return;
                }
                List<String> ownedPurchases = new ArrayList<>();
                // Each array element becomes its JSON text, so two objects yield two strings; an
                // empty array still succeeds, with an empty list.
                for (int i = 0; i < responseResult.getData().length(); i++) {
                    ownedPurchases.add(responseResult.getData().optJSONObject(i).toString());
                }
                listener.onSuccess(ownedPurchases);
            }
        });
    }
}
