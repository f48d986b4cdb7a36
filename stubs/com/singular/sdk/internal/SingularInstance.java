// Stand-in for the Singular SDK's instance: configuration and session manager.
package com.singular.sdk.internal;

import android.content.Context;

import com.singular.sdk.SingularConfig;

public class SingularInstance {
    public static SingularInstance instance;

    public final Context context;
    public SingularConfig config;
    public SessionManager sessionManager;

    public SingularInstance(Context context, SingularConfig config) {
        this.context = context;
        this.config = config;
    }
}
