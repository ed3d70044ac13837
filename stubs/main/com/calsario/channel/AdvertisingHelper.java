// Stand-in for the advertising-id service (the Play-services AdvertisingIdClient), which is not
// available here. With no Play services on the device there is no id, so the lookup throws.
package com.calsario.channel;

import android.content.Context;

import java.io.IOException;

public class AdvertisingHelper {

    /**
     * Looks up the advertising id. Always throws here, since no Play services are present.
     */
    public static AdvertisingInfo getAdvertisingInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    /**
     * An advertising id and the user's opt-out setting.
     */
    public static class AdvertisingInfo {
        private final String advertisingId;
        private final boolean optOutEnabled;

        AdvertisingInfo(String advertisingId, boolean optOutEnabled) {
            this.advertisingId = advertisingId;
            this.optOutEnabled = optOutEnabled;
        }

        public String getAdvertisingId() {
            return advertisingId;
        }

        public boolean isOptOutEnabled() {
            return optOutEnabled;
        }
    }
}
