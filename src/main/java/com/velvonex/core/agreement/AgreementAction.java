/*
 * Decides, at startup or on demand, whether to show the privacy agreement dialog, and reports
 * consent through the caller's listener. dealAgreement stores the listener and a call-scene
 * number, then either shows an AgreementDialog or calls agree straight away. The dialog reaches
 * the caller through the inner listener from getAgreementListener, which also drops the dialog
 * reference. Configuration changes reach the dialog only while it is showing.
 */
package com.velvonex.core.agreement;

import android.content.Context;
import android.content.res.Configuration;

import com.velvonex.base.bean.ConfigInfo;
import com.velvonex.base.utils.SharedPreferencesHelper;

public class AgreementAction {
    private static AgreementAction mInstance;

    private AgreementListener mAgreementListener;
    private AgreementDialog mDialog;
    private int mCallScene;

    private AgreementAction() {
    }

    public static AgreementAction getInstance() {
        if (mInstance == null) {
            mInstance = new AgreementAction();
        }
        return mInstance;
    }

    /**
     * Wraps the caller's listener so that agreeing also clears mDialog, and later configuration
     * changes no longer reach a finished dialog.
     */
    private AgreementListener mInnerListener = new AgreementListener() {
        @Override
        public void agree() {
            mAgreementListener.agree();
            mDialog = null;
        }
    };

    AgreementListener getAgreementListener() {
        return mInnerListener;
    }

    /**
     * 配置内容发生改变时，重新设置弹窗大小
     *
     * @param newConfig 改变后的配置
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mDialog == null) {
            return;
        }
        if (mDialog.isShowing()) {
            mDialog.onConfigurationChanged(newConfig);
        }
    }

    /**
     * 判断是否需要展示协议确认弹窗
     * 如果需要展示协议弹窗，直接执行展示动作，否则直接回调同意
     *
     * @param context             context
     * @param agreementListener   回调
     * @param isShowAndForceAgree 是否需要展示且展示时需要强制同意，如主动点击隐私政策时展示的内容，也需要用户强制同意
     */
    public void dealAgreement(Context context, AgreementListener agreementListener, boolean isShowAndForceAgree) {
        this.mAgreementListener = agreementListener;

        // Scene is 3 on the forced path and 1 otherwise, unless the update branch below sets it to
        // 2.
        mCallScene = isShowAndForceAgree ? 3 : 1;
        if (isShowAndForceAgree) {
            // The stored agreement flag is cleared first, so the check further down will not skip
            // the dialog until the flag is set again.
            SharedPreferencesHelper.save("IS_PRIVACY_AGREED", false);
            showAgreementDialog(context, false);
            return;
        }
        //拿到开关数据，是不是需要显示更新弹框
        ConfigInfo.SwitchInfo switchInfo = SharedPreferencesHelper.getObject(ConfigInfo.SwitchInfo.class);
        String agreementUrl = SharedPreferencesHelper.getObject(ConfigInfo.UrlInfo.class).getPrivacyUrl();
        String oldAgreement = SharedPreferencesHelper.getString("PRIVACY_PROTOCOL");

        //协议地址不同说明更新过，根据服务端返回数据判断是否需要重新弹框
        if (!oldAgreement.isEmpty() && !agreementUrl.equals(oldAgreement)
                && switchInfo != null && switchInfo.isReShowPrivacy()) {
            mCallScene = 2;
            showAgreementDialog(context, true);
            return;
        }
        //协议地址相同直接看服务端返回内容是否强制显示
        if (switchInfo != null && switchInfo.isShowAgreementConfirm()) {
            // Only when the server asks for confirmation does the stored flag matter: if already
            // agreed, the dialog is skipped.
            if (SharedPreferencesHelper.getBoolean("IS_PRIVACY_AGREED")) {
                //用户以前同意过，直接跳过
                mAgreementListener.agree();
                return;
            }
            showAgreementDialog(context, false);
            return;
        }

        //不是强制显示，不是服务端推送的显示，直接跳过
        mAgreementListener.agree();
    }

    private void showAgreementDialog(Context context, boolean isAgreementUpdate) {
        mDialog = new AgreementDialog(context, isAgreementUpdate);
        mDialog.setCallScene(mCallScene);
        mDialog.show();
    }
}
