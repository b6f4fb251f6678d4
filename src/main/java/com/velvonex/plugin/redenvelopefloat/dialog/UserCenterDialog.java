/*
 * Floating dialog that shows the user-center web page through a JS bridge that is given the
 * account-deletion URL. onCreate builds the web view after the base setup, attaches it to the web
 * container and loads the page at once. The title view is linked to the web view so page titles
 * can appear in the header. Back steps through web history before closing, and each way of closing
 * brings back the red-envelope float icon.
 */
package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.base.webview.StructureWebView;
import com.velvonex.plugin.redenvelopefloat.RedEnvelopeFloatIconManager;
import com.velvonex.sdk.mkt.R;

public class UserCenterDialog extends BaseFloatDialog implements View.OnClickListener {
    private ImageView mClose;
    private ImageView mBack;
    private TextView mTitleTv;
    private RelativeLayout mRoot;
    private RelativeLayout mWebRoot;
    /**
     * Both URLs are fixed at construction; deleteAccountUrl is only handed to the JS bridge.
     */
    private final String userCenterUrl;
    private final String deleteAccountUrl;

    public UserCenterDialog(Context context, String userCenterUrl, String deleteAccountUrl) {
        super(context, R.style.jh_base_dialog_style);
        this.userCenterUrl = userCenterUrl;
        this.deleteAccountUrl = deleteAccountUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWebView uses mWebRoot and mTitleTv, so they must already be bound through
        // initVariable when super.onCreate returns.
        initWebView();
    }

    @Override
    public int getContentView() {
        return R.layout.jh_user_center_dialog;
    }

    @Override
    public void initVariable() {
        mTitleTv = findViewById(R.id.jh_title);
        mWebRoot = findViewById(R.id.jh_web_root);
        mRoot = findViewById(R.id.jh_root);
        mBack = findViewById(R.id.jh_back);
        mClose = findViewById(R.id.jh_close);
        mBack.setOnClickListener(this);
        mClose.setOnClickListener(this);

        setWebRootPadding(mRoot);

        setSize();
    }

    private void initWebView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mWebView = new StructureWebView.Builder(mContext).setBaseJs(new RedEnvelopeAccountJsImpl(mContext, deleteAccountUrl)).setSpecialWebViewClient().build();
        mWebView.addJsInterface(this);
        mWebView.setTitleTv(mTitleTv);
        mWebView.setLayoutParams(params);
        mWebRoot.addView(mWebView);
        mWebView.loadUrl(userCenterUrl);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jh_back) {
            // While there is history, back moves one page back in the web view. At the first page
            // it closes the dialog and shows the float icon again.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                dismiss();
                RedEnvelopeFloatIconManager.getInstance().showFloat();
            }
        } else if (v.getId() == R.id.jh_close) {
            // Close ignores web history.
            dismiss();
            RedEnvelopeFloatIconManager.getInstance().showFloat();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView!=null&&mWebView.canGoBack()){
            mWebView.goBack();
        }else{
            // System back uses the base dialog's own back handling instead of calling dismiss,
            // then restores the float icon.
            super.onBackPressed();
            RedEnvelopeFloatIconManager.getInstance().showFloat();
        }
    }

}
