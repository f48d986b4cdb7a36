// Stand-in for the Singular SDK's entry point (Singular is not on Maven Central). init() starts the
// SDK with a configuration: it keeps the instance in singular (and SingularInstance.instance), opens
// a session and hands the link the app was opened with to the configured link handler on the main
// thread.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.singular.sdk.internal.SessionManager;
import com.singular.sdk.internal.SingularInstance;
import com.singular.sdk.internal.Utils;

public class Singular {
    public static SingularInstance singular;

    public static boolean isInitialized() {
        return singular != null;
    }

    public static synchronized void init(Context context, SingularConfig config) {
        SingularInstance instance = new SingularInstance(context.getApplicationContext(), config);
        instance.sessionManager = new SessionManager();
        singular = instance;
        SingularInstance.instance = instance;
        instance.sessionManager.onEnterForeground(Utils.getCurrentTimeMillis());
        final SingularLinkHandler handler = config.linkCallback;
        final Uri link = config.singularLink;
        if (handler == null || link == null || !config.isOpenedWithDeepLink) {
            return;
        }
        // A link opened with the app: "_dl" carries the deep link and "_p" the passthrough, as in
        // the long links built for the shortener; any other link is the deep link itself.
        String deepLink = link.isHierarchical() ? link.getQueryParameter("_dl") : null;
        final SingularLinkParams resolved = new SingularLinkParams(deepLink != null ? deepLink : link.toString(),
                link.isHierarchical() ? link.getQueryParameter("_p") : null, false);
        new Handler(Looper.getMainLooper()).post(() -> handler.onResolved(resolved));
    }
}
