/*
 * Exit confirmation dialog where the user picks exit or continue, with an optional image loaded
 * through Glide above the buttons. The image shows only when the show flag is set and the image
 * URL is non-empty. That rule is applied once when the views are created and again on each later
 * updateExitContent call.
 */
package com.velvonex.base.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.core.callback.ExitListener;

/**
 * 退出弹窗：退出与继续游戏两个按钮；退出内容（弹窗配置的图片）由 updateExitContent 决定是否展示
 */
public class ExitDialog extends BaseDialog implements View.OnClickListener {
    private ImageView mIvContent;
    private TextView mTvExit;
    private TextView mTvContinue;
    private String mContentUrl;
    /**
     * Kept apart from the view so a value set before show can be applied in initView.
     */
    private boolean isShowContent = false;
    private ExitListener mExitListener;

    public ExitDialog(Context context) {
        super(context, ResourceUtils.getStyleId("jh_base_dialog_style"));
    }

    /**
     * 退出内容的图片地址
     */
    public void setContentUrl(String contentUrl) {
        mContentUrl = contentUrl;
    }

    public void setExitListener(ExitListener exitListener) {
        mExitListener = exitListener;
    }

    /**
     * 是否展示退出内容，可在 show 之前或之后调用
     */
    public void updateExitContent(boolean isShow) {
        isShowContent = isShow;
        // Before onCreate the view is still null, so the flag is only stored and initView applies
        // it later.
        if (mIvContent != null) {
            showContent();
        }
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId("jh_dialog_exit");
    }

    @Override
    public void initVariable() {
        mIvContent = findViewById(ResourceUtils.getId("jh_exit_content"));
        mTvExit = findViewById(ResourceUtils.getId("jh_exit_exit"));
        mTvContinue = findViewById(ResourceUtils.getId("jh_exit_continue"));
    }

    @Override
    public void initView() {
        showContent();
    }

    @Override
    public void initListener() {
        mTvExit.setOnClickListener(this);
        mTvContinue.setOnClickListener(this);
    }

    private void showContent() {
        // 没有图片地址时不展示内容
        if (isShowContent && !TextUtils.isEmpty(mContentUrl)) {
            mIvContent.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(mContentUrl).into(mIvContent);
        } else {
            mIvContent.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses for either button first; with no listener set the click only closes the dialog.
     * Exit maps to exitSuccess and continue to exitCancel.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        if (mExitListener == null) {
            return;
        }
        if (v == mTvExit) {
            mExitListener.exitSuccess();
        } else if (v == mTvContinue) {
            mExitListener.exitCancel();
        }
    }
}
