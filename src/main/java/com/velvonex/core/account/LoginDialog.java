/*
 * Account and password login dialog. A valid submit closes it and hands the login request to the
 * supplied callback. Closing without submitting reports a failure to the login listener. The split
 * rests on Dialog behaviour: cancel fires the cancel listener, dismiss does not.
 */
package com.velvonex.core.account;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonex.base.network.HttpCallBack;
import com.velvonex.base.network.HttpHelperUtils;
import com.velvonex.base.utils.ResourceUtils;
import com.velvonex.base.utils.ToastUtil;
import com.velvonex.base.widget.dialog.BaseDialog;
import com.velvonex.core.callback.LoginListener;

/**
 * 账号密码登录框：登录结果交给 loginCallBack；关闭（或返回键）时回调登录失败
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener {
    private final LoginListener mLoginListener;
    private final HttpCallBack<String> mLoginCallBack;
    private EditText mEtAccount;
    private EditText mEtPassword;
    private Button mBtnLogin;
    private TextView mTvClose;

    public LoginDialog(Context context, LoginListener loginListener, HttpCallBack<String> loginCallBack) {
        super(context, ResourceUtils.getStyleId("jh_base_dialog_style"));
        mLoginListener = loginListener;
        mLoginCallBack = loginCallBack;
    }

    @Override
    public int getContentView() {
        return ResourceUtils.getLayoutId("jh_dialog_login");
    }

    @Override
    public void initVariable() {
        mEtAccount = findViewById(ResourceUtils.getId("jh_login_account"));
        mEtPassword = findViewById(ResourceUtils.getId("jh_login_password"));
        mBtnLogin = findViewById(ResourceUtils.getId("jh_login_button"));
        mTvClose = findViewById(ResourceUtils.getId("jh_login_close"));
    }

    @Override
    public void initView() {
        // Outside taps are ignored, but the back key still cancels the dialog and so reaches the
        // cancel listener.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void initListener() {
        mBtnLogin.setOnClickListener(this);
        mTvClose.setOnClickListener(this);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Error code 0 marks a user cancel; it fires for the close button and the back
                // key, not for a submitted login.
                mLoginListener.onLoginFail(0, "login canceled");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the close text and the login button are registered, so any other view reaching this
        // point is the login button.
        if (v == mTvClose) {
            cancel();
            return;
        }
        // The account is trimmed, but the password is sent exactly as typed.
        String account = mEtAccount.getText().toString().trim();
        String password = mEtPassword.getText().toString();
        // With either field empty a toast asks for both, and the dialog stays open for another
        // try.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            ToastUtil.getInstance(mContext).showShortToast("请输入账号和密码");
            return;
        }
        // Uses dismiss rather than cancel, so the cancel listener does not report a failure for a
        // login that is still in flight.
        dismiss();
        HttpHelperUtils.login(account, password, mLoginCallBack);
    }
}
