/*
 * Decides whether to show the beta feedback dialog, shows it, and wires the dialog's outcomes to a
 * RatingEventReporter and to BetaFeedbackState. tryShow checks that the activity can present and
 * records the try call. It then asks BetaFeedbackRules using the stored state, the current time,
 * the app version, the install age in days and the rating gate's last shown time. present records
 * the show before it builds the dialog, and it reports "shown" only if dialog.show() did not
 * throw. A submission is sanitized and mapped to an event, and then it is sent as a rating, sent
 * over the network as beta feedback, or treated as a dismissal when no event results.
 */
package com.bellaren.sdk.rating;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.bellaren.sdk.support.SupportTelemetry;
import com.bellaren.sdk.support.networking.SupportNetworkClient;
import logging.ExceptionLogger;

import java.util.List;
import java.util.Map;

/** Presents the beta feedback dialog when BetaFeedbackRules allow it, records its state and reports its events (gate "beta"). */
public final class BetaFeedbackPresenter {

    private static final String TAG = "BetaFeedback";

    private BetaFeedbackPresenter() {}

    /**
     * Counts the try-call, decides and shows the dialog if the rules allow it.
     *
     * @param context free-form key/values sent with every event of this prompt (may be null)
     */
    public static boolean tryShow(Activity activity, BetaFeedbackConfig config, Map<String, String> context) {
        // Returning here comes before recordTryCall, so a call that cannot present does not count
        // as a try.
        if (!RatingGatePresenter.canPresent(activity)) return false;

        int tryCount = BetaFeedbackState.recordTryCall(activity);
        BetaFeedbackState state = BetaFeedbackState.load(activity);
        // The count returned by recordTryCall is copied onto the loaded state, so the rules see
        // the count that includes this call.
        state.tryCallCount = tryCount;

        long now = System.currentTimeMillis();
        long installedAt = RatingGatePresenter.firstInstallTime(activity);
        // -1 marks an unknown install time, which the rules skip.
        long installDays = installedAt > 0 ? RatingGateRules.daysBetween(installedAt, now) : -1;
        // The rating gate's last shown time is passed in, so the rules can weigh this prompt
        // against the other rating dialog.
        BetaFeedbackRules.Decision decision = BetaFeedbackRules.decide(state, config, now,
                SupportSDK.getAppVersion(), installDays, RatingGateState.load(activity).lastShownAt);
        if (!decision.show) {
            // The decision's own string form gives the reason for not showing.
            Log.i(TAG, decision + " tryCount=" + tryCount + " installedDaysAgo=" + installDays);
            return false;
        }
        Log.i(TAG, "SHOW tryCount=" + tryCount);
        present(activity, context, false);
        return true;
    }

    /** Shows the dialog without consulting the rules; the show does not count toward the version cap. */
    public static void forceShow(Activity activity, Map<String, String> context) {
        if (!RatingGatePresenter.canPresent(activity)) return;
        Log.i(TAG, "SHOW (forced)");
        // forced=true is passed to both the reporter and recordShown, which is how a forced show
        // is kept apart from rule-driven shows.
        present(activity, context, true);
    }

    /** Wipes the persisted beta feedback history, including the warm-up counter. */
    public static void resetHistory(Context context) {
        BetaFeedbackState.clear(context);
    }

    private static void present(Activity activity, Map<String, String> context, boolean forced) {
        // Tags and comment are sanitized later, on submit, while the context is sanitized once
        // here and reused for every event of this prompt.
        RatingEventReporter reporter = new RatingEventReporter(forced, false, BetaFeedbackWire.GATE,
                BetaFeedbackWire.sanitizeContext(context));
        // The reporter's gate id is stored with the show, tying the persisted record to the events
        // this reporter sends.
        BetaFeedbackState.recordShown(activity, System.currentTimeMillis(), SupportSDK.getAppVersion(),
                forced, reporter.getGateId());
        BetaFeedbackDialog dialog = new BetaFeedbackDialog(activity, SupportTelemetry.getAppName(activity),
                new BetaFeedbackDialog.Callback() {
                    @Override
                    public void onDismissed() {
                        reporter.reportDismissed();
                    }

                    @Override
                    public void onSubmitted(int stars, List<String> tags, String comment) {
                        String text = BetaFeedbackWire.sanitizeComment(comment);
                        List<String> cleanTags = BetaFeedbackWire.sanitizeTags(tags);
                        // eventFor yields null when the sanitized input carries nothing to send,
                        // and that case is reported exactly like closing the dialog.
                        String event = BetaFeedbackWire.eventFor(stars, cleanTags, text);
                        if (event == null) {
                            reporter.reportDismissed();
                            return;
                        }
                        // The send is recorded and the thanks toast shown before any network call,
                        // so both happen even if the delivery later fails.
                        BetaFeedbackState.recordSent(activity, System.currentTimeMillis());
                        RatingGatePresenter.toast(activity, SupportLocalizationManager.localizedString("beta_thanks"));
                        // A plain rating event sends only the stars through reportRated, with no
                        // tags, comment or delivery callback.
                        if (RatingEventReporter.EVENT_RATED.equals(event)) {
                            reporter.reportRated(stars);
                            return;
                        }
                        reporter.reportBetaFeedback(stars, text, cleanTags, new SupportNetworkClient.SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                Log.i(TAG, "Beta feedback delivered");
                            }

                            @Override
                            public void onError(SupportError error) {
                                Log.w(TAG, "Beta feedback failed: " + error.message);
                                // This is the only user-visible sign of a failed delivery, shown
                                // after the thanks toast.
                                RatingGatePresenter.toast(activity, SupportLocalizationManager.localizedString("send_failed"));
                            }
                        });
                    }
                });
        // If showing throws, the failure is logged and reportShown is skipped, so no "shown" event
        // goes out for a dialog that never appeared.
        try {
            dialog.show();
        } catch (Exception e) {
            ExceptionLogger.logFailure(e, new StringBuilder("Could not show the beta feedback dialog: "), TAG);
            return;
        }
        reporter.reportShown();
    }
}
