/*
 * Shows the tip about hiding the float by flipping the phone, with a logo image that flips
 * endlessly around its horizontal axis while the dialog is open. Confirm stores the "no remind"
 * choice when it is ticked and then calls the registered listener; confirm and cancel both end in
 * dismiss. initView creates and starts the animator and dismiss cancels it, so the two share
 * mFlipAnimator. initView also reads mIvPhone, which initVariable looks up, so initVariable must
 * run first.
 */
package com.velvonex.plugin.floatmenu.floatwindow;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.velvonex.base.utils.SharedPreferencesHelper;
import com.velvonex.base.widget.dialog.BaseDialog;
import com.velvonex.sdk.mkt.R;

/**
 * 翻转手机隐藏浮标的提示：动画演示翻转，可勾选"不再提醒"（保存为 NO_SHOW_FLIP_TIPS），
 * 确定后回调 onPositiveClick，取消只关闭提示。
 */
public class FlipTipsAnimationDialog extends BaseDialog implements View.OnClickListener {

    private ImageView mIvPhone;
    private CheckBox mCbNoRemind;
    private View mBtnConfirm;
    private View mBtnCancel;
    /**
     * Created and started in initView and repeats forever until dismiss cancels it; it stays null
     * if initView never ran.
     */
    private ObjectAnimator mFlipAnimator;
    /**
     * May stay null; a confirm click then only saves the preference and dismisses.
     */
    private OnClickListener mOnClickListener;

    public FlipTipsAnimationDialog(Context context) {
        super(context, R.style.jh_base_dialog_style);
    }

    @Override
    public int getContentView() {
        return R.layout.jh_float_flip_tips_dialog;
    }

    @Override
    public void initVariable() {
        mIvPhone = findViewById(R.id.jh_flip_phone);
        mCbNoRemind = findViewById(R.id.jh_flip_no_remind);
        mBtnConfirm = findViewById(R.id.jh_flip_confirm);
        mBtnCancel = findViewById(R.id.jh_flip_cancel);
    }

    @Override
    public void initView() {
        // The float's logo turns face down and back up, the gesture that hides the float.
        mIvPhone.setImageResource(R.drawable.jh_float_logo);
        // Keyframes 0°, 180° and 360° over 2000 ms put the logo face down at 1 s and face up again
        // at 2 s; 360° looks the same as 0°, so each repeat joins the last without a jump.
        mFlipAnimator = ObjectAnimator.ofFloat(mIvPhone, "rotationX", 0f, 180f, 360f);
        mFlipAnimator.setDuration(2000);
        mFlipAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mFlipAnimator.start();
    }

    @Override
    public void initListener() {
        mBtnConfirm.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view, here the cancel button, skips this block and only dismisses.
        if (v.getId() == R.id.jh_flip_confirm) {
            if (mCbNoRemind.isChecked()) {
                // Saved only on confirm, so ticking the box and then cancelling saves nothing.
                SharedPreferencesHelper.save("NO_SHOW_FLIP_TIPS", true);
            }
            if (mOnClickListener != null) {
                mOnClickListener.onPositiveClick();
            }
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        // Null when dismiss runs before initView has created the animator.
        if (mFlipAnimator != null) {
            mFlipAnimator.cancel();
        }
        super.dismiss();
    }

    public interface OnClickListener {
        void onPositiveClick();
    }
}
