package com.bellaren.sdk.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The throttling rules of the rating gate, in their check order. */
public class RatingGateRulesTest {

    private static final long DAY = RatingGateRules.DAY_MS;
    private static final long NOW = 1_000L * DAY;

    private static String reason(RatingGateState s, long installedAt, long betaAt, String version) {
        RatingGateRules.Decision d = RatingGateRules.decide(s, new RatingGateConfig(), NOW, version,
                installedAt, betaAt, 2);
        return d.show ? (d.reAsk ? "SHOW-reask" : "SHOW") : d.reason;
    }

    @Test
    public void eachNoShowReasonInCheckOrder() {
        RatingGateState s = new RatingGateState();
        s.tryCallCount = 2;
        assertEquals("warm_up", reason(s, NOW - 30 * DAY, 0, "1.0"));
        s.tryCallCount = 3;
        // 6 days and 23 hours is still 6 whole days: too new for the 7-day minimum.
        assertEquals("too_new", reason(s, NOW - 7 * DAY + 3_600_000L, 0, "1.0"));
        assertEquals("beta_feedback_recent", reason(s, NOW - 30 * DAY, NOW - DAY, "1.0"));
        // Unknown install time and a beta dialog 2 days ago pass.
        assertEquals("SHOW", reason(s, 0, NOW - 2 * DAY, "1.0"));

        s.lastShownAt = NOW - 6 * DAY;
        assertEquals("too_soon", reason(s, 0, 0, "1.0"));

        // Rated 5 stars 10 days ago: backoff of 21 days.
        s.lastShownAt = NOW - 10 * DAY;
        s.lastStars = 5;
        s.ratedVersion = "1.0";
        assertEquals("five_star_backoff", reason(s, 0, 0, "1.0"));
        s.lastShownAt = NOW - 21 * DAY;
        assertEquals("already_rated_this_release", reason(s, 0, 0, "1.0"));
        assertEquals("SHOW", reason(s, 0, 0, "1.1"));
    }

    @Test
    public void feedbackLeadsToReAskAfterCooldownOnNewRelease() {
        RatingGateState s = new RatingGateState();
        s.tryCallCount = 10;
        s.lastShownAt = NOW - 40 * DAY;
        s.lastShownVersion = "1.0";
        s.lastStars = 3;
        s.ratedVersion = "1.0";
        s.lastFeedbackAt = NOW - 29 * DAY;
        assertEquals("feedback_cooldown", reason(s, 0, 0, "1.0"));
        s.lastFeedbackAt = NOW - 30 * DAY;
        assertEquals("feedback_awaiting_release", reason(s, 0, 0, "1.0"));
        // A re-ask on a new release skips the once-per-release check.
        assertEquals("SHOW-reask", reason(s, 0, 0, "1.1"));
        // Feedback older than the last show is no longer the last outcome.
        s.lastFeedbackAt = s.lastShownAt - 1;
        assertEquals("already_rated_this_release", reason(s, 0, 0, "1.0"));
        // Re-ask switched off: the normal checks apply.
        s.lastFeedbackAt = NOW - 30 * DAY;
        RatingGateRules.Decision d = RatingGateRules.decide(s,
                new RatingGateConfig().reAskAfterFeedbackDays(0), NOW, "1.1", 0);
        assertTrue(d.show);
        assertFalse(d.reAsk);
    }

    @Test
    public void daysBetweenFloorsAndNeverGoesNegative() {
        assertEquals(1, RatingGateRules.daysBetween(0, 36 * 3_600_000L));
        assertEquals(0, RatingGateRules.daysBetween(NOW, NOW - 5 * DAY));
        // A clock moved backwards keeps a nonzero spacing blocking.
        RatingGateState s = new RatingGateState();
        s.tryCallCount = 3;
        s.lastShownAt = NOW + DAY;
        assertEquals("too_soon", reason(s, 0, 0, "1.0"));
    }
}
