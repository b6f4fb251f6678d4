/*
 * Manages the floating icon, its menu and the submenu for the current Activity. Float data is
 * fetched asynchronously through FloatViewModel and cached here until destroy clears it, and only
 * a callback with status code 1 stores it. Once the icon is shown and enable equals
 * FLOAT_WINDOW_CUSTOM, a gravity listener watches for a face-down then face-up flip of the device
 * and routes it through checkShowOrHide, which hides the visible views or shows them again.
 * destroy unregisters that listener and hides all three views, so the next showFloat fetches fresh
 * data.
 */
package com.velvonex.plugin.floatmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.ResponseResult;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.plugin.floatmenu.floatwindow.FlipTipsAnimationDialog;
import com.velvonex.plugin.floatmenu.floatwindow.FloatData;
import com.velvonex.plugin.floatmenu.floatwindow.FloatIconManager;
import com.velvonex.plugin.floatmenu.menu.FloatMenuData;
import com.velvonex.plugin.floatmenu.menu.FloatMenuManager;
import com.velvonex.plugin.floatmenu.submenu.FloatSubmenuData;
import com.velvonex.plugin.floatmenu.submenu.SubmenuManager;

public class FloatViewManager {

    @SuppressLint("StaticFieldLeak")
    private volatile static FloatViewManager mFloatViewManager = null;

    public final static int FLOAT_WINDOW_CLOSE = 0;//关闭
    public final static int FLOAT_WINDOW_OPEN = 1;//显示
    public final static int FLOAT_WINDOW_CUSTOM = 2;//自定义显示方式

    /**
     * Set when the gravity z value drops below -9 (screen facing down) and consumed when it rises
     * above 9, so one toggle fires per complete flip rather than on every face-up reading.
     */
    private boolean secondHalfCircleFlag = false;
    private Context mContext;
    private FloatData mFloatData;
    private SensorManager mSensorManager;
    private FlipTipsAnimationDialog mFlipTipsAnimationDialog;
    private FloatMenuListener mFloatMenuListener;
    private SensorEventListener mSensorEventListener;

    private FloatViewManager(Context context) {
        mContext = context;
    }

    /**
     * A later Activity replaces the kept context, so the floats follow an activity started after
     * the first finished; other contexts are ignored. checkShowFloatIcon casts it to Activity, so
     * the first caller must pass an Activity.
     */
    public static FloatViewManager getInstance(Context context) {
        if (mFloatViewManager == null) {
            synchronized (FloatViewManager.class) {
                if (mFloatViewManager == null) {
                    mFloatViewManager = new FloatViewManager(context);
                }
            }
        }
        if (context instanceof Activity) {
            mFloatViewManager.mContext = context;
        }
        return mFloatViewManager;
    }

    public void setFloatMenuListener(FloatMenuListener floatMenuListener) {
        mFloatMenuListener = floatMenuListener;
    }


    /**
     * 展示浮标
     */
    public void showFloat() {
        // With no cached data a network fetch runs first. Otherwise the cached data is reused
        // without a request.
        if (mFloatData == null) {
            FloatViewModel.getInstance().getData(mContext, new HttpCallBack<FloatData>() {
                @Override
                public void onFinished(ResponseResult<FloatData> responseResult) {
                    // Any other status leaves mFloatData null, so isFloatUnable stays true and
                    // nothing is shown.
                    if (responseResult.getStatusCode() == 1) {
                        Log.d("showFloat getData success");
                        mFloatData = responseResult.getData();
                        checkShowFloatIcon();
                    }
                }
            });
        } else {
            checkShowFloatIcon();
        }
    }

    private void checkShowFloatIcon() {
        //浮标不可用或者二级菜单正在展示时，不展示浮标
        if (isFloatUnable() || SubmenuManager.getInstance().isAdd()) {
            return;
        }
        Log.d("checkShowFloatIcon");
        // init must precede show, because show adds the ImageView with the layout params that init
        // builds for this activity.
        FloatIconManager.getInstance().init((Activity) mContext, mFloatData);
        FloatIconManager.getInstance().show();
        // Registering after every show is harmless: the null check on mSensorEventListener keeps a
        // second listener from being created.
        registerSensorEventListener();
    }

    /**
     * 关闭浮标
     */
    public void destroy() {
        // The listener is only unregistered here; clearing the fields below is what allows
        // registerSensorEventListener to create a new one later.
        unRegisterSensorEventListener();
        FloatIconManager.getInstance().hide();
        FloatMenuManager.getInstance(mContext).hide();
        SubmenuManager.getInstance().hide();

        // With the cache cleared, isFloatUnable reports true until showFloat fetches the data
        // again.
        mFloatData = null;
        mSensorManager = null;
        mSensorEventListener = null;
        mFlipTipsAnimationDialog = null;
    }

