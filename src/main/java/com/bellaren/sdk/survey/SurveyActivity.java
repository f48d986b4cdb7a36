/*
 * Runs one survey inside an Android activity. It loads the survey from the SurveyManager cache or
 * the network, splits it into pages, restores saved progress, walks the user through the pages,
 * submits a SurveyResponse and notifies a SurveyLifecycleListener. pages and pageSections are
 * parallel lists indexed by currentPage, pageViews holds the views of the page on screen, and
 * answers maps question ids to answers; answers and the page index are saved on every answer
 * change and page move. survey stays null until a non-empty survey is shown, and most handlers
 * return early while it is null. The ended flag lets finish report a cancellation only when no
 * other outcome was reported first.
 */
package com.bellaren.sdk.survey;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bellaren.sdk.R;
import com.bellaren.sdk.SurveySDK;
import com.bellaren.sdk.survey.model.Question;
import com.bellaren.sdk.survey.model.Section;
import com.bellaren.sdk.survey.model.Survey;
import com.bellaren.sdk.survey.model.SurveyResponse;
import com.bellaren.sdk.survey.ui.QuestionView;
import com.bellaren.sdk.survey.ui.QuestionViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The survey screen: shows a survey page by page (one page per section, or one per question when
 * the survey has no sections), keeps the answers and the page in SurveyProgressStore, submits the
 * response and reports to the lifecycle listener.
 */
public class SurveyActivity extends Activity {

    private static final String TAG = "SurveyActivity";

    /**
     * Taken from the "survey_id" extra; a null or blank value ends the activity through
     * onLoadFailed.
     */
    private String surveyId;
    private String reportingKey;
    /**
     * Null unless the intent carries "custom_reward"; when set, it goes into the response and
     * replaces survey.rewardPoints in the completion callback.
     */
    private Integer customReward;

    private Survey survey;
    /**
     * Each inner list is one screen: one per non-empty section in section order, or one
     * single-question page per question when the survey has no sections.
     */
    private final List<List<Question>> pages = new ArrayList<>();
    /**
     * Same index as pages; an entry is null when its page has no section, which hides the section
     * header and leaves sectionTitle null in the response.
     */
    private final List<Section> pageSections = new ArrayList<>();
    private final List<QuestionView> pageViews = new ArrayList<>();
    /**
     * Keyed by answerKey; a null answer removes its entry, so size() is the number of answered
     * questions.
     */
    private final Map<String, Object> answers = new HashMap<>();
    /**
     * Index into pages; a restored value is clamped into range before first use.
     */
    private int currentPage;

    private SurveyProgressStore progressStore;
    private SurveyCloseHandler closeHandler;
    private SurveyActivityCallbacks callbacks;

    /**
     * Set when the instance is created; used for totalTimeSeconds and as the start time in every
     * summary.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Random per activity instance and sent with the response.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * True from submit until a failure comes back; it disables the next button and blocks page
     * moves while the request runs.
     */
    private boolean submitting;
    /**
     * Set on every path that already reported an outcome or had nothing to report, so finish does
     * not add a cancellation.
     */
    private boolean ended;

    /**
     * The layout's own padding is kept, so each insets pass adds the bars to it instead of adding
     * to the previous pass's result.
     */
    private int basePaddingLeft;
    private int basePaddingTop;
    private int basePaddingRight;
    private int basePaddingBottom;

