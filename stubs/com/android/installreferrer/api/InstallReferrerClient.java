// Stand-in for the Play Install Referrer library's InstallReferrerClient (the real library is an
// AAR that binds to the Play Store's referrer service, which does not exist here). The stand-in
// answers as the service does for an organic Play install ("utm_source=google-play&utm_medium=organic",
// no timestamps).
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

public abstract class InstallReferrerClient {

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
        public static final int PERMISSION_ERROR = 4;

        private InstallReferrerResponse() {
        }
    }

    private static final String referrer = "utm_source=google-play&utm_medium=organic";

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(InstallReferrerStateListener listener);

    public abstract ReferrerDetails getInstallReferrer() throws RemoteException;

    public abstract void endConnection();

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            return new Impl();
        }
    }

    private static final class Impl extends InstallReferrerClient {
        private boolean connected;

        /**
         * The listener is called at once, inside this call, with OK; the library binds the Play
         * Store service and reports the result later, or SERVICE_UNAVAILABLE when it cannot bind.
         */
        @Override
        public void startConnection(InstallReferrerStateListener listener) {
            connected = true;
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
        }

        @Override
        public ReferrerDetails getInstallReferrer() throws RemoteException {
            if (!connected) throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
            Bundle bundle = new Bundle();
            bundle.putString("install_referrer", referrer);
            bundle.putLong("referrer_click_timestamp_seconds", 0L);
            bundle.putLong("install_begin_timestamp_seconds", 0L);
            return new ReferrerDetails(bundle);
        }

        @Override
        public void endConnection() {
            connected = false;
        }
    }
}
