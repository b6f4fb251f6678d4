package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Stand-in for the device identifier library's DeviceID: the device's OAID service answers with
 * what the device holds in Settings.Global "oaid"; with nothing held, onOAIDGetError.
 */
public class DeviceID {
    public static void getOAID(Context context, IGetter getter) {
        String oaid = Settings.Global.getString(context.getContentResolver(), "oaid");
        if (TextUtils.isEmpty(oaid)) {
            getter.onOAIDGetError(new RuntimeException("OAID unsupported: the device holds none"));
        } else {
            getter.onOAIDGetComplete(oaid);
        }
    }
}
