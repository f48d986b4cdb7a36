/*
 * Checks the rules the survey screen and SDK enforce: required answers gate Next, Previous is
 * hidden on page one, and the last page turns Next into Submit. It also covers restoring progress
 * when the screen is reopened, mapping server reasons to error codes, closing the screen on an
 * unknown key, and the retry queue's cap and order. setUp resets the SDK, starts the local server,
 * initializes and caches the test survey, so every test can open "test_survey" without a fetch.
 */
package com.bellaren.sdk.survey;

import static com.bellaren.sdk.survey.SurveyTestSupport.answerPage;
import static com.bellaren.sdk.survey.SurveyTestSupport.host;
import static com.bellaren.sdk.survey.SurveyTestSupport.next;
import static com.bellaren.sdk.survey.SurveyTestSupport.openStarted;
import static com.bellaren.sdk.survey.SurveyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SurveySDK;
import com.bellaren.sdk.survey.networking.SurveyNetworkClient;
import com.bellaren.sdk.survey.networking.SurveyResponseQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import servers.SurveyServer;

/** The rules the survey jobs rest on: gating, progress, error reasons, the retry queue. */
@RunWith(RobolectricTestRunner.class)
public class SurveyRulesTest {

    private final Locale locale = Locale.getDefault();
    private SurveyServer server;
    private final SurveyTestSupport.Events events = new SurveyTestSupport.Events();

    @Before
    public void setUp() throws Exception {
        SurveyTestSupport.resetSdk();
        server = SurveyServer.start();
        SurveyNetworkClient.setBaseUrl(server.baseUrl());
        SurveySDK.initialize(RuntimeEnvironment.getApplication(), "token-1");
        SurveySDK.setLifecycleListener(events);
        // Makes "test_survey" available from the cache for every test here.
        SurveySDK.createTestSurvey();
    }

    @After
    public void tearDown() {
        server.stop();
        SurveyTestSupport.restore(locale);
    }

    @Test
    public void requiredAnswersGateNextAndTheLastPageSubmits() {
        // Page one holds a required text question, so Next starts disabled.
        Activity screen = open("test_survey").get();
        EditText name = screen.findViewById(R.id.edit_text_answer);
        assertFalse(next(screen).isEnabled());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_previous).getVisibility());
        name.setText("   ");
        // Blank text does not count as an answer, so Next stays disabled.
        assertFalse(next(screen).isEnabled());
        name.setText("Ana");
        assertTrue(next(screen).isEnabled());

        next(screen).performClick(); // page 2: single choice, required
        assertFalse(next(screen).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_previous).getVisibility());
        answerPage(screen);
        next(screen).performClick(); // page 3: multi choice, optional
        // An optional page leaves Next enabled with nothing answered.
        assertTrue(next(screen).isEnabled());
        next(screen).performClick();
        answerPage(screen);
        next(screen).performClick(); // page 5: scale
        // On the last page Next carries the submit label.
        assertEquals(screen.getString(R.string.survey_submit_button), ((TextView) next(screen)).getText().toString());
        assertEquals("5 / 5", ((TextView) screen.findViewById(R.id.tv_progress_label)).getText().toString());
    }

    @Test
    public void reopenedSurveyRestoresPageAndAnswers() {
        // The controller is kept so the first screen can be torn down fully before reopening.
        ActivityController<SurveyActivity> first = open("test_survey");
        answerPage(first.get());
        next(first.get()).performClick();
        answerPage(first.get()); // second option of the single choice
        next(first.get()).performClick();
        // After destroy, the reopened screen below resumes on page three with earlier answers, so
        // progress is kept outside the activity instance.
        first.pause().stop().destroy();

        Activity screen = open("test_survey").get();
        assertEquals("3 / 5", ((TextView) screen.findViewById(R.id.tv_progress_label)).getText().toString());
        screen.findViewById(R.id.btn_previous).performClick();
        RadioGroup options = screen.findViewById(R.id.rg_options);
        RadioButton checked = screen.findViewById(options.getCheckedRadioButtonId());
        // The checked button's tag is the option value; answerPage picked the second option,
        // "satisfied".
        assertEquals("satisfied", checked.getTag());
        // The restored answer also satisfies the required gate.
        assertTrue(next(screen).isEnabled());
        screen.findViewById(R.id.btn_previous).performClick();
        assertEquals("Ana", ((EditText) screen.findViewById(R.id.edit_text_answer)).getText().toString());
    }

    @Test
    public void serverReasonsMapToErrorCodes() throws Exception {
        List<SurveyError> errors = new ArrayList<>();
        SurveySDK.SurveyFetchCallback callback = new SurveySDK.SurveyFetchCallback() {
            @Override public void onSuccess(com.bellaren.sdk.survey.model.Survey survey) {}
            @Override public void onError(SurveyError error) { errors.add(error); }
        };
        // The server reports this key as expired; the two fetches are awaited one after the other,
        // so errors holds them in call order.
        SurveySDK.fetchSurveyFromBackend("spring_poll", callback);
        waitFor(() -> errors.size() == 1);
        SurveySDK.fetchSurveyFromBackend("no_such_survey", callback);
        waitFor(() -> errors.size() == 2);
        assertEquals(SurveyError.Code.SURVEY_EXPIRED, errors.get(0).code);
        assertEquals(SurveyError.Code.SURVEY_NOT_FOUND, errors.get(1).code);
        // An expired survey is not made available afterwards.
        assertFalse(SurveySDK.isSurveyAvailable("spring_poll"));
    }

    @Test
    public void unknownSurveyKeyFailsAndClosesTheScreen() throws Exception {
        Activity host = host();
        // An uncached unknown key makes the screen fetch, fail, report "failed" with
        // SURVEY_NOT_FOUND, and finish.
        SurveySDK.startSurvey(host, "no_such_survey", null, null);
        Activity screen = openStarted(host).get();
        waitFor(screen::isFinishing);
        assertEquals(List.of("failed"), events.names);
        assertEquals(SurveyError.Code.SURVEY_NOT_FOUND, events.error.code);
    }

    @Test
    public void retryQueueKeepsTheNewestFiftyOldestFirst() {
        SurveyResponseQueue queue = new SurveyResponseQueue(RuntimeEnvironment.getApplication());
        // Enqueues 51 entries, n = 0 to 50.
        for (int i = 0; i <= 50; i++) {
            queue.enqueue("{\"n\":" + i + "}");
        }
        List<String> pending = queue.snapshot();
        // The cap of 50 drops the oldest entry (n = 0), leaving n = 1 to 50, oldest first.
        assertEquals(50, pending.size());
        assertEquals("{\"n\":1}", pending.get(0));
        assertEquals("{\"n\":50}", pending.get(49));
        // Removal matches the exact stored string; the next oldest then moves to the front.
        queue.remove("{\"n\":1}");
        assertEquals("{\"n\":2}", queue.snapshot().get(0));
    }

    /**
     * Starts the survey from a fresh host and opens the screen that host was asked to start.
     */
    private static ActivityController<SurveyActivity> open(String surveyId) {
        Activity host = host();
        SurveySDK.startSurvey(host, surveyId, null, null);
        return openStarted(host);
    }
}
