/*
 * Two-button confirmation dialog whose texts are copied into its views once, in initView during
 * the first show, so later setTips calls do not refresh a dialog that has already been created.
 * Each button click closes the dialog before reporting which side was chosen to the nested
 * listener.
 */
package com.velvonex.base.widget.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velvonex.base.utils.ResourceUtils;

/**
 * 提示弹窗：标题（为空时隐藏）、内容、取消与确认按钮，点击按钮后关闭并回调
 */
public class TipsDialog extends BaseDialog implements View.OnClickListener {
    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mTvNegative;
    private TextView mTvPositive;
    private String mTitle;
    private String mContent;
    private String mNegative;
    private String mPositive;
    /**
     * Typed as the nested TipsDialog.OnClickListener, which hides the
     * DialogInterface.OnClickListener member type that Dialog inherits, so a plain OnClickListener
     * in this class means the nested one.
     */
    private OnClickListener mOnClickListener;

    public TipsDialog(Context context) {
        super(context, ResourceUtils.getStyleId("jh_base_dialog_style"));
    }

    /**
     * 在 show 之前调用
     */
    public void setTips(String title, String content, String negative, String positive) {
        mTitle = title;
        mContent = content;
        mNegative = negative;
        mPositive = positive;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId("jh_dialog_tips");
    }

    @Override
    public void initVariable() {
        mTvTitle = findViewById(ResourceUtils.getId("jh_tips_title"));
        mTvContent = findViewById(ResourceUtils.getId("jh_tips_content"));
        mTvNegative = findViewById(ResourceUtils.getId("jh_tips_negative"));
        mTvPositive = findViewById(ResourceUtils.getId("jh_tips_positive"));
    }

    @Override
    public void initView() {
        // An empty or null title hides the title row; the other texts are set as given.
        if (TextUtils.isEmpty(mTitle)) {
            mTvTitle.setVisibility(View.GONE);
        } else {
            mTvTitle.setText(mTitle);
        }
        mTvContent.setText(mContent);
        mTvNegative.setText(mNegative);
        mTvPositive.setText(mPositive);
    }

    @Override
    public void initListener() {
        mTvNegative.setOnClickListener(this);
        mTvPositive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Closes for either button before any callback; without a listener the click only closes
        // the dialog.
        dismiss();
        if (mOnClickListener == null) {
            return;
        }
        if (v == mTvPositive) {
            mOnClickListener.onPositiveClick();
        } else if (v == mTvNegative) {
            mOnClickListener.onNegativeClick();
        }
    }

    public interface OnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }
}
