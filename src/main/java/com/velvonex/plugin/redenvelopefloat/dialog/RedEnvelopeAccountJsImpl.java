package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;

import com.velvonex.base.webview.BaseJsImpl;

import org.json.JSONObject;

/**
 * Page bridge of the user center: besides the base functions, its delete call opens the account
 * deletion dialog on the delete URL given by the red-envelope page.
 */
public class RedEnvelopeAccountJsImpl extends BaseJsImpl {
    private final String deleteAccountUrl;

    public RedEnvelopeAccountJsImpl(Context context, String deleteAccountUrl) {
        super(context);
        this.deleteAccountUrl = deleteAccountUrl;
    }

    @Override
    protected void performFunction(String funName, JSONObject data) {
        super.performFunction(funName, data);
        if ("goToDeleteAccount".equals(funName)) {
            RedEnvelopeAccountDeleteDialog deleteDialog = new RedEnvelopeAccountDeleteDialog(mContext);
            deleteDialog.setUrl(deleteAccountUrl);
            deleteDialog.show();
        }
    }
}
