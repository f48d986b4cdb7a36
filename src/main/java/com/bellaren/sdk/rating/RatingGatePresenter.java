/*
 * Decides whether the rating gate may appear over a live activity and, if so, shows it. tryShow
 * bumps a persisted try-call counter and loads the stored history and the beta feedback dialog's
 * last show time. It passes these with the install time to RatingGateRules.decide, while forceShow
 * skips that decision. Both paths go through present, which stamps the show, wires a dialog
 * callback that records ratings and feedback and reports them through one RatingEventReporter, and
 * reports the show once show() succeeds.
 */
package com.bellaren.sdk.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.bellaren.sdk.support.networking.SupportNetworkClient;
import logging.ExceptionLogger;

/** Presents the rating gate dialog (never into a gone activity), records its history locally and reports its events. */
public final class RatingGatePresenter {

    private static final String TAG = "RatingGate";

    private RatingGatePresenter() {}

    /** Decides and shows the gate if the rules allow it, using the default beta feedback spacing. */
    public static boolean tryShow(Activity activity, RatingGateConfig config,
                                  RatingGateListener listener, String appName) {
        return tryShow(activity, config, listener, appName,
                new BetaFeedbackConfig().getMinDaysAfterRatingGate());
    }

    /**
     * Decides and shows the gate if the rules allow it.
     *
     * @param minBetaFeedbackDays minimum days since the beta feedback dialog was last shown
     */
    public static boolean tryShow(Activity activity, RatingGateConfig config,
                                  RatingGateListener listener, String appName, int minBetaFeedbackDays) {
        // Returns before the counter is bumped, so calls made while the activity is gone don't
        // count toward warm-up.
        if (!canPresent(activity)) return false;

        // The count is taken before deciding, so the first call sees 1. With a minimum of 3 try
        // calls, calls 1 and 2 get warm_up and call 3 may show.
        int tryCount = RatingGateState.recordTryCall(activity);
        RatingGateState state = RatingGateState.load(activity);
        state.tryCallCount = tryCount;

        String version = SupportSDK.getAppVersion();
        long installedAt = firstInstallTime(activity);
        // A value of 0 makes decide skip the beta feedback spacing check.
        long betaFeedbackAt = BetaFeedbackState.load(activity).lastShownAt;
        RatingGateRules.Decision decision = RatingGateRules.decide(
                state, config, System.currentTimeMillis(), version, installedAt, betaFeedbackAt, minBetaFeedbackDays);

        if (!decision.show) {
            // -1 marks an unknown install time, and only in this log line.
            long ageDays = installedAt > 0 ? RatingGateRules.daysBetween(installedAt, System.currentTimeMillis()) : -1;
            Log.i(TAG, "NO-SHOW (" + decision.reason + ")"
                    + " tryCount=" + tryCount + " lastStars=" + state.lastStars
                    + " version=" + version + " installedDaysAgo=" + ageDays);
            return false;
        }
        Log.i(TAG, "SHOW" + (decision.reAsk ? " (re-ask)" : "")
                + " tryCount=" + tryCount);
        present(activity, config, listener, appName, decision.reAsk, false);
        return true;
    }

    /** False (plus a log line) when the host activity is gone. */
    public static boolean canPresent(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Host activity is gone — not showing the gate");
            return false;
        }
        return true;
    }

    /** Install timestamp as epoch ms, or 0 when it can't be read. */
    public static long firstInstallTime(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            // Returning 0 means unknown, and decide then skips the too-new check.
            ExceptionLogger.logFailure(e, new StringBuilder("Could not read the install time: "), TAG);
            return 0;
        }
    }

    /** Shows the dialog without consulting the decision rules. */
    public static void forceShow(Activity activity, RatingGateConfig config,
                                 RatingGateListener listener, String appName) {
        if (!canPresent(activity)) return;
        // This only warns, and the dialog is still shown.
        if (!SupportSDK.isInitialized()) {
            Log.w(TAG, "SupportSDK not initialized — rating events will not be reported");
        }
        Log.i(TAG, "SHOW (forced)");
        present(activity, config, listener, appName, false, true);
    }

    private static void present(Activity activity, RatingGateConfig config, RatingGateListener listener,
                                String appName, boolean reAsk, boolean forced) {
        // One reporter per presentation carries the forced and re-ask flags into every event from
        // this dialog.
        RatingEventReporter reporter = new RatingEventReporter(forced, reAsk);
        String version = SupportSDK.getAppVersion();
        // The show is stamped before show() runs, so the spacing rules count this attempt even if
        // show() throws. Resetting the stars to 0 means five-star backoff applies only after a
        // five-star rating on the latest show.
        RatingGateState.recordShown(activity, System.currentTimeMillis(), version);
        Dialog dialog = new RatingGateDialog(activity, appName, reAsk, new RatingGateDialog.Callback() {
            @Override
            public void onRatingSubmitted(int stars) {
                // The stored stars and version drive the five-star backoff and the
                // once-per-release check in decide.
                RatingGateState.recordRated(activity, stars, version);
                reporter.reportRated(stars);
                if (listener != null) listener.onRated(stars);
                // Only a five-star rating thanks the user and leads on to the store.
                if (stars == 5) {
                    toast(activity, SupportLocalizationManager.localizedString("rating_thanks"));
                    // Started from a later main-loop turn, after this callback returns.
                    new Handler(Looper.getMainLooper()).post(
                            () -> RatingStoreLauncher.launch(activity, reporter::reportStoreOpened));
                }
            }

            @Override
            public void onFeedbackSubmitted(int stars, String comment) {
                // Because this timestamp is at or after lastShownAt, decide treats feedback as the
                // last outcome and applies the re-ask cooldown.
                RatingGateState.recordFeedback(activity, System.currentTimeMillis());
                toast(activity, SupportLocalizationManager.localizedString("rating_thanks"));
                reporter.reportFeedback(stars, comment, new SupportNetworkClient.SimpleCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Rating feedback delivered (" + stars + "★)");
                    }

                    @Override
                    public void onError(SupportError error) {
                        // A failed delivery only logs and tells the user, and the stored feedback
                        // timestamp stays.
                        Log.w(TAG, "Rating feedback failed: " + error.message);
                        toast(activity, SupportLocalizationManager.localizedString("send_failed"));
                    }
                });
                // The listener is called right after the send starts, without waiting for its
                // success or error callback.
                if (listener != null) listener.onFeedbackSent(stars);
            }

            @Override
            public void onClosed(int stars) {
                // Stars of 0 or less mean the dialog closed without a rating, which counts as a
                // dismissal. A close after rating reports nothing here.
                if (stars <= 0) {
                    reporter.reportDismissed();
                    if (listener != null) listener.onDismissed();
                }
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Could not show the rating gate: "), TAG);
            // Returning here skips reportShown and onShown for a dialog that never appeared, but
            // the show stamp set above is kept.
            return;
        }
        reporter.reportShown();
        if (listener != null) listener.onShown();
    }

    public static void resetHistory(Context context) {
        // Wipes the counter and all history, so the next tryShow starts from warm-up again.
        RatingGateState.clear(context);
    }

    public static void toast(Activity activity, String message) {
        try {
            // Toast failures are logged and swallowed, so the callbacks that call this keep
            // running.
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Could not show toast: "), TAG);
        }
    }
}
