/*
 * Dialog that shows a create-role web page from a given URL inside a web root sized from the
 * screen. It uses CreateRoleJsImpl as the page's script bridge and closes on the close button or
 * Back.
 */
package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvonex.base.utils.CommonUtils;
import com.velvonex.base.utils.DensityUtil;
import com.velvonex.base.webview.StructureWebView;
import com.velvonex.base.widget.dialog.BaseDialog;
import com.velvonex.sdk.mkt.R;

public class CreateRoleDialog extends BaseDialog implements View.OnClickListener {
    private final String url;
    private RelativeLayout mWebRoot;

    public CreateRoleDialog(Context context, String url) {
        super(context, R.style.jh_base_dialog_style);
        this.url = url;
    }

    @Override
    public int getContentView() {
        return R.layout.jh_create_role_dialog;
    }

    /**
     * Finds the web root that initView fills and wires the close button to this dialog.
     */
    @Override
    public void initVariable() {
        mWebRoot = findViewById(R.id.jh_web_root);
        ImageView mClose = findViewById(R.id.jh_close);
        mClose.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // The window is sized before the web view is added, so the page lays out at its final
        // size.
        setSize();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mWebView = new StructureWebView.Builder(mContext)
                .setBaseJs(new CreateRoleJsImpl(mContext))
                .build();

        // The dialog is passed to the JavaScript interface, so page actions such as callExit can
        // reach it.
        mWebView.addJsInterface(this);
        // A transparent background lets the dialog's own layout show through around the page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayoutParams(params);
        mWebRoot.addView(mWebView);

        mWebView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.jh_close) {
            dismiss();
        }
    }

    private void setSize() {
        if (CommonUtils.isScreenOrientationLandscape()) {
            // Landscape uses 35% of the width and 80% of the height. Portrait uses 80% and 52%, so
            // a 1080×2400 portrait screen gives 864×1248.
            getWindow().setLayout((int) (DensityUtil.getScreenWidth() * 0.35), (int) (DensityUtil.getScreenHeight() * 0.8));
        } else {
            getWindow().setLayout((int) (DensityUtil.getScreenWidth() * 0.8), (int) (DensityUtil.getScreenHeight() * 0.52));
        }
    }

    @Override
    public void onBackPressed() {
        // Back runs the base dialog's handling, then dismisses.
        super.onBackPressed();
        dismiss();
    }
}
