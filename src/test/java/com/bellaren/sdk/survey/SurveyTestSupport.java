/*
 * Holds the helpers the survey tests share. resetSdk wipes SurveySDK's static fields by reflection
 * so each test begins uninitialized, and restore undoes the base URL and locale changes
 * afterwards. waitFor alternates idling the main looper with short sleeps so results from pool
 * threads can post back. host and openStarted stand in for Android starting SurveyActivity,
 * answerPage and answerAllAndSubmit act on the views the screen shows, and Events records the
 * lifecycle callbacks for the assertions.
 */
package com.bellaren.sdk.survey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SurveySDK;
import com.bellaren.sdk.survey.networking.SurveyNetworkClient;
import com.bellaren.sdk.survey.ui.MultiChoiceQuestionView;
import com.bellaren.sdk.survey.ui.QuestionView;
import com.bellaren.sdk.survey.ui.RatingQuestionView;
import com.bellaren.sdk.survey.ui.ScaleQuestionView;
import com.bellaren.sdk.survey.ui.SingleChoiceQuestionView;
import com.bellaren.sdk.survey.ui.TextQuestionView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Shared steps of the survey tests: SDK reset, waiting on the network, answering a page as a user. */
final class SurveyTestSupport {

    private SurveyTestSupport() {}

    /** SurveySDK keeps static state across Robolectric tests: start each test uninitialized. */
    static void resetSdk() throws Exception {
        // The names must match SurveySDK's private static fields; a rename there fails every test
        // with NoSuchFieldException.
        for (String name : new String[] {"surveyManager", "appContext", "globalListener", "apiToken"}) {
            Field field = SurveySDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initialized = SurveySDK.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // Language goes back to "en", so a fetched survey comes back in English unless a test
        // changes it.
        LocalizationManager.setLanguage("en", RuntimeEnvironment.getApplication());
        // Cleared here as well as in restore; callers set their server URL after this.
        SurveyNetworkClient.setBaseUrl(null);
    }

    static void restore(Locale locale) {
        SurveyNetworkClient.setBaseUrl(null);
        Locale.setDefault(locale);
    }

    /** Runs the main looper until the condition holds (network work runs on pool threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, about ten seconds plus looper time.
        for (int i = 0; i < 1000; i++) {
            // Running posted main-thread work each round lets callbacks from network threads land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // Checks once more after the last round so a timeout fails with a message.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static Activity host() {
        // setup takes the plain activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens the screen the host was asked to start, as Android would. */
    static ActivityController<SurveyActivity> openStarted(Activity host) {
        // getNextStartedActivity consumes the intent, so a later call sees only further starts.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue(intent != null && SurveyActivity.class.getName().equals(intent.getComponent().getClassName()));
        // The screen is built with the same intent so its extras, such as the theme and reward,
        // arrive.
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup();
    }

    static List<QuestionView> questionViews(Activity screen) {
        // Every child of the container is cast to QuestionView, so any other child would throw
        // ClassCastException.
        ViewGroup container = screen.findViewById(R.id.ll_question_container);
        List<QuestionView> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            views.add((QuestionView) container.getChildAt(i));
        }
        return views;
    }

    /**
     * Answers every question of the shown page the way a user does: types "Ana", picks the second
     * option, ticks the first and last boxes, taps the fourth star, drags the scale to 7 steps.
     */
    static void answerPage(Activity screen) {
        for (QuestionView view : questionViews(screen)) {
            if (view instanceof TextQuestionView) {
                ((EditText) view.findViewById(R.id.edit_text_answer)).setText("Ana");
            } else if (view instanceof SingleChoiceQuestionView) {
                ((ViewGroup) view.findViewById(R.id.rg_options)).getChildAt(1).performClick();
            } else if (view instanceof MultiChoiceQuestionView) {
                ViewGroup boxes = view.findViewById(R.id.ll_checkbox_container);
                boxes.getChildAt(0).performClick();
                // First and last box; with a single box both taps hit the same one and leave it
                // unticked.
                boxes.getChildAt(boxes.getChildCount() - 1).performClick();
            } else if (view instanceof RatingQuestionView) {
                ViewGroup stars = view.findViewById(R.id.ll_rating_container);
                ((ViewGroup) stars.getChildAt(3)).getChildAt(0).performClick();
            } else if (view instanceof ScaleQuestionView) {
                SeekBar seekBar = view.findViewById(R.id.seekbar_scale);
                // Sets the bar position and also fires the change callback as a user drag, so the
                // view records the answer.
                seekBar.setProgress(7);
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7, true);
            }
        }
    }

    static View next(Activity screen) {
        return screen.findViewById(R.id.btn_next);
    }

    /** Answers and leaves every page from the shown one on, ending with Submit. */
    static void answerAllAndSubmit(Activity screen) {
        // Caps the walk at 20 pages so a Next that never leads to Submit cannot loop forever.
        int guard = 0;
        while (!screen.isFinishing() && guard++ < 20) {
            answerPage(screen);
            View next = next(screen);
            assertTrue("Next is enabled once the page is answered", next.isEnabled());
            // The label is read before the click, because the click moves to another page.
            String label = ((android.widget.TextView) next).getText().toString();
            next.performClick();
            // Stops after Submit, since finishing may wait for the network and the loop would
            // otherwise answer the same page again.
            if (label.equals(screen.getString(R.string.survey_submit_button))) return;
        }
    }

    /** Records the lifecycle callbacks by name, with the last values seen. */
    static final class Events implements SurveyLifecycleListener {
        final List<String> names = new ArrayList<>();
        SurveyError error;
        /**
         * -1 until onSurveyCompleted reports the earned points.
         */
        int points = -1;
        AnswerState state;

        @Override public void onSurveyStarted(SurveySummary summary) { names.add("started"); }
        @Override public void onSurveyStepAnswered(SurveySummary summary, AnswerState s) {
            // Step callbacks can fire many times; the name is added once so the sequence stays
            // short.
            if (!names.contains("answered")) names.add("answered");
            state = s;
        }
        @Override public void onSurveyCompleted(SurveySummary summary, int earned, AnswerState s) {
            names.add("completed");
            points = earned;
            state = s;
        }
        @Override public void onSurveyCancelled(SurveySummary summary, AnswerState s) { names.add("cancelled"); }
        @Override public void onSurveyFailed(SurveySummary summary, SurveyError e, AnswerState s) {
            names.add("failed");
            error = e;
        }
    }
}
