/*
 * Persists the beta feedback prompt's counters and timestamps in one private SharedPreferences
 * file. load copies every key into a fresh, detached object for BetaFeedbackRules to read. The
 * record methods and clear write straight to the preferences and never change an object that was
 * already loaded, so callers must load again to see their effect. Writes use apply, which updates
 * the in-memory preferences at once and commits to disk in the background.
 */
package com.bellaren.sdk.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Durable local state for the periodic <em>beta feedback</em> prompt. Backed by SharedPreferences
 * ({@value #PREFS_NAME}) so the version-display count, the last-shown, the last-sent ticket and the
 * try-call (warm-up) count survive process death.
 */
public final class BetaFeedbackState {

    /**
     * Every method here opens this same file, so they all share one store.
     */
    static final String PREFS_NAME = "bellaren_beta_feedback";

    private static final String KEY_TRY_CALL_COUNT = "try_call_count";
    private static final String KEY_LAST_SHOWN_AT = "last_shown_at";
    private static final String KEY_LAST_SENT_AT = "last_sent_at";
    private static final String KEY_VERSION_SHOWN = "version_shown";
    private static final String KEY_SHOWS_THIS_VERSION = "shows_this_version";
    private static final String KEY_LAST_GATE_ID = "last_gate_id";

    /** Unix-ms timestamp of the last shown prompt, 0 if never. */
    public long lastShownAt;

    /** The {@code gate_id} of the last shown prompt, {@code null} if never. */
    public String lastGateId;

    /** Unix-ms timestamp of the last sent beta-feedback ticket, 0 if never. */
    public long lastSentAt;

    /** App version name currently being counted, {@code null} if nothing shown yet. */
    public String versionShown;

    /** Recorded try-calls; used for the warm-up rule. */
    public int tryCallCount;

    /** How many times the prompt was shown for {@link #versionShown}. */
    public int showsThisVersion;

    /**
     * Goes through the application context, so any Context passed in, such as an Activity,
     * resolves to the same store.
     */
    private static SharedPreferences prefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Load the persisted state (zeroed defaults when nothing was stored yet). */
    public static BetaFeedbackState load(final Context context) {
        final SharedPreferences prefs = prefs(context);
        final BetaFeedbackState state = new BetaFeedbackState();
        // Missing keys fall back to 0 or null, which the rules read as never shown, never sent and
        // no version counted.
        state.tryCallCount = prefs.getInt(KEY_TRY_CALL_COUNT, 0);
        state.lastShownAt = prefs.getLong(KEY_LAST_SHOWN_AT, 0L);
        state.lastSentAt = prefs.getLong(KEY_LAST_SENT_AT, 0L);
        state.versionShown = prefs.getString(KEY_VERSION_SHOWN, null);
        state.showsThisVersion = prefs.getInt(KEY_SHOWS_THIS_VERSION, 0);
        state.lastGateId = prefs.getString(KEY_LAST_GATE_ID, null);
        return state;
    }

    /** Stamp the last-sent-beta-ticket time. */
    public static void recordSent(final Context context, final long now) {
        prefs(context).edit().putLong(KEY_LAST_SENT_AT, now).apply();
    }

    /**
     * Record that a prompt was shown. Bumps {@code lastShownAt}/{@code lastGateId}; the per-version
     * count increments only when {@code forced} is false — a forced prompt never consumes the
     * version cap.
     */
    public static void recordShown(final Context context, final long now, final String versionName,
                                   final boolean forced, final String gateId) {
        final SharedPreferences prefs = prefs(context);
        final SharedPreferences.Editor editor = prefs.edit()
                .putLong(KEY_LAST_SHOWN_AT, now)
                .putString(KEY_LAST_GATE_ID, gateId);
        // A forced show still moves lastShownAt and lastGateId, so it starts the cooldown even
        // though it leaves the per-version cap alone.
        if (!forced) {
            // Reads the stored version from the preferences rather than from a loaded object, so
            // counting continues from what is saved; a different version restarts the count, e.g.
            // stored 1.2 with 2 shows and versionName 1.3 writes 1.3 with 1.
            final String counted = prefs.getString(KEY_VERSION_SHOWN, null);
            int shows = (counted == null ? versionName == null : counted.equals(versionName))
                    ? prefs.getInt(KEY_SHOWS_THIS_VERSION, 0) : 0;
            shows += 1;
            editor.putString(KEY_VERSION_SHOWN, versionName).putInt(KEY_SHOWS_THIS_VERSION, shows);
        }
        editor.apply();
    }

    /** Increment the beta warm-up counter. Returns the new count. */
    public static int recordTryCall(final Context context) {
        final SharedPreferences prefs = prefs(context);
        // Read, add one and write back; the returned value is the count that the warm-up rule will
        // see after the next load.
        final int next = prefs.getInt(KEY_TRY_CALL_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_TRY_CALL_COUNT, next).apply();
        return next;
    }

    /** Clear all persisted state. */
    public static void clear(final Context context) {
        // Removes every key, including the try-call count, so the warm-up period starts over.
        prefs(context).edit().clear().apply();
    }
}
