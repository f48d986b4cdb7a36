/*
 * Checks the beta feedback decision rules and the persisted state they read. The first test walks
 * one in-memory state through each no-show reason in the order the rules check them, changing one
 * field or argument at a time so the earlier checks pass. The second writes try calls, shows and
 * sends through the stored state, reloads it, and checks the counts, the last gate id and the
 * reason the rules then give.
 */
package com.bellaren.sdk.rating;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The beta feedback rules and the state they read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BetaFeedbackRulesTest {

    private static final long DAY = RatingGateRules.DAY_MS;
    /**
     * NOW is 1000 days after the epoch, so NOW minus a few days stays far above 0, which the tests
     * pass as the rating gate time when no gate has been shown.
     */
    private static final long NOW = 1_000L * DAY;

    /**
     * Collapses a decision into "SHOW" or its reason string, so each assertion names exactly which
     * check stopped the prompt.
     */
    private static String reason(BetaFeedbackState s, BetaFeedbackConfig c, String version,
                                 long installDays, long gateAt) {
        BetaFeedbackRules.Decision d = BetaFeedbackRules.decide(s, c, NOW, version, installDays, gateAt);
        return d.show ? "SHOW" : d.reason;
    }

    @Test
    public void eachNoShowReasonInCheckOrder() {
        BetaFeedbackConfig on = new BetaFeedbackConfig().enabled(true);
        BetaFeedbackState s = new BetaFeedbackState();
        s.tryCallCount = 5;
        // A default config is disabled, and that check comes first: the try count of 5 would pass
        // warm-up.
        assertEquals("disabled", reason(s, new BetaFeedbackConfig(), "1.0", 30, 0));
        // The count must exceed the minimum of 2.
        s.tryCallCount = 2;
        assertEquals("warm_up", reason(s, on, "1.0", 30, 0));
        s.tryCallCount = 3;
        // An install age of 0 days is below the default minimum, while the count of 3 now passes
        // warm-up.
        assertEquals("too_new", reason(s, on, "1.0", 0, 0));
        // An unknown install age skips the install check.
        assertEquals("SHOW", reason(s, on, "1.0", -1, 0));
        // A rating gate shown one day ago blocks; the next assertion passes NOW - 2 days and gets
        // past this check, so 2 days is outside the window.
        assertEquals("rating_gate_recent", reason(s, on, "1.0", 30, NOW - DAY));
        s.lastShownAt = NOW - 3 * DAY;
        // Shown 3 days ago is too soon, while 4 days ago (next step) passes the spacing check.
        assertEquals("too_soon", reason(s, on, "1.0", 30, NOW - 2 * DAY));
        s.lastShownAt = NOW - 4 * DAY;
        s.lastSentAt = NOW - 6 * DAY;
        // Sent 6 days ago blocks; 7 days ago passes.
        assertEquals("sent_recently", reason(s, on, "1.0", 30, 0));
        s.lastSentAt = NOW - 7 * DAY;
        s.versionShown = "1.0";
        s.showsThisVersion = 2;
        assertEquals("version_cap", reason(s, on, "1.0", 30, 0));
        // The cap applies only to the version in versionShown, so "1.1" shows despite two shows on
        // "1.0".
        assertEquals("SHOW", reason(s, on, "1.1", 30, 0));
    }

    @Test
    public void recordedShowsCountPerVersionExceptForced() {
        Application app = RuntimeEnvironment.getApplication();
        // Spacing is set to 0 so shows recorded one day before NOW don't block on too_soon.
        BetaFeedbackConfig on = new BetaFeedbackConfig().enabled(true).minDaysBetweenShows(0);
        for (int i = 0; i < 3; i++) BetaFeedbackState.recordTryCall(app);
        BetaFeedbackState.recordShown(app, NOW - DAY, "1.0", false, "g1");
        // A forced show is not counted toward showsThisVersion but still becomes lastGateId, as
        // the next asserts expect.
        BetaFeedbackState.recordShown(app, NOW - DAY, "1.0", true, "g2");
        BetaFeedbackState s = BetaFeedbackState.load(app);
        assertEquals(3, s.tryCallCount);
        assertEquals(1, s.showsThisVersion);
        assertEquals("g2", s.lastGateId);
        assertEquals("SHOW", reason(s, on, "1.0", 30, 0));

        BetaFeedbackState.recordShown(app, NOW - DAY, "1.0", false, "g3");
        // The third record is the second unforced show on "1.0", reaching the cap of 2.
        assertEquals("version_cap", reason(BetaFeedbackState.load(app), on, "1.0", 30, 0));
        // A new version restarts the count at 1.
        BetaFeedbackState.recordShown(app, NOW - DAY, "1.1", false, "g4");
        s = BetaFeedbackState.load(app);
        assertEquals("1.1", s.versionShown);
        assertEquals(1, s.showsThisVersion);

        BetaFeedbackState.recordSent(app, NOW);
        assertEquals("sent_recently", reason(BetaFeedbackState.load(app), on, "1.1", 30, 0));
        // Clearing resets the try count as well, so warm-up is the first check to fail.
        BetaFeedbackState.clear(app);
        assertEquals("warm_up", reason(BetaFeedbackState.load(app), on, "1.1", 30, 0));
    }
}
