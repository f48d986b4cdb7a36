package com.bellaren.sdk.survey;

import android.content.Context;
import android.util.Log;

import com.bellaren.sdk.survey.model.Option;
import com.bellaren.sdk.survey.model.Question;
import com.bellaren.sdk.survey.model.Survey;
import com.bellaren.sdk.survey.model.SurveyResponse;
import com.bellaren.sdk.survey.networking.SurveyNetworkClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Survey manager with backend API integration.
 * Fetches surveys and questions from the backend API, caches them locally,
 * and flushes queued responses.
 */
public class SurveyManager {
    
    private static final String TAG = "SurveyManager";

    private final SurveyNetworkClient networkClient;
    
    /**
     * In-memory survey cache.
     * Key: survey ID or external key, Value: Survey object
     */
    private final Map<String, Survey> surveyCache;

    private final String apiToken;
    private final Context context;
    
    /**
     * Global lifecycle listener
     */
    private SurveyLifecycleListener lifecycleListener;
    
    /**
     * Creates the survey manager with API integration
     * @param context Application context
     * @param apiToken API token for backend authentication
     */
    public SurveyManager(Context context, String apiToken) {
        this.context = context;
        this.apiToken = apiToken;
        this.networkClient = new SurveyNetworkClient(context, apiToken);
        // ConcurrentHashMap rejects null keys and values. A null id lookup, or caching a survey
        // with a null externalKey, throws NullPointerException.
        this.surveyCache = new ConcurrentHashMap<>();

        // Flush any pending survey responses from previous sessions
        networkClient.flushQueuedResponses();
    }
    
    /**
     * Callback interface for survey loading
     */
    public interface SurveyCallback {
        void onSuccess(Survey survey);
        void onError(SurveyError error);
    }

    /**
     * Callback interface for response submission
     */
    public interface ResponseCallback {
        void onSuccess(String responseId);
        void onError(SurveyError error);
    }
    
    /**
     * Clears all cached surveys
     */
    public void clearCache() {
        surveyCache.clear();
        Log.i(TAG, "Survey cache cleared");
    }
    
    /**
     * Creates test survey for development
     */
    public void createTestSurvey() {
        // Uses id 1 and key "test_survey". It overwrites any fetched survey cached under either
        // key.
        Survey testSurvey = new Survey();
        testSurvey.id = 1;
        testSurvey.externalKey = "test_survey";
        testSurvey.title = "Sample Survey Demo";
        testSurvey.description = "This is a demo survey showcasing different question types";
        testSurvey.status = "active";
        testSurvey.rewardPoints = 150;
        testSurvey.version = 1;
        testSurvey.sections = new ArrayList<>();
        testSurvey.questions = new ArrayList<>();

        // Question 1: Text input
        Question q1 = new Question();
        q1.id = 1;
        q1.code = "name";
        q1.body = "What is your name?";
        q1.type = "text";
        q1.isRequired = true;
        q1.sortOrder = 1;

        // Question 2: Single choice
        Question q2 = new Question();
        q2.id = 2;
        q2.code = "satisfaction";
        q2.body = "How satisfied are you with our service?";
        q2.type = "single_choice";
        q2.isRequired = true;
        q2.sortOrder = 2;
        q2.options = new ArrayList<>();

        Option o1 = new Option();
        o1.id = 1;
        o1.label = "Very Satisfied";
        o1.value = "very_satisfied";
        o1.sortOrder = 0;

        Option o2 = new Option();
        o2.id = 2;
        o2.label = "Satisfied";
        o2.value = "satisfied";
        o2.sortOrder = 1;

        Option o3 = new Option();
        o3.id = 3;
        o3.label = "Neutral";
        o3.value = "neutral";
        o3.sortOrder = 2;

        Option o4 = new Option();
        o4.id = 4;
        o4.label = "Unsatisfied";
        o4.value = "unsatisfied";
        o4.sortOrder = 3;

        q2.options.add(o1);
        q2.options.add(o2);
        q2.options.add(o3);
        q2.options.add(o4);

        // Question 3: Multi choice
        Question q3 = new Question();
        q3.id = 3;
        q3.code = "features";
        q3.body = "Which features do you use? (Select all that apply)";
        q3.type = "multi_choice";
        q3.isRequired = false;
        q3.sortOrder = 3;
        q3.options = new ArrayList<>();

        Option m1 = new Option();
        m1.id = 5;
        m1.label = "Feature A";
        m1.value = "feature_a";
        m1.sortOrder = 0;

        Option m2 = new Option();
        m2.id = 6;
        m2.label = "Feature B";
        m2.value = "feature_b";
        m2.sortOrder = 1;

        Option m3 = new Option();
        m3.id = 7;
        m3.label = "Feature C";
        m3.value = "feature_c";
        m3.sortOrder = 2;

        q3.options.add(m1);
        q3.options.add(m2);
        q3.options.add(m3);

        // Question 4: Rating
        Question q4 = new Question();
        q4.id = 4;
        q4.code = "rating";
        q4.body = "Rate our app on a scale of 1 to 5";
        q4.type = "rating";
        q4.isRequired = true;
        q4.sortOrder = 4;
        // The rating scale 1 to 5 gives five steps. The scale below, 0 to 10, gives eleven.
        q4.scaleStart = 1;
        q4.scaleEnd = 5;

        // Question 5: Scale 0-10
        Question q5 = new Question();
        q5.id = 5;
        q5.code = "recommendation";
        q5.body = "How likely are you to recommend us? (0-10)";
        q5.type = "scale";
        q5.isRequired = true;
        q5.sortOrder = 5;
        q5.scaleStart = 0;
        q5.scaleEnd = 10;

        testSurvey.questions.add(q1);
        testSurvey.questions.add(q2);
        testSurvey.questions.add(q3);
        testSurvey.questions.add(q4);
        testSurvey.questions.add(q5);

        // Cached under both "1" and the external key, like fetched surveys.
        surveyCache.put(String.valueOf(testSurvey.id), testSurvey);
        surveyCache.put(testSurvey.externalKey, testSurvey);

        Log.i(TAG, "Test survey created with " + testSurvey.questions.size() + " questions");
    }
    
