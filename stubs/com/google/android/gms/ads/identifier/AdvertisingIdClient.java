// Stand-in for Play services' AdvertisingIdClient (play-services-ads-identifier, an AAR). There is
// no Play services here, so by default it fails like a device without them (IOException) and
// callers go on without an advertising id; setAdvertisingId gives it an id to answer with.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info info;

    /** Stand-in only: the id later calls answer with; null makes them fail again. */
    public static void setAdvertisingId(String id, boolean limitAdTrackingEnabled) {
        info = id == null ? null : new Info(id, limitAdTrackingEnabled);
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info current = info;
        if (current == null) throw new IOException("Google Play services not available");
        return current;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
