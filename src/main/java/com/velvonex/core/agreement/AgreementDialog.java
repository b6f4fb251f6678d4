/*
 * Shows the agreement page in a WebView inside a rounded dialog sized as a fraction of the screen.
 * The page is the update URL or the confirm URL from stored config, with the middleware version
 * added as a query parameter. A JS bridge carries the call scene, and initView passes mCallScene
 * to that bridge, so setCallScene must run before the view is built. Orientation changes resize
 * the window, and dismissal destroys the WebView.
 */
package com.velvonex.core.agreement;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.RelativeLayout;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.Log;
import com.velvonex.base.utils.PackageInfo;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.utils.UiUtils;
import com.velvonex.base.webview.android.BaseAndroidWebView;
import com.velvonex.base.widget.dialog.BaseDialog;

public class AgreementDialog extends BaseDialog {
    private RelativeLayout mRlRootView;
    private BaseAndroidWebView mAndroidWebView;
    private final boolean mIsAgreementUpdate;
    private int mCallScene;
    /**
     * Last orientation seen, used to skip resizing when a configuration change keeps the same
     * orientation.
     */
    private int oldOrientation;

    protected AgreementDialog(Context context, boolean isAgreementUpdate) {
        super(context, ResourceUtils.getStyleId("jh_base_dialog_style"));
        oldOrientation = context.getResources().getConfiguration().orientation;
        mIsAgreementUpdate = isAgreementUpdate;
    }

    private void setSize() {
        // Example: on a 1920x1080 landscape screen the window becomes 1286x874 after int
        // truncation. Portrait uses 81% of the width and 57% of the height.
        if (CommonUtils.isScreenOrientationLandscape()) {
            getWindow().setLayout((int) (DensityUtil.getScreenWidth() * 0.67), (int) (DensityUtil.getScreenHeight() * 0.81));
        } else {
            getWindow().setLayout((int) (DensityUtil.getScreenWidth() * 0.81), (int) (DensityUtil.getScreenHeight() * 0.57));
        }
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId("jh_dialog_agreement_detail");
    }

    @Override
    public void initVariable() {
        mRlRootView = findViewById(ResourceUtils.getId("jh_rl_root"));
    }

    @Override
    public void initView() {
        setSize();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mAndroidWebView = new BaseAndroidWebView(mContext);
        // The call scene is captured here, so a later setCallScene has no effect on this bridge.
        AgreementJsImpl agreementJs = new AgreementJsImpl(mContext, mCallScene);
        agreementJs.setAndroidWebView(mAndroidWebView);
        mAndroidWebView.setJsImpl(agreementJs);
        // Registers the dialog itself as a JavaScript interface, alongside the JS implementation.
        mAndroidWebView.addJsInterface(this);
        mAndroidWebView.setLayoutParams(layoutParams);
        mRlRootView.addView(mAndroidWebView);
        String agreementUrl;
        if (mIsAgreementUpdate) {
            agreementUrl = SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getAgreementUpdateUrl();
        } else {
            agreementUrl = SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getAgreementConfirmUrl();
        }
        // The SDK version is sent as a query parameter on either URL.
        agreementUrl += "?sdkVersion=" + PackageInfo.getMiddlewareVersion();
        mAndroidWebView.loadUrl(agreementUrl);
        UiUtils.setRoundRect(mRlRootView);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Null if the dialog is dismissed before initView ran. Otherwise the WebView is destroyed
        // after the dialog closes.
        if (mAndroidWebView != null) {
            mAndroidWebView.onDestroy();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("AgreementDialog onConfigurationChanged, old orientation is " + oldOrientation);
        Log.d("AgreementDialog onConfigurationChanged, new orientation is " + newConfig.orientation);
        if (oldOrientation == newConfig.orientation) {
            return;
        }
        // The stored orientation is refreshed before resizing, so a later change back is detected
        // rather than skipped.
        oldOrientation = mContext.getResources().getConfiguration().orientation;
        setSize();
    }

    public void setCallScene(int callScene) {
        this.mCallScene = callScene;
    }
}
