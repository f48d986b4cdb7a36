/*
 * Runs the survey SDK end to end under Robolectric against a local SurveyServer. Each test resets
 * the SDK's static state, starts a fresh server and points the network client at it, initializes
 * with "token-1" and registers an Events recorder; tearDown stops the server and restores the base
 * URL and default locale. The tests fetch or start a survey from a bare host activity, open the
 * SurveyActivity that host was asked to start, and answer pages through SurveyTestSupport. They
 * then check the recorded lifecycle names and the JSON bodies the server received. Network results
 * are awaited with waitFor, which idles the main looper between polls.
 */
package com.bellaren.sdk.survey;

import static com.bellaren.sdk.survey.SurveyTestSupport.answerAllAndSubmit;
import static com.bellaren.sdk.survey.SurveyTestSupport.host;
import static com.bellaren.sdk.survey.SurveyTestSupport.openStarted;
import static com.bellaren.sdk.survey.SurveyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SurveySDK;
import com.bellaren.sdk.survey.model.Survey;
import com.bellaren.sdk.survey.networking.SurveyNetworkClient;
import com.bellaren.sdk.survey.networking.SurveyResponseQueue;
import com.galmemex.dcnative.DCApplication;
import com.galmemex.dcnative.DCBellaRen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import servers.SurveyServer;

/** The survey jobs as the game and a host app reach them, against the local survey server. */
@RunWith(RobolectricTestRunner.class)
public class SurveyFlowTest {

