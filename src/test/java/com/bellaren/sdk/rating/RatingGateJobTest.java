/*
 * Drives the rating gate and beta feedback dialogs end to end under Robolectric against a local
 * SupportServer. Each test starts the server, points the SDK at it and clears both presenters'
 * stored history, then shows a dialog through tryShow or forceShow and taps stars and buttons
 * found by content description or localized text. It then waits for the rating events the server
 * received and checks their fields, plus the listener callbacks collected in heard. Server events
 * can arrive in any order, so they are compared as sorted names, while heard is compared in exact
 * order.
 */
package com.bellaren.sdk.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bellaren.sdk.SupportSDK;
import com.bellaren.sdk.support.SupportLocalizationManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import servers.SupportServer;

/** Rating gate and beta feedback from the presenters' public calls to the support server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RatingGateJobTest {

    private SupportServer server;
    private Activity activity;
    /**
     * Listener callbacks as short strings, in the order they fired.
     */
    private final List<String> heard = new ArrayList<>();

    private final RatingGateListener listener = new RatingGateListener() {
        @Override public void onShown() { heard.add("shown"); }
        @Override public void onRated(int stars) { heard.add("rated " + stars); }
        @Override public void onFeedbackSent(int stars) { heard.add("feedback " + stars); }
        @Override public void onDismissed() { heard.add("dismissed"); }
    };

    @Before
    public void setUp() throws Exception {
        server = SupportServer.start();
        SupportSDK.initialize(RuntimeEnvironment.getApplication(), "test-app");
        SupportSDK.setBaseUrl(server.baseUrl());
        SupportSDK.setUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears persisted gate and beta history so counts and timestamps from an earlier test
        // cannot throttle this one.
        RatingGatePresenter.resetHistory(activity);
        BetaFeedbackPresenter.resetHistory(activity);
    }

    @After
    public void tearDown() {
        // Drops the override before stopping the server so the SDK is not left pointing at this
        // test's server.
        SupportSDK.setBaseUrl(null);
        server.stop();
    }

    /** Rating events the server kept, waiting until there are {@code count}. */
    private List<JsonObject> events(int count) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper each pass so posted work runs, then
        // asserts the exact count, so extra events fail as well as missing ones.
        long end = System.currentTimeMillis() + 10_000;
        while (server.ratingEvents().size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<JsonObject> events = server.ratingEvents();
        assertEquals(count, events.size());
        return events;
    }

    private static String event(JsonObject e) {
        return e.get("event").getAsString();
    }

    /** Events go out from several threads: compare names as a sorted list. */
    private static List<String> names(List<JsonObject> events) {
        List<String> out = new ArrayList<>();
        for (JsonObject e : events) out.add(event(e));
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * Returns the one event with this name, null if there is none, and fails if the name appears
     * twice.
     */
    private static JsonObject only(List<JsonObject> events, String name) {
        JsonObject found = null;
        for (JsonObject e : events) {
            if (!name.equals(event(e))) continue;
            assertNull("two " + name, found);
            found = e;
        }
        return found;
    }

    /**
     * Depth-first walk that includes root itself, collecting every view of the given type.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(find(group.getChildAt(i), type));
        }
        return out;
    }

    /**
     * Buttons are matched by their localized label, so the key must be one
     * SupportLocalizationManager knows.
     */
    private static Button button(Dialog dialog, String key) {
        String text = SupportLocalizationManager.localizedString(key);
        for (Button b : find(dialog.getWindow().getDecorView(), Button.class)) {
            if (text.equals(b.getText().toString())) return b;
        }
        throw new AssertionError("no button " + key);
    }

    /**
     * A star is found by a content description equal to its value, so tapStar(d, 3) clicks the
     * view described as "3".
     */
    private static void tapStar(Dialog dialog, int value) {
        for (ImageView star : find(dialog.getWindow().getDecorView(), ImageView.class)) {
            if (String.valueOf(value).equals(String.valueOf(star.getContentDescription()))) {
                star.performClick();
                return;
            }
        }
        throw new AssertionError("no star " + value);
    }

    @Test
    public void gateShowsAfterWarmUpThenWaitsAndResetStartsOver() throws Exception {
        RatingGateConfig config = new RatingGateConfig();
        // The first two calls stay in warm-up with the default config; only the third shows the
        // dialog.
        assertFalse(RatingGatePresenter.tryShow(activity, config, listener, "Game"));
        assertFalse(RatingGatePresenter.tryShow(activity, config, listener, "Game"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(RatingGatePresenter.tryShow(activity, config, listener, "Game"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingGateDialog && dialog.isShowing());
        assertEquals("shown", event(events(1).get(0)));
        assertEquals(List.of("shown"), heard);
        dialog.dismiss();

        // Spacing: the next call is too soon; a reset starts the warm-up again.
        assertFalse(RatingGatePresenter.tryShow(activity, config, listener, "Game"));
        RatingGatePresenter.resetHistory(activity);
        assertFalse(RatingGatePresenter.tryShow(activity, config, listener, "Game"));
        // One call after the reset: the count is 1 and no show time is stored.
        assertEquals(1, RatingGateState.load(activity).tryCallCount);
        assertEquals(0, RatingGateState.load(activity).lastShownAt);
    }

    @Test
    public void threeStarsAndCommentReachTheServerAsRatedAndFeedback() throws Exception {
        // forceShow bypasses the rules, and the shown event carries forced true.
        RatingGatePresenter.forceShow(activity, new RatingGateConfig(), listener, "Game");
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapStar(dialog, 3);
        button(dialog, "rating_submit").performClick();
        // Three stars keep the dialog open on the feedback pane instead of closing it.
        assertTrue(dialog.isShowing());
        // The comment is padded with spaces; the server is expected to receive it trimmed.
        find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("  Too many ads  ");
        button(dialog, "send").performClick();
        assertFalse(dialog.isShowing());

        List<JsonObject> events = events(3);
        // Sorted names, not send order: feedback, rated, shown.
        assertEquals(List.of("feedback", "rated", "shown"), names(events));
        assertTrue(only(events, "shown").get("forced").getAsBoolean());
        assertEquals(3, only(events, "rated").get("stars").getAsInt());
        JsonObject feedback = only(events, "feedback");
        assertEquals(3, feedback.get("stars").getAsInt());
        assertEquals("Too many ads", feedback.get("comment").getAsString());
        // The feedback carries the same gateId as the show, tying both to one dialog.
        assertEquals(only(events, "shown").get("gateId"), feedback.get("gateId"));
        assertEquals(List.of("shown", "rated 3", "feedback 3"), heard);
        RatingGateState state = RatingGateState.load(activity);
        assertEquals(3, state.lastStars);
        // Feedback at or after the last show is what lets the rules treat it as the last outcome.
        assertTrue(state.lastFeedbackAt >= state.lastShownAt);
    }

    @Test
    public void fiveStarsOpenTheStoreListingWhenInAppReviewIsUnavailable() throws Exception {
        RatingGatePresenter.forceShow(activity, new RatingGateConfig(), listener, "Game");
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapStar(dialog, 5);
        button(dialog, "rating_submit").performClick();
        // Five stars close the dialog right after submit, with no feedback pane.
        assertFalse(dialog.isShowing());

        List<JsonObject> events = events(3);
        assertEquals(5, only(events, "rated").get("stars").getAsInt());
        assertEquals("deeplink", only(events, "store-opened").get("storeMethod").getAsString());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void closingBeforeAStarOrSkippingReportsOnlyDismissedForNoStars() throws Exception {
        RatingGatePresenter.forceShow(activity, new RatingGateConfig(), listener, "Game");
        // Back before any star is chosen produces the single dismissed event.
        ShadowDialog.getLatestDialog().onBackPressed();
        // Below 5 stars, skip closes the feedback pane without a dismissal.
        RatingGatePresenter.forceShow(activity, new RatingGateConfig(), listener, "Game");
        Dialog second = ShadowDialog.getLatestDialog();
        tapStar(second, 2);
        button(second, "rating_submit").performClick();
        // After 2 stars, skip closes the feedback pane; the expected events hold one dismissed,
        // from the first dialog.
        button(second, "rating_skip").performClick();
        assertFalse(second.isShowing());

        assertEquals(List.of("dismissed", "rated", "shown", "shown"), names(events(4)));
        assertEquals(List.of("shown", "dismissed", "shown", "rated 2"), heard);
    }

    @Test
    public void betaFeedbackSendsStarsTagsAndCommentUnderGateBeta() throws Exception {
        Map<String, String> context = new HashMap<>();
        context.put("level", "12");
        // The context map is sent as a nested context object on the feedback event.
        BetaFeedbackPresenter.forceShow(activity, context);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BetaFeedbackDialog);
        tapStar(dialog, 4);
        button(dialog, "beta_tag_bugs").performClick();
        button(dialog, "beta_tag_slow").performClick();
        // A second tap on the same tag deselects it, so only bugs is sent.
        button(dialog, "beta_tag_slow").performClick();
        find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Crash on boss");
        button(dialog, "send").performClick();
        assertFalse(dialog.isShowing());

        List<JsonObject> events = events(2);
        JsonObject feedback = only(events, "feedback");
        assertEquals("beta", only(events, "shown").get("gate").getAsString());
        assertEquals("beta", feedback.get("gate").getAsString());
        assertEquals(4, feedback.get("stars").getAsInt());
        assertEquals("Crash on boss", feedback.get("comment").getAsString());
        // Tags go up as a JSON array of tag names.
        assertEquals("[\"bugs\"]", feedback.get("tags").toString());
        assertEquals("12", feedback.getAsJsonObject("context").get("level").getAsString());
        BetaFeedbackState state = BetaFeedbackState.load(activity);
        assertEquals(feedback.get("gateId").getAsString(), state.lastGateId);
        assertTrue(state.lastSentAt > 0);

        // Send with nothing chosen counts as Not now.
        BetaFeedbackPresenter.forceShow(activity, null);
        // With no star, tag or comment chosen, send is reported as dismissed, not feedback.
        button(ShadowDialog.getLatestDialog(), "send").performClick();
        assertEquals(List.of("dismissed", "feedback", "shown", "shown"), names(events(4)));
        // The rules now hold the prompt back: sent recently.
        BetaFeedbackConfig on = new BetaFeedbackConfig().enabled(true).minTryCallsBeforeFirstShow(0)
                .minDaysSinceInstall(0).minDaysBetweenShows(0);
        // The config zeroes warm-up, install age and spacing, so only the recent send blocks;
        // clearing the state removes it and the prompt shows.
        assertFalse(BetaFeedbackPresenter.tryShow(activity, on, null));
        BetaFeedbackState.clear(activity);
        assertTrue(BetaFeedbackPresenter.tryShow(activity, on, null));
    }
}
