package com.bellaren.sdk.rating;

/**
 * Pure decision logic with no Android dependencies.
 * Given the persisted history, the config and the current instant, decides whether to show.
 */
public final class RatingGateRules {

    /** Reasons reported with a NO-SHOW decision. */
    public static final String REASON_WARM_UP = "warm_up";
    public static final String REASON_TOO_NEW = "too_new";
    public static final String REASON_TOO_SOON = "too_soon";
    public static final String REASON_FEEDBACK_COOLDOWN = "feedback_cooldown";
    public static final String REASON_FIVE_STAR_BACKOFF = "five_star_backoff";
    public static final String REASON_ALREADY_RATED_RELEASE = "already_rated_this_release";
    public static final String REASON_FEEDBACK_AWAITING_RELEASE = "feedback_awaiting_release";
    public static final String REASON_BETA_FEEDBACK_RECENT = "beta_feedback_recent";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private RatingGateRules() {}

    /** Result of a decision: whether to show, a reason tag for logs, and whether it's a re-ask. */
    public static final class Decision {

        public final boolean show;
        /** One of the REASON_* constants when {@link #show} is false; null otherwise. */
        public final String reason;
        /** True when this show is the re-ask after a feedback submission. */
        public final boolean reAsk;

        private Decision(boolean show, String reason, boolean reAsk) {
            this.show = show;
            this.reason = reason;
            this.reAsk = reAsk;
        }

        public static Decision no(String reason) { return new Decision(false, reason, false); }

        public static Decision show(boolean reAsk) { return new Decision(true, null, reAsk); }

        @Override
        public String toString() {
            return show ? "SHOW" + (reAsk ? " (re-ask)" : "") : "NO-SHOW (" + reason + ")";
        }
    }

    /** Decides without a beta feedback constraint. */
    public static Decision decide(RatingGateState state, RatingGateConfig config,
                                  long now, String currentVersion, long firstInstalledAt) {
        // A zero beta timestamp disables the beta spacing check, and so do zero days.
        return decide(state, config, now, currentVersion, firstInstalledAt, 0L, 0);
    }

    /**
     * @param state                      persisted history
     * @param config                     thresholds
     * @param now                        current epoch millis
     * @param currentVersion             running app version
     * @param firstInstalledAt           epoch millis of first install, or 0 if unknown
     * @param lastBetaFeedbackShownAt    epoch millis the beta feedback dialog last appeared, or 0
     * @param minDaysAfterBeta           minimum days since the beta feedback dialog was shown
     */
    public static Decision decide(RatingGateState state, RatingGateConfig config,
                                  long now, String currentVersion, long firstInstalledAt,
                                  long lastBetaFeedbackShownAt, int minDaysAfterBeta) {
        // Checks run in a fixed order and the first one that fails supplies the reason. Warm-up is
        // checked first, so early calls report warm_up even when other rules would also block.
        if (state.tryCallCount < config.getMinTryCallsBeforeFirstShow()) {
            return Decision.no(REASON_WARM_UP);
        }
        // An unknown install time (0) skips this check.
        if (firstInstalledAt > 0 && daysBetween(firstInstalledAt, now) < config.getMinDaysSinceInstall()) {
            return Decision.no(REASON_TOO_NEW);
        }

        // Keeps the gate away from a recently shown beta feedback dialog.
        if (lastBetaFeedbackShownAt > 0
                && daysBetween(lastBetaFeedbackShownAt, now) < minDaysAfterBeta) {
            return Decision.no(REASON_BETA_FEEDBACK_RECENT);
        }

        long lastShownAt = state.lastShownAt;
        if (lastShownAt > 0) {
            // Both the too-soon check and the five-star backoff measure from the last show.
            long daysSinceLast = daysBetween(lastShownAt, now);

            if (daysSinceLast < config.getMinDaysBetweenShows()) {
                return Decision.no(REASON_TOO_SOON);
            }

            // Re-ask, taken only when it's enabled (re-ask days > 0) and the last thing
            // recorded was a feedback submit.
            if (lastOutcomeWasFeedback(state) && config.getReAskAfterFeedbackDays() > 0) {
                // This cooldown counts from the feedback submit, not from the show.
                if (daysBetween(state.lastFeedbackAt, now) < config.getReAskAfterFeedbackDays()) {
                    return Decision.no(REASON_FEEDBACK_COOLDOWN);
                }
                // Optionally wait for a new release: re-ask in a later version, not on this one.
                if (config.isReAskRequiresNewRelease()
                        && sameVersion(state.lastShownVersion, currentVersion)) {
                    return Decision.no(REASON_FEEDBACK_AWAITING_RELEASE);
                }
                // A re-ask returns here, so the five-star backoff and the once-per-release check
                // never apply to it.
                return Decision.show(true);
            }

            // lastStars is reset to 0 on every show. This therefore only fires when the latest
            // show ended in a 5-star rating.
            if (state.lastStars == 5
                    && daysSinceLast < config.getMinDaysAfterFiveStars()) {
                return Decision.no(REASON_FIVE_STAR_BACKOFF);
            }
        }

        // Skipped until some rating has recorded a version.
        if (config.isOncePerRelease()
                && state.ratedVersion != null
                && sameVersion(state.ratedVersion, currentVersion)) {
            return Decision.no(REASON_ALREADY_RATED_RELEASE);
        }

        return Decision.show(false);
    }

    /** Null-safe version equality — null == null. */
    private static boolean sameVersion(String recorded, String current) {
        return recorded == null ? current == null : recorded.equals(current);
    }

    /** True when the most recently recorded interaction was a feedback submission. */
    private static boolean lastOutcomeWasFeedback(RatingGateState state) {
        // Feedback is stamped after its own show, so >= holds until a newer show is recorded.
        return state.lastFeedbackAt > 0 && state.lastFeedbackAt >= state.lastShownAt;
    }

    /** Whole days elapsed between two epoch-millis instants, never negative. */
    public static long daysBetween(long fromMillis, long toMillis) {
        long delta = toMillis - fromMillis;
        // Partial days are floored: 36 hours gives 1. A clock moved backwards gives 0, which keeps
        // a nonzero minimum blocking.
        return delta < 0 ? 0 : delta / DAY_MS;
    }
}