    /**
     * Default locale when the test instance is built, handed back to restore in tearDown so later
     * tests start from it.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Not final because the queue test stops this server and starts a replacement mid-test.
     */
    private SurveyServer server;
    /**
     * JUnit builds a new instance per test method, so each test gets an empty recorder.
     */
    private final SurveyTestSupport.Events events = new SurveyTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        // Must run before initialize because SurveySDK keeps static state between tests; it also
        // clears the base URL, so the server URL is set only after it.
        SurveyTestSupport.resetSdk();
        server = SurveyServer.start();
        SurveyNetworkClient.setBaseUrl(server.baseUrl());
        SurveySDK.initialize(RuntimeEnvironment.getApplication(), "token-1");
        SurveySDK.setLifecycleListener(events);
    }

    @After
    public void tearDown() {
        server.stop();
        SurveyTestSupport.restore(locale);
    }

    @Test
    public void fetchedTwoSectionSurveyIsAnsweredAndSubmitted() throws Exception {
        // A region-tagged code is passed in; the fetch below expects the survey served in plain
        // "de".
        SurveySDK.setLanguage("de_AT");
        // One-element array so the anonymous callback can hand the survey back to the test thread.
        Survey[] fetched = new Survey[1];
        SurveySDK.fetchSurveyFromBackend("player_feedback", new SurveySDK.SurveyFetchCallback() {
            @Override public void onSuccess(Survey survey) { fetched[0] = survey; }
            @Override public void onError(SurveyError error) { fail(error.toString()); }
        });
        // Polls until onSuccess fires; a failed fetch ends the test through fail in onError.
        waitFor(() -> fetched[0] != null);
        assertEquals("de", fetched[0].servedLanguage);

        Activity host = host();
        // The last two arguments travel with the start; 500 comes back as the points in
        // onSurveyCompleted, checked below.
        SurveySDK.startSurvey(host, "player_feedback", "rk-9", 500);
        SurveyActivity screen = openStarted(host).get();
        // The German title and section title show the fetched language reaches the screen.
        assertEquals("Spieler-Feedback", text(screen, R.id.tv_survey_title));
        assertEquals("Zu dir", text(screen, R.id.tv_section_title));

        answerAllAndSubmit(screen);
        // Submission goes over the network, so the screen finishes only after the server answers.
        waitFor(screen::isFinishing);

        // Events records "answered" only once, however many steps were answered, so exactly three
        // names are expected.
        assertEquals(Arrays.asList("started", "answered", "completed"), events.names);
        assertEquals(500, events.points);
        assertEquals(1, server.responses().size());
        // The body sent to the server carries the API token next to responseData.
        JSONObject sent = new JSONObject(server.responses().get(0));
        assertEquals("token-1", sent.getString("apitoken"));
        JSONObject data = sent.getJSONObject("responseData");
        assertEquals(101, data.getInt("surveyId"));
        assertEquals("completed", data.getString("completionStatus"));
        // Keyed by questionCode so the checks don't depend on the order of the answers array.
        Map<String, Object> values = new HashMap<>();
        JSONArray answers = data.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            values.put(answers.getJSONObject(i).getString("questionCode"), answers.getJSONObject(i).get("value"));
        }
        assertEquals("Ana", values.get("nickname"));
        assertEquals("weekly", values.get("play_time"));
        // answerPage ticks the first and last boxes, sent as a JSON array of option values.
        assertEquals("[\"story\",\"puzzle\"]", values.get("modes").toString());
        // answerPage taps the fourth star, giving 4; the scale was dragged to 7.
        assertEquals(4, values.get("stars"));
        assertEquals(7, values.get("recommend"));
    }

    @Test
    public void responseSubmittedWhileServerIsDownIsQueuedAndSentOnNextFlush() throws Exception {
        // createTestSurvey caches "test_survey" locally, so the screen can open with the server
        // already stopped.
        SurveySDK.createTestSurvey();
        server.stop();
        Activity host = host();
        SurveySDK.startSurvey(host, "test_survey", null, null);
        SurveyActivity screen = openStarted(host).get();

        answerAllAndSubmit(screen);
        // A failed submission reaches onSurveyFailed as SUBMISSION_FAILED and leaves the screen
        // open.
        waitFor(() -> events.error != null);
        assertEquals(SurveyError.Code.SUBMISSION_FAILED, events.error.code);
        assertFalse(screen.isFinishing());
        // A separate queue built on the application still sees the one response, so the pending
        // entry is shared across queue instances.
        SurveyResponseQueue queue = new SurveyResponseQueue(RuntimeEnvironment.getApplication());
        assertEquals(1, queue.snapshot().size());

        // The restarted server gets its own base URL, which the client must be pointed at again
        // before flushing.
        server = SurveyServer.start();
        SurveyNetworkClient.setBaseUrl(server.baseUrl());
        SurveySDK.getSurveyManager().flushPendingResponses();
        // Waits both for delivery and for the queue to empty, which shows a sent entry is removed.
        waitFor(() -> server.responses().size() == 1 && queue.isEmpty());
        JSONObject data = new JSONObject(server.responses().get(0)).getJSONObject("responseData");
        assertEquals("test_survey", data.getString("surveyExternalKey"));
        // The test survey has five questions, one per page, so five answers are sent.
        assertEquals(5, data.getJSONArray("answers").length());
    }

    @Test
    public void gameShowTestSurveyOpensTheScreen() throws Exception {
        // Undoes setUp's initialize so showTestSurvey has to initialize the SDK itself; the
        // listener is set again because reset clears it.
        SurveyTestSupport.resetSdk(); // the game initializes the SDK itself
        SurveySDK.setLifecycleListener(events);
        Activity game = host();
        // showTestSurvey is called without an activity argument, so its context comes from here.
        DCApplication.setContext(game);
        DCBellaRen.showTestSurvey();
        // Lets the posted and delayed work run; the check below shows the delayed retry starts no
        // second screen.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        // The test survey is cached under both "1" and "test_survey".
        assertEquals(new HashSet<>(Arrays.asList("1", "test_survey")),
                new HashSet<>(Arrays.asList(SurveySDK.getCachedSurveyIdsArray())));
        SurveyActivity screen = openStarted(game).get();
        // getNextStartedActivity consumed the first intent in openStarted, so null here means only
        // one start was requested.
        assertNull("the delayed retry opens no second screen", shadowOf(game).getNextStartedActivity());
        assertEquals("Sample Survey Demo", text(screen, R.id.tv_survey_title));
        assertEquals(Arrays.asList("started"), events.names);
        // Keys that aren't cached return false rather than starting a screen.
        assertFalse(SurveySDK.showSurvey("no_such_survey", game));
    }

    @Test
    public void cacheQueriesFollowCreateAndClear() {
        SurveySDK.createTestSurvey();
        // Two cache keys but a single available survey, because both keys hold the same test
        // survey.
        assertEquals(2, SurveySDK.getCachedSurveyCount());
        assertEquals(new HashSet<>(Arrays.asList("1", "test_survey")), SurveySDK.getCachedSurveyIds());
        assertEquals(1, SurveySDK.getAvailableSurveys().size());
        assertEquals(150, SurveySDK.getAvailableSurveys().get(0).rewardPoints);
        assertTrue(SurveySDK.isSurveyAvailable("test_survey"));

        SurveySDK.clearCache();
        assertEquals(0, SurveySDK.getCachedSurveyCount());
        assertFalse(SurveySDK.isSurveyAvailable("test_survey"));
    }

    @Test
    public void startSurveyWithThemeOpensTheScreenWithTheTheme() {
        SurveySDK.createTestSurvey();
        Activity host = host();
        // A blank theme is rejected with IllegalArgumentException before anything is started.
        assertThrows(IllegalArgumentException.class,
                () -> SurveySDK.startSurveyWithTheme(host, "1", null, null, " "));
        SurveySDK.startSurveyWithTheme(host, "1", "rk", 20, "dark");
        // peek leaves the intent in place so openStarted can still consume it.
        Intent intent = shadowOf(host).peekNextStartedActivity();
        assertEquals("dark", intent.getStringExtra("EXTRA_THEME_OVERRIDE"));
        assertEquals(20, intent.getIntExtra("custom_reward", 0));
        SurveyActivity screen = openStarted(host).get();
        // Survey "1" opens on its first of five pages.
        assertEquals("1 / 5", text(screen, R.id.tv_progress_label));
    }

    @Test
    public void languageIsNormalisedAndReset() {
        // A region-tagged code is cut down to its language part.
        SurveySDK.setLanguage("hu_HU");
        assertEquals("hu", SurveySDK.getCurrentLanguage());
        SurveySDK.resetLanguageToDefault();
        // "de" is the language after a reset, even though resetSdk had set "en".
        assertEquals("de", SurveySDK.getCurrentLanguage());
    }

    @Test
    public void closeAsksForConfirmationWhenTheSurveyHasAMessage() throws Exception {
        Activity host = host();
        // "player_feedback" is not cached, so the screen fetches it first; with the "en" language
        // set by resetSdk it comes back with the English title.
        SurveySDK.startSurvey(host, "player_feedback", null, null);
        SurveyActivity screen = openStarted(host).get();
        waitFor(() -> "Player feedback".equals(text(screen, R.id.tv_survey_title)));

        // On a survey with a message, Close shows a confirmation modal instead of finishing.
        screen.findViewById(R.id.btn_close).performClick();
        TextView message = screen.findViewById(R.id.tv_modal_message);
        assertNotNull(message);
        assertEquals("Leave the survey? Your answers are kept for later.", message.getText().toString());
        screen.findViewById(R.id.btn_modal_cancel).performClick();
        // The modal is removed only after its exit animation, so the looper is advanced past it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(screen.isFinishing());
        assertNull(screen.findViewById(R.id.tv_modal_message)); // removed after its exit animation

        screen.findViewById(R.id.btn_close).performClick();
        View cont = screen.findViewById(R.id.btn_modal_continue);
        // Confirming finishes the screen at once and reports "cancelled"; no submission is
        // involved.
        cont.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("started", "cancelled"), events.names);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is absent.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
