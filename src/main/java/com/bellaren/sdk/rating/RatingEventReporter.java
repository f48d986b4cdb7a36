/*
 * Sends Rating Gate lifecycle events for one prompt to the support backend through SupportSDK's
 * network client. Each instance fixes forced, reAsk, gate and context and draws a random gateId
 * once, so every event it sends, from shown through rated, feedback, dismissed or store-opened,
 * carries the same id. All report methods funnel into send, which adds the user, language, app
 * version, device model and OS release.
 */
package com.bellaren.sdk.rating;

import android.os.Build;
import android.util.Log;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportError;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.bellaren.sdk.support.networking.SupportNetworkClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;

final class RatingEventReporter {

    private static final String TAG = "RatingEventReporter";

    /**
     * Event names as sent on the wire; BetaFeedbackWire.eventFor also returns the rated and
     * feedback values.
     */
    static final String EVENT_SHOWN = "shown";
    static final String EVENT_RATED = "rated";
    static final String EVENT_FEEDBACK = "feedback";
    static final String EVENT_DISMISSED = "dismissed";
    static final String EVENT_STORE_OPENED = "store-opened";

    private final boolean forced;
    private final boolean reAsk;
    private final String gate;
    private final Map<String, String> context;
    /**
     * Drawn once per instance and returned by getGateId, so callers can store the same id that the
     * events carry.
     */
    private final String gateId = UUID.randomUUID().toString();

    public RatingEventReporter(final boolean forced, final boolean reAsk) {
        // Leaves gate and context null, so events from this instance carry neither.
        this(forced, reAsk, null, null);
    }

    public RatingEventReporter(final boolean forced,
                               final boolean reAsk,
                               final String gate,
                               final Map<String, String> context) {
        this.forced = forced;
        this.reAsk = reAsk;
        this.gate = gate;
        // The map is kept as the same reference and sent with every event.
        this.context = context;
    }

    public String getGateId() {
        return gateId;
    }

    public void reportShown() {
        send(EVENT_SHOWN, null, null, null, null, null);
    }

    public void reportRated(final int rating) {
        // The int is boxed, so a rating of 0 goes out as 0, unlike reportBetaFeedback, which sends
        // null for it.
        send(EVENT_RATED, rating, null, null, null, null);
    }

    public void reportFeedback(final int rating, final String message, final SupportNetworkClient.SimpleCallback callback) {
        send(EVENT_FEEDBACK, rating, message, null, null, callback);
    }

    /** Beta feedback is always sent as a feedback event; a rating of 0 or less is sent as no rating. */
    public void reportBetaFeedback(final int rating, final String message, final List<String> tags,
                                   final SupportNetworkClient.SimpleCallback callback) {
        send(EVENT_FEEDBACK, rating > 0 ? Integer.valueOf(rating) : null, message, null, tags, callback);
    }

    public void reportDismissed() {
        send(EVENT_DISMISSED, null, null, null, null, null);
    }

    public void reportStoreOpened(final String store) {
        send(EVENT_STORE_OPENED, null, null, store, null, null);
    }

    private void send(final String event,
                      final Integer rating,
                      final String message,
                      final String store,
                      final List<String> tags,
                      final SupportNetworkClient.SimpleCallback callback) {
        final SupportNetworkClient client = SupportSDK.getNetworkClient();
        final String userId = SupportSDK.getEffectiveUserId();
        // Without a client or user id nothing is sent. Only calls that passed a callback hear
        // about it, through onError; shown, rated, dismissed and store-opened always pass null and
        // only log.
        if (client == null || userId == null) {
            Log.w(TAG, "Cannot report '" + event + "' — support SDK not initialized");
            if (callback != null) {
                callback.onError(new SupportError(SupportError.Code.UNKNOWN, "SDK not initialized"));
            }
            return;
        }
        // store is set only by reportStoreOpened and tags only by reportBetaFeedback; every other
        // event passes null for them.
        client.sendRatingEvent(
                userId,
                SupportSDK.getUserName(),
                event,
                gateId,
                rating,
                message,
                forced,
                reAsk,
                store,
                gate,
                tags,
                context,
                SupportLocalizationManager.getCurrentLanguage(),
                SupportSDK.getAppVersion(),
                Build.MODEL,
                Build.VERSION.RELEASE,
                callback
        );
    }
}
