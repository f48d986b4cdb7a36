package com.galmemex.dcfirebase;

import android.app.Activity;

import com.galmemex.dcnative.DCActivity;
import com.galmemex.dcnative.DCNatives;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

// Starts Singular (attribution and deep links) for the activity and reports caught exceptions.
public class DCFirebase {
    private static final String SINGULAR_API_KEY = "YOUR_SINGULAR_API_KEY";
    private static final String SINGULAR_SECRET = "YOUR_SINGULAR_SECRET";

    /**
     * Installs the deep-link handler on a new Singular configuration, then starts Singular with it,
     * which hands the link the activity was opened with to that handler.
     */
    public static void initSingular(Activity activity) {
        DCNatives.dcLog("DCFirebase", "initSingular");
        SingularConfig config = new SingularConfig(SINGULAR_API_KEY, SINGULAR_SECRET);
        DCActivity.handleSingularDeepLink(config, activity);
        Singular.init(activity.getApplicationContext(), config);
    }

    public static void logException(Throwable t) {
        DCNatives.dcLog("DCFirebase", t instanceof Exception ? DCNatives.exceptionToString((Exception) t) : String.valueOf(t));
    }
}
