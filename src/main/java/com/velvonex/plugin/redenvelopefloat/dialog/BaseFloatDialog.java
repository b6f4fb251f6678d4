/*
 * Abstract base for the floating web dialogs. It shows the window full-screen and, on Android P
 * and later, lets it extend into the short-edge display cutout. An orientation listener sorts
 * sensor angles into four bands. When the band changes, it waits 700 ms, re-pads the web root for
 * the notch and calls the onConfigurationChanged hook. Subclasses must pass their web root through
 * setWebRootPadding(View) before setSize or rotation handling can act. dismiss turns the listener
 * off.
 */
package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.NotchScreenUtil;
import com.velvonex.base.utils.ThreadPoolUtil;
import com.velvonex.base.widget.dialog.BaseDialog;

/**
 * 基类 Dialog
 */
public abstract class BaseFloatDialog extends BaseDialog {
    private View mWebRoot;
    private OrientationEventListener orientationEventListener;
    /**
     * Both orientations start at 0, so an initial reading near upright triggers no re-layout.
     */
    private int lastOrientation;
    private int currentOrientation;

    protected BaseFloatDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            WindowManager.LayoutParams lp = window.getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(lp);
        }
        setOrientationEventListener();
    }

    private void setOrientationEventListener() {
        orientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Until a subclass supplies the web root, readings are ignored, so the padding
                // code never runs without a view.
                if (mWebRoot == null || orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Angles outside the four 20-degree bands, such as 45, leave currentOrientation
                // unchanged. For example, 95 maps to 90.
                if (orientation > 350 || orientation < 10) { //0度
                    currentOrientation = 0;
                } else if (orientation > 80 && orientation < 100) { //90度
                    currentOrientation = 90;
                } else if (orientation > 170 && orientation < 190) { //180度
                    currentOrientation = 180;
                } else if (orientation > 260 && orientation < 280) { //270度
                    currentOrientation = 270;
                }
                if (lastOrientation != currentOrientation) {
                    // The 700 ms delay gives the screen time to finish rotating, so the landscape
                    // checks in setWebRootPadding see the new side. lastOrientation is updated
                    // only after the work runs.
                    ThreadPoolUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setWebRootPadding();
                            onConfigurationChanged();
                            lastOrientation = currentOrientation;
                        }
                    },700);
                }
            }
        };
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        } else {
            orientationEventListener.disable();
        }
    }

    /**
     * Hook run after each detected rotation; subclasses override it to re-layout. Here it only
     * logs.
     */
    public void onConfigurationChanged() {
        Log.d("BaseFloatDialog:onConfigurationChanged");
    }

    public void setWebRootPadding(View webRoot) {
        mWebRoot = webRoot;
        setWebRootPadding();
    }

    /**
     * Only landscape changes the width, to 66% of the screen width. Portrait keeps the width set
     * in the layout.
     */
    public void setSize() {
        if (CommonUtils.isScreenOrientationLandscape()) {
            ViewGroup.LayoutParams layoutParams = mWebRoot.getLayoutParams();
            layoutParams.width = (int) (DensityUtil.getScreenWidth() * 0.66);
            mWebRoot.setLayoutParams(layoutParams);
        }
    }

    private void setWebRootPadding() {
        if (CommonUtils.isLeftLandscape()) {
            // Left landscape pads the left edge by the notch height plus 15. Right landscape needs
            // no padding. Portrait pads the top by the notch height minus 15.
            mWebRoot.setPadding(NotchScreenUtil.getNotchScreenHeight(mContext) + 15, 0, 0, 0);
        } else if (CommonUtils.isRightLandscape()) {
            mWebRoot.setPadding(0, 0, 0, 0);
        } else {
            mWebRoot.setPadding(0, NotchScreenUtil.getNotchScreenHeight(mContext) - 15, 0, 0);
        }
    }


    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void dismiss() {
        // The listener is disabled after the base dismiss, so later sensor readings stop driving
        // layout on a closed dialog.
        super.dismiss();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }
}
