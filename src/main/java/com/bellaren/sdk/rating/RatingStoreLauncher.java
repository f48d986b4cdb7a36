package com.bellaren.sdk.rating;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerImpl;
import com.google.android.play.core.review.ReviewServiceClient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import logging.ExceptionLogger;

/**
 * Opens the Play rating experience: the native in-app review flow first, the store
 * listing when that flow is unavailable, fails or is silently skipped.
 */
public final class RatingStoreLauncher {

    private static final String TAG = "RatingStoreLauncher";

    /** How the user ended up in the Play store. */
    public static final String METHOD_NATIVE = "native";
    public static final String METHOD_DEEPLINK = "deeplink";

    /** Callback fired once the user has reached the store (native sheet or market deep-link). */
    public interface StoreCallback {
        /**
         * The user reached the store. {@code method} is {@link #METHOD_NATIVE}
         * (in-app review flow) or {@link #METHOD_DEEPLINK} (store listing opened).
         */
        void onStoreOpened(String method);
    }

    private RatingStoreLauncher() {}

    /** Requests a review flow and launches it, falling back to the store listing on any failure. */
    public static void launch(Activity activity, StoreCallback callback) {
        ReviewManagerImpl reviewManager;
        try {
            Context appContext = activity.getApplicationContext();
            // Falls back to the activity itself when no application context is returned.
            if (appContext == null) appContext = activity;
            // Any Throwable here, not only an Exception, sends the user to the store listing.
            reviewManager = new ReviewManagerImpl(new ReviewServiceClient(appContext));
        } catch (Throwable t) {
            Log.w(TAG, "ReviewManager unavailable: " + t.getMessage());
            openStoreListing(activity, callback);
            return;
        }

        try {
            // The result arrives asynchronously. Failures reported through the task are handled in
            // onReviewInfoResult.
            reviewManager.requestReviewFlow()
                    .addOnCompleteListener(task -> onReviewInfoResult(activity, callback, reviewManager, task));
        } catch (Throwable t) {
            Log.w(TAG, "requestReviewFlow threw: " + t.getMessage());
            openStoreListing(activity, callback);
        }
    }

    /** Launches the flow with the requested review info, or opens the store listing when there is none. */
    private static void onReviewInfoResult(Activity activity, StoreCallback callback, ReviewManager reviewManager, Task task) {
        ReviewInfo reviewInfo;
        // A failed task and a successful one with a null result both end in the store listing.
        if (task.isSuccessful()) {
            reviewInfo = (ReviewInfo) task.getResult();
        } else {
            reviewInfo = null;
        }
        if (reviewInfo == null) {
            Log.w(TAG, "No ReviewInfo — falling back to the store listing");
            openStoreListing(activity, callback);
            return;
        }
        launchFlow(activity, reviewManager, reviewInfo, callback);
    }

    /** Launches the Play in-app review flow for an already obtained ReviewInfo. */
    private static void launchFlow(
            Activity activity,
            ReviewManager reviewManager,
            ReviewInfo reviewInfo,
            StoreCallback callback) {
        // elapsedRealtime is monotonic, so a wall-clock change can't distort the measured
        // duration.
        final long launchElapsed = SystemClock.elapsedRealtime();
        try {
            ((ReviewManagerImpl) reviewManager).launchReviewFlow(activity, reviewInfo)
                    .addOnCompleteListener(task -> onReviewFlowFinished(launchElapsed, activity, callback));
        } catch (Throwable t) {
            Log.w(TAG, "launchReviewFlow threw: " + t.getMessage());
            openStoreListing(activity, callback);
        }
    }

    /** Treats a flow that returned too quickly as silently skipped and opens the store listing instead. */
    private static void onReviewFlowFinished(long launchElapsed, Activity activity, StoreCallback callback) {
        long elapsed = SystemClock.elapsedRealtime() - launchElapsed;
        // For example, completing 5 ms after launch opens the store listing. Completing at 20 ms
        // or later reports METHOD_NATIVE.
        if (elapsed < SILENT_SKIP_THRESHOLD_MS) {
            Log.i(TAG, "Review flow returned in " + elapsed + "ms — treated as silently skipped");
            openStoreListing(activity, callback);
            return;
        }
        Log.i(TAG, "Native review flow completed in " + elapsed + "ms");
        callback.onStoreOpened(METHOD_NATIVE);
    }

    /** A review flow that completes faster than this is treated as silently skipped. */
    static final long SILENT_SKIP_THRESHOLD_MS = 20L;

    /**
     * Open the store's listing for this app with the {@code market://} scheme, falling back
     * to the {@code https://play.google.com} listing.
     */
    public static void openStoreListing(Activity activity, StoreCallback callback) {
        String packageName = activity.getPackageName();
        if (!startViewIntent(activity, "market://details?id=" + packageName)
                && !startViewIntent(activity, "https://play.google.com/store/apps/details?id=" + packageName)) {
            Log.w(TAG, "Could not open the store listing for " + packageName);
            return;
        }
        if (callback != null) {
            callback.onStoreOpened(METHOD_DEEPLINK);
        }
    }

    /**
     * Returns true once startActivity returns without throwing. Returns false when no handler
     * exists or any other exception occurs.
     */
    private static boolean startViewIntent(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starts the store view in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            // No handler for this scheme — fall through to the next attempt.
        } catch (Exception e) {
            // Other failures are logged and also return false, so the caller moves on to the next
            // URL.
            ExceptionLogger.logFailure(e, new StringBuilder("Could not open ").append(url).append(": "), TAG);
        }
        return false;
    }
}
