// Stand-in for Play In-App Review's internal review-service client (no public name; this one is the
// stand-in's own). The real client
// binds to the Play Store's review service; this one only checks that the Play Store is installed.
package com.google.android.play.core.review;

import android.content.Context;
import android.content.pm.PackageManager;

public class ReviewServiceClient {

    static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context context;

    public ReviewServiceClient(Context context) {
        this.context = context;
    }

    /** True when the Play Store app, which hosts the review service, is installed. */
    public boolean isServiceAvailable() {
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
