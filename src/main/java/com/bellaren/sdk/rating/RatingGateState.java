package com.bellaren.sdk.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * On-device record of rating-gate history, kept in SharedPreferences: the try-call counter,
 * timestamps, the last star value and the version it was rated on.
 */
public final class RatingGateState {

    static final String PREFS_NAME = "bellaren_rating";

    private static final String KEY_TRY_CALL_COUNT = "try_call_count";
    private static final String KEY_LAST_SHOWN_AT = "last_shown_at";
    private static final String KEY_LAST_SHOWN_VERSION = "last_shown_version";
    private static final String KEY_LAST_STARS = "last_stars";
    private static final String KEY_RATED_VERSION = "rated_version";
    private static final String KEY_LAST_FEEDBACK_AT = "last_feedback_at";

    public int tryCallCount;
    public long lastShownAt;
    public String lastShownVersion;
    public int lastStars;
    public String ratedVersion;
    public long lastFeedbackAt;

    private static SharedPreferences prefs(Context context) {
        // All records live in one private file, so clear() removes every one of them at once.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static RatingGateState load(Context context) {
        SharedPreferences prefs = prefs(context);
        RatingGateState state = new RatingGateState();
        // Missing keys load as 0 or null, which the rules read as no history.
        state.tryCallCount = prefs.getInt(KEY_TRY_CALL_COUNT, 0);
        state.lastShownAt = prefs.getLong(KEY_LAST_SHOWN_AT, 0);
        state.lastShownVersion = prefs.getString(KEY_LAST_SHOWN_VERSION, null);
        state.lastStars = prefs.getInt(KEY_LAST_STARS, 0);
        state.ratedVersion = prefs.getString(KEY_RATED_VERSION, null);
        state.lastFeedbackAt = prefs.getLong(KEY_LAST_FEEDBACK_AT, 0);
        return state;
    }

    /** Increments and persists the try-call counter; returns the new count. */
    public static int recordTryCall(Context context) {
        SharedPreferences prefs = prefs(context);
        int next = prefs.getInt(KEY_TRY_CALL_COUNT, 0) + 1;
        // apply() writes asynchronously. The returned value is what the caller should use for this
        // call.
        prefs.edit().putInt(KEY_TRY_CALL_COUNT, next).apply();
        return next;
    }

    public static void recordShown(Context context, long timestampMillis, String version) {
        // Resetting lastStars to 0 keeps a star value from carrying over from an earlier show. The
        // five-star backoff relies on this.
        prefs(context).edit()
                .putLong(KEY_LAST_SHOWN_AT, timestampMillis)
                .putString(KEY_LAST_SHOWN_VERSION, version)
                .putInt(KEY_LAST_STARS, 0)
                .apply();
    }

    public static void recordFeedback(Context context, long timestampMillis) {
        // Only the time is kept. The rules compare it with lastShownAt to tell whether feedback
        // came after the last show.
        prefs(context).edit().putLong(KEY_LAST_FEEDBACK_AT, timestampMillis).apply();
    }

    public static void recordRated(Context context, int stars, String version) {
        // ratedVersion is set only here and feeds the once-per-release check.
        prefs(context).edit()
                .putInt(KEY_LAST_STARS, stars)
                .putString(KEY_RATED_VERSION, version)
                .apply();
    }

    /**
     * Deletes every persisted gate record on this device — try-call counter, show/rate/feedback
     * history and the rated version — so the gate runs fresh on the next try-call.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