    /**
     * 直接展示优惠券所在的二级菜单
     */
    public void showCoupon() {
        // Unlike showFloat, this always fetches and replaces the cache, even when data is already
        // held.
        FloatViewModel.getInstance().getData(mContext, new HttpCallBack<FloatData>() {
            @Override
            public void onFinished(ResponseResult<FloatData> responseResult) {
                if (responseResult.getStatusCode() == 1) {
                    mFloatData = responseResult.getData();
                    if (isFloatUnable()) {
                        return;
                    }
                    if (mFloatData.getContent() == null) {
                        return;
                    }
                    // Scans every menu entry's children for the first child whose item equals 2
                    // and opens that entry's submenu at child index j. If no child matches, the
                    // screen is left unchanged.
                    for (int i = 0; i < mFloatData.getContent().size(); i++) {
                        FloatMenuData floatMenuData = mFloatData.getContent().get(i);
                        if (floatMenuData == null || floatMenuData.getChild() == null) {
                            continue;
                        }
                        for (int j = 0; j < floatMenuData.getChild().size(); j++) {
                            if (floatMenuData.getChild().get(j).getItem() == 2) {
                                // The icon and menu are hidden first, and checkShowFloatIcon
                                // refuses to show the icon again while the submenu is added.
                                FloatIconManager.getInstance().hide();
                                FloatMenuManager.getInstance(mContext).hide();
                                SubmenuManager.getInstance().init(mContext);
                                SubmenuManager.getInstance().show(floatMenuData, j);
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    public void onResume() {
        SubmenuManager.getInstance().onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Context context) {
        // The submenu and menu are closed rather than moved, while the icon is repositioned for
        // the new screen width, or re-added if it is not currently shown.
        SubmenuManager.getInstance().hide();
        FloatMenuManager.getInstance(mContext).hide();
        // 如果浮标是展示状态更新Icon位置，同时判断是否更新小菜单位置。
        if (!isFloatUnable()) {
            FloatIconManager.getInstance().updateFloatIconOrMenuPosition();
        }
    }

    public void onLogout() {
        if (mFloatMenuListener != null) {
            mFloatMenuListener.onLogoutSuccess();
        }
    }

    public interface FloatMenuListener {
        void onLogoutSuccess();
    }

    /**
     * 注册重力感应监听
     */
    private void registerSensorEventListener() {
        // The flip gesture is only enabled when enable equals FLOAT_WINDOW_CUSTOM.
        if (mContext != null && mFloatData != null
                && mFloatData.getEnable() == FLOAT_WINDOW_CUSTOM
                && mSensorEventListener == null) {
            Log.d("registerSensorEventListener");
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // TYPE_GRAVITY reports about +9.8 on z when the screen faces up and about -9.8
                    // when it faces down. For example, laying the phone face down sets the flag,
                    // and turning it face up again toggles once and clears the flag.
                    if (event.values[2] > 9 && secondHalfCircleFlag) {
                        checkShowOrHide();
                        secondHalfCircleFlag = false;
                    }
                    if (event.values[2] < -9) {
                        secondHalfCircleFlag = true;
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Only stops delivery. The manager and listener fields are kept until destroy nulls them.
     */
    private void unRegisterSensorEventListener() {
        Log.d("unRegisterSensorEventListener");
        if (mSensorManager != null && mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }


    /**
     * A flip is ignored while the submenu is open. If the icon or menu is visible, they are hidden
     * at once when the NO_SHOW_FLIP_TIPS preference is set; otherwise the tips dialog is shown,
     * and its positive button does the hiding. If neither is visible, the icon is shown again.
     */
    private void checkShowOrHide() {
        if (SubmenuManager.getInstance().isAdd()) {
            return;
        }
        if (FloatIconManager.getInstance().isAdd()
                || FloatMenuManager.getInstance(mContext).isShowMenu()) {
            if (SharedPreferencesHelper.getBoolean("NO_SHOW_FLIP_TIPS")) {
                FloatIconManager.getInstance().hide();
                FloatMenuManager.getInstance(mContext).hide();
            } else {
                showFlipTipsDialog();
            }
        } else {
            showFloat();
        }
    }

    private void showFlipTipsDialog() {
        // The null check stops a second dialog stacking on a flip made while one is open. The
        // dismiss listener resets the field so a later flip can show it again.
        if (mFlipTipsAnimationDialog == null) {
            mFlipTipsAnimationDialog = new FlipTipsAnimationDialog(mContext);
            mFlipTipsAnimationDialog.show();
            mFlipTipsAnimationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mFlipTipsAnimationDialog = null;
                }
            });
            mFlipTipsAnimationDialog.setOnClickListener(new FlipTipsAnimationDialog.OnClickListener() {
                @Override
                public void onPositiveClick() {
                    FloatIconManager.getInstance().hide();
                    FloatMenuManager.getInstance(mContext).hide();
                }
            });
        }
    }

    public boolean isFloatUnable() {
        // FLOAT_WINDOW_OPEN, FLOAT_WINDOW_CUSTOM and any other non-zero value all count as
        // enabled.
        return mFloatData == null || mFloatData.getEnable() == FLOAT_WINDOW_CLOSE;
    }

}
