/*
 * Dialog that hosts the account-deletion web page with an account-delete JS bridge. setUrl must be
 * called before initView runs, because initView creates the web view, places it below the title
 * area and loads mUrl right away. The root is padded by the notch height on the side the notch
 * faces, and the back control only dismisses.
 */
package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.utils.NotchScreenUtil;
import com.velvonex.base.webview.StructureWebView;
import com.velvonex.base.widget.dialog.BaseDialog;
import com.velvonex.plugin.floatmenu.submenu.account.delete.AccountDeleteJsImpl;
import com.velvonex.sdk.mkt.R;

public class RedEnvelopeAccountDeleteDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout rlRootView;
    private TextView mTvBack;
    private String mUrl;
    private RelativeLayout rlTitle;
    /**
     * Computed once when the instance is constructed, using the notch helper.
     */
    private final int notchScreenHeight = NotchScreenUtil.getNotchScreenHeight(mContext);

    public RedEnvelopeAccountDeleteDialog(Context context) {
        super(context, R.style.jh_base_dialog_style);
    }

    @Override
    public int getContentView() {
        return R.layout.jh_dialog_account_delete;
    }

    @Override
    public void initVariable() {
        rlRootView = findViewById(R.id.jh_rl_root);
        rlTitle = findViewById(R.id.rl_title);
        mTvBack = findViewById(R.id.jh_back);
    }

    @Override
    public void initView() {

        // Portrait pads the top. Landscape pads the left or right depending on which way the
        // device is turned; if neither landscape check matches, no padding is added.
        if (!CommonUtils.isScreenOrientationLandscape()) {
            rlRootView.setPadding(0, notchScreenHeight, 0, 0);
        } else {
            if (CommonUtils.isLeftLandscape()) {
                rlRootView.setPadding(notchScreenHeight, 0, 0, 0);
            } else if (CommonUtils.isRightLandscape()) {
                rlRootView.setPadding(0, 0, notchScreenHeight, 0);
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Pushes the web view 41 dp down from the top of the root so it sits below the title area.
        params.topMargin = DensityUtil.dip2px(41);
        mWebView = new StructureWebView.Builder(mContext).setBaseJs(new AccountDeleteJsImpl(mContext)).build();
        // The dialog itself is passed to the bridge setup along with the JS object from the
        // builder.
        mWebView.addJsInterface(this);
        mWebView.setLayoutParams(params);
        rlRootView.addView(mWebView);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void initListener() {
        mTvBack.setOnClickListener(this);
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jh_back) {
            dismiss();
        }
    }
}