    /**
     * Fetches a survey by ID or external key.
     *
     * @param surveyIdOrKey Survey ID or external key (e.g., "welcome_survey")
     * @param callback Callback for success/error
     */
    public void fetchSurvey(String surveyIdOrKey, SurveyCallback callback) {
        // The language is read from LocalizationManager's global state at call time, not when the
        // survey is shown.
        String currentLanguage = LocalizationManager.getCurrentLanguage();
        fetchSurvey(surveyIdOrKey, currentLanguage, callback);
    }

    /**
     * Fetches a survey by ID or external key with specific language.
     *
     * @param surveyIdOrKey Survey ID or external key (e.g., "welcome_survey")
     * @param language Language code (e.g., "de", "hu", "en")
     * @param callback Callback for success/error
     */
    public void fetchSurvey(String surveyIdOrKey, String language, SurveyCallback callback) {

        networkClient.getSurvey(surveyIdOrKey, language, new SurveyNetworkClient.SurveyNetworkCallback() {
            @Override
            public void onSuccess(Survey survey) {
                // Each survey is stored under two keys so either can be used for lookup. A null
                // externalKey throws here, before callback.onSuccess runs.
                surveyCache.put(String.valueOf(survey.id), survey);
                surveyCache.put(survey.externalKey, survey);

                // With a null callback the survey is still cached.
                if (callback != null) {
                    callback.onSuccess(survey);
                }
            }

            @Override
            public void onError(SurveyError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
    
    /**
     * Flushes pending survey responses that failed to submit previously
     */
    public void flushPendingResponses() {
        networkClient.flushQueuedResponses();
    }
    
    /**
     * Gets list of available surveys from cache
     */
    public List<SurveySummary> getAvailableSurveys() {
        List<SurveySummary> summaries = new ArrayList<>();
        
        // A survey cached under both keys is visited once, so the list holds one summary per survey.
        for (Survey survey : new LinkedHashSet<>(surveyCache.values())) {
            if (survey.isActive()) {
                // These times are not from the backend. The window starts now and ends 30 days
                // later: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. The 30L keeps this above the
                // int maximum without overflow.
                long now = System.currentTimeMillis();
                SurveySummary summary = new SurveySummary(
                    String.valueOf(survey.id),
                    survey.externalKey,
                    survey.title,
                    survey.description,
                    survey.rewardPoints,
                    now,
                    now + (30L * 24 * 60 * 60 * 1000) // 30 days
                );
                summaries.add(summary);
            }
        }
        
        return summaries;
    }
    
    /**
     * Gets a cached survey by ID
     */
    public Survey getCachedSurvey(String surveyId) {
        // Accepts either the numeric id as a string or the external key. A null argument throws
        // NullPointerException.
        return surveyCache.get(surveyId);
    }
    
    /**
     * Gets the number of cached surveys
     */
    public int getCachedSurveyCount() {
        // Counts keys, not surveys, so one fetched survey counts as two.
        return surveyCache.size();
    }

    /**
     * Gets all cached survey IDs
     */
    public Set<String> getCachedSurveyIds() {
        // Returns a live view of the cache keys, which changes as surveys are cached or cleared.
        return surveyCache.keySet();
    }
    
    /**
     * Gets the global survey lifecycle listener
     */
    public SurveyLifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }
    
    /**
     * Checks if a survey is available
     */
    public boolean isSurveyAvailable(String surveyIdOrKey) {
        // A null argument throws NullPointerException, because the cache is a ConcurrentHashMap.
        Survey survey = surveyCache.get(surveyIdOrKey);
        return survey != null && survey.isActive();
    }
    
    /**
     * Only logs; surveys are fetched on demand via fetchSurvey()
     */
    public void preloadSurveys() {
        Log.i(TAG, "Preloading surveys from backend...");
    }
    
    /**
     * Sets the global survey lifecycle listener
     */
    public void setLifecycleListener(SurveyLifecycleListener listener) {
        this.lifecycleListener = listener;
    }
    
    /**
     * Submits a survey response to the backend
     */
    public void submitResponse(SurveyResponse response, ResponseCallback callback) {

        networkClient.submitResponse(response, callback);
    }
}