    private TextView titleText;
    private TextView descriptionText;
    private TextView sectionTitleText;
    private TextView sectionProgressText;
    private TextView progressLabel;
    private ProgressBar progressBar;
    private LinearLayout questionContainer;
    private Button previousButton;
    private Button nextButton;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocalizationManager.getLocalizedContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SurveySDK.isInitialized()) {
            Log.e(TAG, "Survey SDK not initialized");
            // Marked ended so finish skips the cancellation callback; survey is still null here in
            // any case.
            ended = true;
            finish();
            return;
        }

        setContentView(R.layout.activity_survey);
        callbacks = new SurveyActivityCallbacks(this);

        View root = findViewById(R.id.survey_main_layout);
        basePaddingLeft = root.getPaddingLeft();
        basePaddingTop = root.getPaddingTop();
        basePaddingRight = root.getPaddingRight();
        basePaddingBottom = root.getPaddingBottom();
        // requestApplyInsets triggers a first pass right away, so the padding is correct before
        // any inset change happens.
        ViewCompat.setOnApplyWindowInsetsListener(root, callbacks);
        ViewCompat.requestApplyInsets(root);

        titleText = findViewById(R.id.tv_survey_title);
        descriptionText = findViewById(R.id.tv_survey_description);
        sectionTitleText = findViewById(R.id.tv_section_title);
        sectionProgressText = findViewById(R.id.tv_section_progress);
        progressLabel = findViewById(R.id.tv_progress_label);
        progressBar = findViewById(R.id.progress_bar);
        questionContainer = findViewById(R.id.ll_question_container);
        previousButton = findViewById(R.id.btn_previous);
        nextButton = findViewById(R.id.btn_next);

        findViewById(R.id.btn_close).setOnClickListener(new SurveyActivityClickListener(this, 0));
        previousButton.setOnClickListener(new SurveyActivityClickListener(this, 1));
        nextButton.setOnClickListener(new SurveyActivityClickListener(this, 2));

        surveyId = getIntent().getStringExtra("survey_id");
        reportingKey = getIntent().getStringExtra("reporting_key");
        // The hasExtra check keeps an absent reward as null, which is distinct from an explicit 0.
        if (getIntent().hasExtra("custom_reward")) {
            customReward = getIntent().getIntExtra("custom_reward", 0);
        }
        String themeOverride = getIntent().getStringExtra("EXTRA_THEME_OVERRIDE");
        // The override is only logged and not applied to any view.
        if (themeOverride != null) {
            Log.i(TAG, "Theme override requested: " + themeOverride);
        }

        progressStore = new SurveyProgressStore(this);
        closeHandler = new SurveyCloseHandler(this);

        loadSurvey();
    }

    private void loadSurvey() {
        if (surveyId == null || surveyId.trim().isEmpty()) {
            onLoadFailed(new SurveyError(SurveyError.Code.INVALID_PARAMETERS, "No survey id given"));
            return;
        }
        SurveyManager manager = SurveySDK.getSurveyManager();
        Survey cached = manager.getCachedSurvey(surveyId);
        // A cached survey is shown synchronously, inside onCreate.
        if (cached != null) {
            showSurvey(cached);
            return;
        }
        manager.fetchSurvey(surveyId, new SurveyManager.SurveyCallback() {
            @Override
            public void onSuccess(Survey fetched) {
                // The fetch can finish after the user has left, so results for a finishing or
                // destroyed activity are dropped.
                if (!isFinishing() && !isDestroyed()) {
                    showSurvey(fetched);
                }
            }

            @Override
            public void onError(SurveyError error) {
                if (!isFinishing() && !isDestroyed()) {
                    onLoadFailed(error);
                }
            }
        });
    }

    private void onLoadFailed(SurveyError error) {
        Log.e(TAG, "Survey " + surveyId + " could not be loaded: " + error);
        Toast.makeText(this, R.string.survey_load_error, Toast.LENGTH_LONG).show();
        SurveyLifecycleListener listener = getListener();
        if (listener != null) {
            // With no survey loaded, the summary carries only the id, zero reward and startTime as
            // both times, and the answer state is empty.
            listener.onSurveyFailed(new SurveySummary(surveyId, null, null, null, 0, startTime, startTime),
                    error, new AnswerState(surveyId, new HashMap<>(), 0, 0));
        }
        ended = true;
        finish();
    }

    private void showSurvey(Survey loaded) {
        buildPages(loaded);
        // survey is assigned only after this check, so a survey with no questions leaves it null
        // and finish reports no cancellation.
        if (pages.isEmpty()) {
            Toast.makeText(this, R.string.survey_no_questions, Toast.LENGTH_LONG).show();
            ended = true;
            finish();
            return;
        }
        survey = loaded;

        titleText.setText(survey.title);
        descriptionText.setText(survey.description);
        descriptionText.setVisibility(isBlank(survey.description) ? View.GONE : View.VISIBLE);
        // The bar counts pages, and showPage sets it to currentPage + 1, so the last page fills
        // it.
        progressBar.setMax(pages.size());

        SurveyProgressStore.Progress progress = progressStore.load(progressKey());
        if (progress != null) {
            answers.putAll(progress.answers);
            // Clamps the saved page into the current page count; for example, a saved index of 7
            // with 3 pages becomes 2, and a negative index becomes 0.
            currentPage = Math.max(0, Math.min(progress.pageIndex, pages.size() - 1));
        }
        showPage();

        SurveyLifecycleListener listener = getListener();
        if (listener != null) {
            // Fired only after the first page is on screen, whether the survey came from the cache
            // or the network.
            listener.onSurveyStarted(summary());
        }
    }

    private void buildPages(Survey loaded) {
        if (loaded.sections != null && !loaded.sections.isEmpty()) {
            // The sections are copied before sorting, so the survey's own list keeps its order.
            List<Section> sections = new ArrayList<>(loaded.sections);
            Collections.sort(sections, (s1, s2) -> Integer.compare(s1.sortOrder, s2.sortOrder));
            for (Section section : sections) {
                // Sections without questions get no page, so page numbers count only sections that
                // hold questions.
                if (section.questions == null || section.questions.isEmpty()) continue;
                List<Question> page = new ArrayList<>(section.questions);
                Collections.sort(page, (q1, q2) -> Integer.compare(q1.sortOrder, q2.sortOrder));
                pages.add(page);
                pageSections.add(section);
            }
        } else {
            List<Question> questions = loaded.getAllQuestions();
            Collections.sort(questions, (q1, q2) -> Integer.compare(q1.sortOrder, q2.sortOrder));
            for (Question question : questions) {
                List<Question> page = new ArrayList<>();
                page.add(question);
                pages.add(page);
                // A null entry keeps pageSections the same length as pages.
                pageSections.add(null);
            }
        }
    }

    private void showPage() {
        questionContainer.removeAllViews();
        pageViews.clear();
        // 16 dp converted to pixels; at density 2.0 it is 32 px.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        for (Question question : pages.get(currentPage)) {
            QuestionView view = QuestionViewFactory.createQuestionView(this, question);
            Object saved = answers.get(answerKey(question));
            if (saved != null) {
                view.setAnswer(saved);
            }
            // Registered after restoring, so a restored answer is not reported as a new one.
            view.setOnAnswerChangedListener(callbacks);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = margin;
            questionContainer.addView(view, params);
            pageViews.add(view);
        }

        // Section header and "page x of n" text come from the same index that picked the
        // questions.
        Section section = pageSections.get(currentPage);
        if (section != null) {
            sectionTitleText.setText(section.title);
            sectionTitleText.setVisibility(View.VISIBLE);
            sectionProgressText.setText(getString(R.string.survey_section_progress_format,
                    currentPage + 1, pages.size()));
            sectionProgressText.setVisibility(View.VISIBLE);
        } else {
            sectionTitleText.setVisibility(View.GONE);
            sectionProgressText.setVisibility(View.GONE);
        }
        progressLabel.setText(getString(R.string.survey_progress_format, currentPage + 1, pages.size()));
        progressBar.setProgress(currentPage + 1);

        // INVISIBLE rather than GONE keeps the button's space, so the next button does not shift
        // on the first page.
        previousButton.setVisibility(currentPage > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setText(isLastPage() ? R.string.survey_submit_button : R.string.survey_next_button);
        updateNextButton();
    }

    private boolean isLastPage() {
        return currentPage == pages.size() - 1;
    }

    /**
     * A page is complete only when every view on it reports valid; validity is left to each
     * QuestionView.
     */
    private boolean isPageComplete() {
        for (QuestionView view : pageViews) {
            if (!view.isValid()) {
                return false;
            }
        }
        return true;
    }

    private void updateNextButton() {
        nextButton.setEnabled(!submitting && isPageComplete());
    }

    private void onAnswerChanged(Question question, Object answer) {
        // Answer events that arrive before a survey is shown are ignored.
        if (survey == null) return;
        if (answer != null) {
            answers.put(answerKey(question), answer);
        } else {
            answers.remove(answerKey(question));
        }
        updateNextButton();
        // Saved after every change, so a restarted activity reopens on this page with these
        // answers.
        progressStore.save(progressKey(), currentPage, answers);

        SurveyLifecycleListener listener = getListener();
        if (listener != null) {
            listener.onSurveyStepAnswered(summary(), answerState());
        }
    }

    private void onNextClicked() {
        // The same guards as updateNextButton, rechecked here in case a click lands before the
        // button state updates.
        if (survey == null || submitting || !isPageComplete()) return;
        if (isLastPage()) {
            submit();
            return;
        }
        currentPage++;
        showPage();
        // Saved after showPage, so the stored index always points at the page now on screen.
        progressStore.save(progressKey(), currentPage, answers);
    }

    private void onPreviousClicked() {
        // Also blocked while submitting, so the user cannot leave the last page during a request.
        if (survey == null || submitting || currentPage == 0) return;
        currentPage--;
        showPage();
        progressStore.save(progressKey(), currentPage, answers);
    }

    private void onCloseClicked() {
        if (survey == null) {
            finish();
            return;
        }
        // The survey's own confirmation text is handed over before each close request.
        closeHandler.setConfirmationMessage(survey.closeConfirmationMessage);
        closeHandler.handleCloseRequest();
    }

    private void submit() {
        // Set before the request so the next button turns disabled at once and a second tap cannot
        // submit twice.
        submitting = true;
        updateNextButton();

        long now = System.currentTimeMillis();
        SurveyResponse.ResponseData data = new SurveyResponse.ResponseData();
        data.surveyId = survey.id;
        data.surveyExternalKey = survey.externalKey;
        data.surveyTitle = survey.title;
        data.surveyVersion = survey.version;
        data.reportingKey = reportingKey;
        data.appId = SurveySDK.getAppId();
        data.userId = SurveySDK.getUserId();
        data.sessionId = sessionId;
        data.startTime = String.valueOf(startTime);
        data.endTime = String.valueOf(now);
        data.completionStatus = SurveyResponse.CompletionStatus.COMPLETED.getValue();
        // Integer division truncates; for example, 95,400 ms becomes 95 seconds.
        data.totalTimeSeconds = (int) ((now - startTime) / 1000);
        // A smallest width of 600 dp or more counts as a tablet.
        data.deviceType = getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
        data.userAgent = System.getProperty("http.agent");
        data.customReward = customReward;
        data.answers = new ArrayList<>();
        // Every question is sent in page order, and an unanswered question gets a null answer.
        for (int i = 0; i < pages.size(); i++) {
            Section section = pageSections.get(i);
            for (Question question : pages.get(i)) {
                SurveyResponse.Answer answer = new SurveyResponse.Answer(question.id, question.code,
                        question.type, question.body, question.sortOrder, question.isRequired,
                        answers.get(answerKey(question)));
                answer.sectionId = question.sectionId;
                answer.sectionTitle = section != null ? section.title : null;
                data.answers.add(answer);
            }
        }

        SurveyResponse response = new SurveyResponse(SurveySDK.getApiToken(), data);
        SurveySDK.getSurveyManager().submitResponse(response, new SurveyManager.ResponseCallback() {
            @Override
            public void onSuccess(String responseId) {
                Log.i(TAG, "Survey response submitted: " + responseId);
                onSubmitted();
            }

            @Override
            public void onError(SurveyError error) {
                Log.w(TAG, "Survey response not submitted: " + error);
                onSubmitFailed(error);
            }
        });
    }

    private void onSubmitted() {
        // The application context is used because the activity finishes right after the toast.
        Toast.makeText(getApplicationContext(), R.string.survey_submitted_success, Toast.LENGTH_LONG).show();
        // Saved progress is cleared only after success, so a failed submit can be retried after a
        // restart.
        progressStore.clear(progressKey());
        SurveyLifecycleListener listener = getListener();
        if (listener != null) {
            // For example, a custom reward of 50 reports 50 points even if the survey offers 100;
            // without one, the survey's points are used.
            int points = customReward != null ? customReward : survey.rewardPoints;
            listener.onSurveyCompleted(summary(), points, answerState());
        }
        ended = true;
        finish();
    }

    private void onSubmitFailed(SurveyError error) {
        // Clearing submitting re-enables the next button, so the user can submit again.
        submitting = false;
        // The callback can arrive after the activity is destroyed; the UI update is skipped then,
        // but the listener is still told.
        if (!isDestroyed()) {
            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show();
            updateNextButton();
        }
        SurveyLifecycleListener listener = getListener();
        if (listener != null) {
            listener.onSurveyFailed(summary(), error, answerState());
        }
    }

    /**
     * Leaving a shown survey by any way but submitting (close button, back) counts as cancelling it.
     */
    @Override
    public void finish() {
        // A shown survey that has not reported another outcome reports a cancellation when it
        // finishes, whether by the close button, back or anything else.
        if (!ended && survey != null) {
            ended = true;
            SurveyLifecycleListener listener = getListener();
            if (listener != null) {
                listener.onSurveyCancelled(summary(), answerState());
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // closeHandler is null if onCreate returned before creating it.
        if (closeHandler != null) {
            closeHandler.destroy();
        }
        super.onDestroy();
    }

    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        // The bottom padding takes the larger of the system bar and the keyboard; for example, a
        // base of 16, a bar of 48 and a keyboard of 800 give 816.
        view.setPadding(basePaddingLeft + bars.left, basePaddingTop + bars.top, basePaddingRight + bars.right,
                basePaddingBottom + Math.max(bars.bottom, ime.bottom));
        // Returning CONSUMED stops the insets here, so child views do not pad for them again.
        return WindowInsetsCompat.CONSUMED;
    }

    private SurveyLifecycleListener getListener() {
        SurveyManager manager = SurveySDK.getSurveyManager();
        SurveyLifecycleListener listener = manager != null ? manager.getLifecycleListener() : null;
        // The manager's listener takes priority, and the global listener is used only when the
        // manager or its listener is missing.
        return listener != null ? listener : SurveySDK.getGlobalListener();
    }

    private SurveySummary summary() {
        // The end time is 30 days after the start, in milliseconds.
        return new SurveySummary(String.valueOf(survey.id), survey.externalKey, survey.title,
                survey.description, survey.rewardPoints, startTime, startTime + (30L * 24 * 60 * 60 * 1000));
    }

    private AnswerState answerState() {
        // A copy of answers is passed, so later edits here do not change a state already handed
        // out.
        return new AnswerState(String.valueOf(survey.id), new HashMap<>(answers), answers.size(),
                survey.getTotalQuestionCount());
    }

    private String progressKey() {
        // Progress is keyed by the external key when it has text, otherwise by the numeric id.
        return isBlank(survey.externalKey) ? String.valueOf(survey.id) : survey.externalKey;
    }

    private static String answerKey(Question question) {
        return String.valueOf(question.id);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // Entry points for SurveyActivityClickListener and SurveyActivityCallbacks
    public static void dispatchCloseClick(SurveyActivity activity, View view) {
        activity.onCloseClicked();
    }

    public static void dispatchPreviousClick(SurveyActivity activity, View view) {
        activity.onPreviousClicked();
    }

    public static void dispatchNextClick(SurveyActivity activity, View view) {
        activity.onNextClicked();
    }

    public static WindowInsetsCompat dispatchWindowInsets(SurveyActivity activity, View view, WindowInsetsCompat insets) {
        return activity.onApplyInsets(view, insets);
    }

    public static void dispatchAnswerChanged(SurveyActivity activity, Question question, Object answer,
                                             boolean isValid) {
        activity.onAnswerChanged(question, answer);
    }
}
