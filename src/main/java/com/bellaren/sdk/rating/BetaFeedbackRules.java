/*
 * Decides whether the beta feedback prompt may appear by running seven checks in a fixed order and
 * returning at the first that fails, so each suppressed call carries exactly one reason code.
 * decide only reads the BetaFeedbackState fields and never writes them; shows, sends and try-calls
 * are recorded through BetaFeedbackState's static methods, and a later decide sees them only after
 * the caller loads the state again. Day gaps are measured with RatingGateRules.daysBetween, the
 * same helper the Rating Gate uses.
 */
package com.bellaren.sdk.rating;

/**
 * Static decision for the periodic <em>beta feedback</em> prompt — every condition must pass or the
 * prompt stays hidden (default no). Pure and side-effect free.
 *
 * <p>Callers feed in the persisted {@link BetaFeedbackState}, the tunables and the runtime inputs
 * ({@code now}, current version, the user's install age, and the time of the most recent Rating Gate
 * surface).
 */
public final class BetaFeedbackRules {

    /** Default {@code no}: why the prompt was suppressed. */
    public static final class Decision {

        /**
         * Only yes() sets this to true, so every Decision built by no() carries a reason instead.
         */
        public final boolean show;

        /** Reason code when {@link #show} is false; {@code null} when shown. */
        public final String reason;

        private Decision(final boolean show, final String reason) {
            this.show = show;
            this.reason = reason;
        }

        public static Decision no(final String reason) {
            return new Decision(false, reason);
        }

        public static Decision yes() {
            return new Decision(true, null);
        }

        @Override
        public String toString() {
            // A warm-up suppression prints as NO-SHOW (warm_up).
            return show ? "SHOW" : "NO-SHOW (" + reason + ")";
        }
    }

    /** Feature/module switch is off. */
    public static final String REASON_DISABLED = "disabled";
    /** Too recent since install (grace period). */
    public static final String REASON_TOO_NEW = "too_new";
    /** Warm-up: not enough try-calls yet. */
    public static final String REASON_WARM_UP = "warm_up";
    /** A Rating Gate surface opened too recently. */
    public static final String REASON_RATING_GATE_RECENT = "rating_gate_recent";
    /** This app version's display count has hit its cap. */
    public static final String REASON_VERSION_CAP = "version_cap";
    /** Too soon since the last shown prompt (cooldown). */
    public static final String REASON_TOO_SOON = "too_soon";
    /** A beta-feedback ticket was sent too recently. */
    public static final String REASON_SENT_RECENTLY = "sent_recently";

    private BetaFeedbackRules() {
    }

    /**
     * Decide whether to show the prompt.
     *
     * @param state            persisted counters/timestamps
     * @param config           tunables + enabled switch
     * @param now              current time (ms)
     * @param versionName      current app version (compared against {@code state.versionShown})
     * @param daysSinceInstall user age in days (negative when unknown, which skips the install check)
     * @param lastRatingGateAt time (ms) of the last Rating Gate surface, 0 or less when none
     */
    public static Decision decide(final BetaFeedbackState state,
                                  final BetaFeedbackConfig config,
                                  final long now,
                                  final String versionName,
                                  final long daysSinceInstall,
                                  final long lastRatingGateAt) {
        // Master switch first so a disabled feature reports the cleanest reason.
        if (!config.isEnabled()) {
            return Decision.no(REASON_DISABLED);
        }

        // Warm-up: the try-call count must exceed the configured minimum.
        if (state.tryCallCount <= config.getMinTryCallsBeforeFirstShow()) {
            // The count must be strictly greater than the minimum: with a minimum of 3, counts 0
            // through 3 all stop here, and the fourth recorded try-call is the first that can
            // pass.
            return Decision.no(REASON_WARM_UP);
        }

        // Grace period from app install.
        if (daysSinceInstall >= 0 && daysSinceInstall < config.getMinDaysSinceInstall()) {
            // A negative age skips this check, so an unknown install date never blocks; with a
            // minimum of 7, age 6 gives too_new and age 7 passes.
            return Decision.no(REASON_TOO_NEW);
        }

        // Don't ask again too soon after a rating-gate surface.
        if (lastRatingGateAt > 0
                && RatingGateRules.daysBetween(lastRatingGateAt, now) < config.getMinDaysAfterRatingGate()) {
            // A last gate time of 0 or less means no surface yet and skips the wait; otherwise the
            // day gap from that surface to now must reach the configured minimum.
            return Decision.no(REASON_RATING_GATE_RECENT);
        }

        // Cooldown since the last shown prompt.
        if (state.lastShownAt > 0 && RatingGateRules.daysBetween(state.lastShownAt, now) < config.getMinDaysBetweenShows()) {
            // A stored 0 means never shown and passes at once; the sent-ticket wait below follows
            // the same rule with lastSentAt.
            return Decision.no(REASON_TOO_SOON);
        }

        // Wait after a beta-feedback ticket was sent.
        if (state.lastSentAt > 0 && RatingGateRules.daysBetween(state.lastSentAt, now) < config.getMinDaysAfterSent()) {
            return Decision.no(REASON_SENT_RECENTLY);
        }

        // At most N displays per app version.
        final int shownThisVersion = sameVersion(state.versionShown, versionName) ? state.showsThisVersion : 0;
        // The stored count applies only while versionShown matches the current version; after an
        // update it is treated as 0 without writing anything, e.g. stored 1.2 with 2 shows while
        // running 1.3 gives 0. A maximum of 0 or less blocks every call.
        if (shownThisVersion >= config.getMaxShowsPerVersion()) {
            return Decision.no(REASON_VERSION_CAP);
        }

        return Decision.yes();
    }

    /**
     * Uses the same comparison that recordShown uses to decide whether to keep counting or restart
     * at 1.
     */
    private static boolean sameVersion(final String recorded, final String current) {
        // Null == null counts as the same (unknown version equals unknown version).
        return recorded == null ? current == null : recorded.equals(current);
    }
}
