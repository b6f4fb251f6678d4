/*
 * Hosts the Unity player and connects game code to a channel SDK reached through ChannelApi. Each
 * lifecycle and system callback calls super and then forwards the same event to ChannelApi. Static
 * entry points start SDK work such as init, login, pay, exit and purchase queries, and each result
 * goes back as a string message to the SDKGameObject through UnitySendMessage. The static state is
 * shared: instance, isInit, screenHigh and subscribeList. onCreate must run before any static
 * method, because they pass instance, and initSDK must succeed before login does anything.
 */
package com.lanmera.kp;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowInsets;

import com.velvonex.api.ChannelApi;
import com.velvonex.base.bean.Order;
import com.velvonex.base.bean.Role;
import com.velvonex.base.bean.UserInfo;
import com.velvonex.base.callback.IOAIDGetter;
import com.velvonex.core.callback.CallBackListener;
import com.velvonex.core.callback.ExitListener;
import com.velvonex.core.callback.InitListener;
import com.velvonex.core.callback.LoginListener;
import com.velvonex.core.callback.LogoutListener;
import com.velvonex.core.callback.PayListener;
import com.manager.PhotoManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import io.github.noodle1983.Boostrap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HmlMainActivity extends com.unity3d.player.UnityPlayerActivity {
    private static final String TAG = "HmlMainActivity";
    /**
     * Name of the game object that receives every UnitySendMessage sent here, under method names
     * such as OnInitSdk, OnLogin, OnLogout, OnBuy, OnExit and OnSubscribe.
     */
    private static final String UnityCallObject = "SDKGameObject";

    /**
     * Assigned in onCreate and passed to ChannelApi by the static methods, so it is null until the
     * activity has been created.
     */
    private static HmlMainActivity instance = null;
    /**
     * Becomes true only in initSuccess and never goes back to false. While it is false, login
     * returns silently and logout replies "failed".
     */
    private static boolean isInit = false;
    /**
     * Mirrors the latest window focus state given to onWindowFocusChanged.
     */
    private boolean m_isFocus = false;

    /**
     * Width-to-height ratio above which isFoldingScreen reports true.
     */
    public static final float MAX_WIDTH_HEIGHT = 0.75f;

    /**
     * Last list returned by obtainOwnedPurchases, where each element is a JSON string with
     * productId. It stays null until that call succeeds, and isSubscribde reads it.
     */
    public static List<String> subscribeList;
    /**
     * Notch height measured in onAttachedToWindow. It stays 0 until then, and always on devices
     * below API 23.
     */
    private static int screenHigh = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Native library setup gets the app's files directory path and runs before super.onCreate,
        // so it is done before the Unity player starts.
        Boostrap.InitNativeLibBeforeUnityPlay(getApplication().getApplicationContext().getFilesDir().getPath());
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate, so static calls made during super.onCreate would still
        // see the old value.
        instance = this;
        ChannelApi.getInstance().onCreate(this);

        // bugly
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(instance);
        //渠道标签
        strategy.setAppChannel(getSDKVersion());
        // Crash reporting is tagged with the channel string built by getSDKVersion, so reports can
        // be split by middleware and channel version.
        CrashReport.initCrashReport(instance, "YOUR_BUGLY_APP_ID", false, strategy);

        // Called on every creation. If init already succeeded in this process, it only replies
        // "true" again.
        initSDK();
    }


    /**
     * This and the lifecycle overrides below share one pattern: call super first, then pass the
     * same event and this activity to ChannelApi.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ChannelApi.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelApi.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelApi.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelApi.getInstance().onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ChannelApi.getInstance().onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChannelApi.getInstance().onDestroy(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChannelApi.getInstance().onConfigurationChanged(this, newConfig);
        Log.i(TAG, "newConfig.screenHeightDp:" + newConfig.screenHeightDp
                + ", newConfig.screenWidthDp:" + newConfig.screenWidthDp);

        //monitor是否在转化屏幕

        if (isFoldingScreen(newConfig)) {
            // The flag is sent as the text "true" or "false", not as a boolean.
            UnityPlayer.UnitySendMessage(UnityCallObject, "OnChangeScreenRotio", "true");
        } else {
            UnityPlayer.UnitySendMessage(UnityCallObject, "OnChangeScreenRotio", "false");
        }
    }

    /**
     * Asks ChannelApi for the OAID. Neither the result nor the error is passed on to the game.
     */
    public static void getOAID() {
        ChannelApi.getInstance().getOAID(instance, new IOAIDGetter() {
            @Override
            public void onOAIDGetComplete(String result) {
            }

            @Override
            public void onOAIDGetError(Exception error) {
            }
        });
    }


    /**
     * Ratio is computed in dp. For example, 411 wide by 891 high gives 0.46, which is false, and
     * 673 by 841 gives 0.80, which is true. Any landscape shape gives more than 1 and also returns
     * true.
     */
    public static boolean isFoldingScreen(Configuration newConfig) {
        float w = (float) newConfig.screenWidthDp / newConfig.screenHeightDp;
        return w > MAX_WIDTH_HEIGHT;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the static instance rather than this, which is the same object once onCreate has
        // run.
        ChannelApi.getInstance().onRequestPermissionsResult(instance, requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ChannelApi.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        m_isFocus = hasFocus;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ChannelApi sees the result first, then PhotoManager gets the same request code, result
        // code and intent.
        ChannelApi.getInstance().onActivityResult(this, requestCode, resultCode, data);
        //拍照照片选择处理回调
        PhotoManager.GetInstance().DealWithPhotoResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity only closes if the SDK exit flow
        // reports exitSuccess.
        exit();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getRootWindowInsets needs API 23. Below that, no notch data is saved and screenHigh
        // stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 初始化以后获得刘海高度调用这个方法
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            // Records whether the insets show a notch, then reads the notch height from the same
            // insets.
            NotchScreenTool2.saveScreen(this, NotchScreenTool2.IsNotchScreen(this, windowInsets));
            screenHigh = NotchScreenTool2.getNotchScreenHigh(this, windowInsets);
            Log.d(TAG, "screenHigh onAttachedToWindow:" + screenHigh);
        }
    }

    /**
     * A repeat call replies "true" at once without touching the SDK. Otherwise the result of
     * ChannelApi.init arrives later as OnInitSdk. The logout listener is registered only after a
     * successful init, so OnLogout results depend on init having succeeded.
     */
    public static void initSDK() {
        // 已经初始化了的情况,立刻回调true
        if (isInit) {
            UnityPlayer.UnitySendMessage(UnityCallObject, "OnInitSdk", "true");
            return;
        }
        ChannelApi.getInstance().init(instance, new InitListener() {
            @Override
            public void initSuccess() {
                Log.d(TAG, "SDK init success");
                // The flag is set before the message is sent, so a game call made in response to
                // OnInitSdk already passes the isInit checks.
                isInit = true;
                // 初始化成功
                UnityPlayer.UnitySendMessage(UnityCallObject, "OnInitSdk", "true");

                // 登出回调
                ChannelApi.getInstance().setLogoutListener(new LogoutListener() {

                    @Override
                    public void onLogoutSuccess() {
                        Log.d(TAG, "SDK logout success");
                        UnityPlayer.UnitySendMessage(UnityCallObject, "OnLogout", "succeed");
                    }

                    @Override
                    public void onLogoutFail() {
                        Log.d(TAG, "SDK logout fail");

                        UnityPlayer.UnitySendMessage(UnityCallObject, "OnLogout", "failed");
                    }
                });
            }

            @Override
            public void initFail(int code, String msg) {
                // 初始化失败
                Log.d(TAG, "SDK init fail");

                // isInit stays false, so a later initSDK call tries ChannelApi.init again.
                UnityPlayer.UnitySendMessage(UnityCallObject, "OnInitSdk", "false");
            }
        });
    }

    public static void login() {
        if (!isInit) {
            return;
        }

        Log.d(TAG, "SDK start login");
        // On success, the game gets a JSON text with app_id and authorize_code. Every failure
        // sends the plain word "failed".
        ChannelApi.getInstance().login(new LoginListener() {
            @Override
            public void onLoginSuccess(String code) {
                try {
                    Log.d(TAG, "SDK login success");
                    // Example payload: {"app_id":"<id>","authorize_code":"<code>"}. If getAppId or
                    // put throws, the catch below reports "failed" instead.
                    JSONObject obj = new JSONObject();
                    obj.put("app_id", ChannelApi.getInstance().getAppId(instance));
                    obj.put("authorize_code", code);

                    UnityPlayer.UnitySendMessage(UnityCallObject, "OnLogin", obj.toString());
                } catch (Exception e) {
                    Log.d(TAG, "SDK login fail -> Exception ");

                    UnityPlayer.UnitySendMessage(UnityCallObject, "OnLogin", "failed");
                }
            }

            @Override
            public void onLoginFail(int errorCode, String error) {
                Log.d(TAG, "SDK login fail ErrorCode");

                UnityPlayer.UnitySendMessage(UnityCallObject, "OnLogin", "failed");
            }
        });
    }

    /**
     * Builds a UserInfo from the three values and hands it to ChannelApi.onLoginResponse.
     */
    public static void loginRsp(String accessToken, String userId, String uniqueId) {
        UserInfo userInfo = new UserInfo();
        userInfo.setAccessToken(accessToken);
        userInfo.setUserId(userId);
        userInfo.setUniqueId(uniqueId);
        userInfo.setExtraData("");
        ChannelApi.getInstance().onLoginResponse(userInfo);
    }

    public static void logout() {
        if (!isInit) {
            Log.d(TAG, "SDK logout not isInit");
            UnityPlayer.UnitySendMessage(UnityCallObject, "OnLogout", "failed");
            return;
        }

        Log.d(TAG, "SDK start logout");
        // The result arrives through the LogoutListener registered in initSDK, not here.
        ChannelApi.getInstance().logout();
    }

    public static void uploadUserData(int upLoadType, String serverId, String serverName,
                                      String roleId, String roleName, int roleLevel, int vipLevel,
                                      int rebirthLevel, int roleCombat, int money, String specificServerId, String partyName,
                                      long roleCreateTime, long roleUpdateTime, int serverStartTime) {

        // The game's type codes are remapped as 1 to 2, 2 to 1 and 3 to 3. For example, upLoadType
        // 2 (role login) uploads with 1. Any other value leaves 0 and nothing is uploaded.
        int reportData = 0;

        if (upLoadType == 1) { //角色升级时
            reportData = 2;
        } else if (upLoadType == 2) { //角色登录时
            reportData = 1;
        } else if (upLoadType == 3) { //退出游戏
            reportData = 3;
        }

        if (reportData == 0) {
            return;
        }

        Role role = new Role();
        role.setServerId(serverId);
        role.setServerName(serverName);
        role.setRoleId(roleId);
        role.setRoleName(roleName);
        role.setRoleLevel(roleLevel);
        role.setRebirthLevel(rebirthLevel);
        role.setVipLevel(vipLevel);
        // The money argument is stored as the role balance.
        role.setBalance(money);
        role.setPartyName(partyName);
        role.setRoleCreateTime(roleCreateTime);
        role.setRoleUpdateTime(roleUpdateTime);
        role.setSpecificServerId(specificServerId);
        role.setServerStartTime(serverStartTime);
        // roleCombat becomes the combat power.
        role.setCombatPower(roleCombat);

        ChannelApi.getInstance().uploadRoleInfo(role, reportData);
    }

    /**
     * There is no isInit check here. totalPrice becomes the order money, payUniqueID the CP order
     * id, and isVIP the product type.
     */
    public static void orderPay(String payUniqueID, String productName, String product_id, String productDes, int quantity, int totalPrice, String notifyUrl, String payExtraData, int isVIP) {
        Log.d(TAG, "SDK start buy");

        Order order = new Order();
        order.setMoney(totalPrice);
        order.setCpOrderId(payUniqueID);
        order.setProductId(product_id);
        order.setProductName(productName);
        order.setProductCount(quantity);
        order.setProductDescription(productDes);
        order.setNotifyUrl(notifyUrl);
        order.setProductType(isVIP);
        order.setPayExtraData(payExtraData);


        ChannelApi.getInstance().pay(order, new PayListener() {
            @Override
            public void paySuccess(String orderId) {
                // The SDK order id is not forwarded. The game only receives "success" or "failed".
                UnityPlayer.UnitySendMessage(UnityCallObject, "OnBuy", "success");
            }

            @Override
            public void payFail() {
                UnityPlayer.UnitySendMessage(UnityCallObject, "OnBuy", "failed");
            }
        });

    }

    public static void exit() {

        ChannelApi.getInstance().exit(instance, new ExitListener() {
            @Override
            public void exitSuccess() {
                // The game is told "false" under OnExit before the activity finishes. On
                // exitCancel, nothing is sent and play continues.
                UnityPlayer.UnitySendMessage(UnityCallObject, "OnExit", "false");
                instance.finish();
            }

            @Override
            public void exitCancel() {
                Log.d(TAG, "continue game");
            }
        });
    }

    public static void showPrivacy() {

        ChannelApi.getInstance().showPrivacy();
    }

    public static String getChannelID() {

        return ChannelApi.getInstance().getChannelId(instance);
    }

    public static String getGameChannelId() {

        return ChannelApi.getInstance().getPackageId(instance);
    }

    /**
     * Joins the two config versions with '#'. A missing file or key gives an empty side, so a
     * present middleware version 2.1 with no channel config yields "2.1#".
     */
    public String getSDKVersion() {
        String mkt_version = "";
        // 中台和渠道配置统一读取 xc_jh_sdk 下的文件
        JSONObject mktConfig = getConfigJson("xc_jh_sdk/mkt_middleware_info.json");
        if (mktConfig != null) {
            mkt_version = mktConfig.optString("version", "");
        }
        String channel_version = "";
        JSONObject channelConfig = getConfigJson("xc_jh_sdk/channel_config.json");
        if (channelConfig != null) {
            channel_version = channelConfig.optString("version", "");
        }
        return mkt_version + "#" + channel_version;
    }

    /**
     * Reads an asset as text and joins its lines without separators, which is harmless for JSON
     * because newlines are only whitespace there. Any failure, such as a missing asset or
     * malformed JSON, returns null, and callers test for that.
     */
    private JSONObject getConfigJson(String path) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            AssetManager am = getApplicationContext().getAssets();
            BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(path)));
            String line = "";
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
            return new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates to NotchScreenTool2 with the static instance.
     */
    public static boolean AndroidIsScreenAdapt() {

        return NotchScreenTool2.getScreenType(instance);
    }

    /**
     * Returns the cached value from onAttachedToWindow without measuring again.
     */
    public static int GetNotchScreenHeight() {
        return screenHigh;
    }

    public static void getPlayerInfo() {
    }

    public static void obtainOwnedPurchases() {
        // The list is stored even when it is empty. OnSubscribe "true" is sent only when the list
        // is non-empty and every entry parses with productId and expirationDate. One bad entry
        // stops the loop and sends nothing.
        ChannelApi.getInstance().obtainOwnedPurchases(new CallBackListener<List<String>>() {
            @Override
            public void onSuccess(List<String> ownedPurchases) {
                Log.d(TAG, "obtainOwnedPurchases onSuccess, ownedPurchases is " + ownedPurchases.toString());
                subscribeList = ownedPurchases;
                //如果不为空，说明已经购买过了，解析这些json并打印商品id和过期时间
                if (!ownedPurchases.isEmpty()) {
                    try {
                        for (int i = 0; i < ownedPurchases.size(); i++) {
                            JSONObject object = new JSONObject(ownedPurchases.get(i));
                            Log.d(TAG, "商品id：" + object.getString("productId"));
                            Log.d(TAG, "商品过期时间：" + object.getLong("expirationDate"));
                        }
                        UnityPlayer.UnitySendMessage(UnityCallObject, "OnSubscribe", "true");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int code, String error) {

            }
        });
    }

    /**
     * Compares chunbaoId with each entry's productId read as an integer. For example, an entry
     * with "productId":"1001" matches 1001. An entry that fails JSON parsing is skipped and the
     * scan goes on. The result is false when the list is null or empty.
     */
    public static boolean isSubscribde(int chunbaoId) {
        if (subscribeList != null && !subscribeList.isEmpty()) {
            for (int i = 0; i < subscribeList.size(); i++) {
                try {
                    JSONObject object = new JSONObject(subscribeList.get(i));
                    int id = Integer.parseInt(object.getString("productId"));
                    if (chunbaoId == id) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * Forwards the pay response notice to ChannelApi with no arguments.
     */
    public static void onPayResponse() {
        ChannelApi.getInstance().onPayResponse();
    }

}
