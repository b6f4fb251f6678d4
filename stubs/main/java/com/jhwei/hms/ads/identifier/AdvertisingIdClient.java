package com.jhwei.hms.ads.identifier;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Stand-in for the Huawei advertising id client: answers with what the device holds in
 * Settings.Global "pps_oaid" and "pps_track_limit" ("true" when ad tracking is limited); with no
 * id held, an IOException as when the service is unavailable.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        String id = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
        if (TextUtils.isEmpty(id)) {
            throw new IOException("advertising id service unavailable");
        }
        boolean limited = Boolean.parseBoolean(Settings.Global.getString(context.getContentResolver(), "pps_track_limit"));
        return new Info(id, limited);
    }

    public static final class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
