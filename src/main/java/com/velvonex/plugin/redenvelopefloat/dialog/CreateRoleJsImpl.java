/*
 * Handles the create-role page's "goToRedEnvelopeV2" call. It opens the red-envelope panel with
 * the page's type and index, then exits through callExit. A missing type or index arrives as an
 * empty string, which the panel leaves out of its URL.
 */
package com.velvonex.plugin.redenvelopefloat.dialog;

import android.content.Context;

import com.velvonex.base.webview.BaseJsImpl;
import com.velvonex.plugin.redenvelopefloat.RedEnvelopeFloatIconManager;

import org.json.JSONObject;

public class CreateRoleJsImpl extends BaseJsImpl {
    public CreateRoleJsImpl(Context context) {
        super(context);
    }

    @Override
    protected void performFunction(String funName, JSONObject data) {
        super.performFunction(funName, data);
        if ("goToRedEnvelopeV2".equals(funName)) {
            String type = data.optString("type");
            String index = data.optString("index");
            RedEnvelopeFloatIconManager.getInstance().showRedEnvelopeMainView(type, index);
            callExit();
        }

    }

}
