package com.bellaren.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bellaren.sdk.survey.LocalizationManager;
import com.bellaren.sdk.survey.SurveyActivity;
import com.bellaren.sdk.survey.SurveyError;
import com.bellaren.sdk.survey.SurveyLifecycleListener;
import com.bellaren.sdk.survey.SurveyManager;
import com.bellaren.sdk.survey.SurveySummary;
import com.bellaren.sdk.survey.model.Survey;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Survey SDK - Main SDK class
 * 
 * This is the primary entry point for integrating surveys into your app.
 * Initialize the SDK once during app startup, then use it to display surveys.
 */
public final class SurveySDK {
    /**
     * All state is static, so one configuration serves the whole process. Initialize sets these
     * fields and every other method reads them.
     */
    private static final String TAG = "SurveySDK";
    private static boolean isInitialized = false;
    private static SurveyManager surveyManager;
    private static Context appContext;
    private static SurveyLifecycleListener globalListener;
    private static String apiToken;
    
    /**
     * Only the first successful call takes effect. Later calls log a warning and return, keeping
     * the first token even if a different one is passed.
     */
    public static void initialize(@NonNull Context context, @NonNull String isolatedApiToken) {
        // This runs before the argument checks, so a repeat call with null or blank values returns
        // without throwing.
        if (isInitialized) {
            Log.w(TAG, "Survey SDK already initialized!");
            return;
        }
        
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // A whitespace-only token is rejected too, but the stored token is the untrimmed original.
        if (isolatedApiToken == null || isolatedApiToken.trim().isEmpty()) {
            throw new IllegalArgumentException("API token cannot be null or empty");
        }
        
        // The application context is kept instead of the given one, so a static field never holds
        // on to an Activity.
        appContext = context.getApplicationContext();
        apiToken = isolatedApiToken;
        
        // Initialize the survey manager
        surveyManager = new SurveyManager(appContext, isolatedApiToken);

        
        // Set last, so if building the manager throws, the SDK stays uninitialized and initialize
        // can be called again.
        isInitialized = true;
        Log.i(TAG, "Survey SDK initialized with API token");
    }

    /**
     * Logs an error and returns false if the SDK has not been initialized yet.
     */
    private static boolean ensureInitialized() {
        if (!isInitialized) {
            Log.e(TAG, "Survey SDK not initialized. Call SurveySDK.initialize() first.");
            return false;
        }
        return true;
    }

        /**
         * Null until initialize succeeds.
         */
        public static @Nullable String getApiToken() {
        return apiToken;
    }




/**
 * Comes from DonkeyAdSdk's client token, not from the token passed to initialize.
 */
@NonNull
public static String getAppId() {
    return DonkeyAdSdk.getClientToken();
}

@Nullable
public static String getUserId() {
    return DonkeyAdSdk.getUserId();
}


    public static boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * Get the application context
     */
    @Nullable
    public static Context getAppContext() {
        return appContext;
    }
    
    /**
     * Set a global lifecycle listener that will be called for all survey events.
     */
    public static void setLifecycleListener(@Nullable SurveyLifecycleListener listener) {
        // Stored even before initialize. The manager receives it only if one already exists when
        // this is called.
        globalListener = listener;
        if (surveyManager != null) {
            surveyManager.setLifecycleListener(listener);
        }
    }
    
    /**
     * Get the globally set lifecycle listener
     */
    @Nullable
    public static SurveyLifecycleListener getGlobalListener() {
        return globalListener;
    }
    
    /**
     * Start a survey from any Activity
     * 
     * @param activity The activity context to start the survey from
     * @param surveyId The ID of the survey to display
     * @param reportingKey Optional publisher-defined identifier for reporting and analytics.
     *                    Can be null if not needed.
     * @param customReward Optional custom reward amount for this survey. Pass null to use the default reward.
     */
    public static void startSurvey(@NonNull Activity activity,
                                   @NonNull String surveyId,
                                   @Nullable String reportingKey,
                                   @Nullable Integer customReward) {
        // Before initialization this logs and returns without throwing, while bad arguments below
        // do throw. Because this check comes first, null arguments pass silently when the SDK is
        // not initialized.
        if (!ensureInitialized()) {
            Log.e(TAG, "Survey SDK not initialized");
            return;
        }
        
        if (activity == null) {
            throw new IllegalArgumentException("Host activity cannot be null");
        }
        
        if (surveyId == null || surveyId.trim().isEmpty()) {
            throw new IllegalArgumentException("Survey ID cannot be null or empty");
        }
        
        Intent intent = new Intent(activity, SurveyActivity.class);
        // Extras are looked up by name, so these key strings must match exactly what the survey
        // screen reads.
        intent.putExtra("survey_id", surveyId);

        // Null optional values are left out rather than put, so the receiver sees the extra as
        // absent.
        if (reportingKey != null) {
            intent.putExtra("reporting_key", reportingKey);
        }

        if (customReward != null) {
            intent.putExtra("custom_reward", customReward);
        }


        // Started from the caller's Activity, so the survey opens in that Activity's task.
        activity.startActivity(intent);
    }
    
    /**
     * Start a survey with a theme override
     *
     * @param activity The activity context to start the survey from
     * @param surveyId The ID of the survey to display
     * @param reportingKey Optional publisher-defined identifier for reporting and analytics.
     * @param customReward Optional custom reward amount for this survey
     * @param themeOverride The theme key to use for this survey; must not be null or empty.
     */
    public static void startSurveyWithTheme(@NonNull Activity activity,
                                        @NonNull String surveyId,
                                        @Nullable String reportingKey,
                                        @Nullable Integer customReward,
                                        @NonNull String themeOverride) {
    // Same checks as startSurvey, plus a theme that must not be blank. A blank theme throws even
    // when the other arguments are valid.
    if (!ensureInitialized()) {
        Log.e(TAG, "Survey SDK not initialized");
        return;
    }

    if (activity == null) {
        throw new IllegalArgumentException("Host activity cannot be null");
    }

    if (surveyId == null || surveyId.trim().isEmpty()) {
        throw new IllegalArgumentException("Survey ID cannot be null or empty");
    }

    if (themeOverride == null || themeOverride.trim().isEmpty()) {
        throw new IllegalArgumentException("Theme override cannot be null or empty");
    }


    Intent intent = new Intent(activity, SurveyActivity.class);
    intent.putExtra("survey_id", surveyId);

    if (reportingKey != null) {
        intent.putExtra("reporting_key", reportingKey);
    }

    if (customReward != null) {
        intent.putExtra("custom_reward", customReward);
    }

    // Unlike the optional extras, this one is always set, since the theme was checked above.
    intent.putExtra("EXTRA_THEME_OVERRIDE", themeOverride);

    Log.i(TAG, "Starting survey with theme override: " + themeOverride);

    activity.startActivity(intent);
}

    /**
     * Get all available surveys
     */
    @NonNull
    public static List<SurveySummary> getAvailableSurveys() {
        // An empty list instead of null before initialization, so callers can iterate without a
        // null check.
        if (!ensureInitialized()) {
            return Collections.emptyList();
        }
        
        return surveyManager.getAvailableSurveys();
    }
    
    /**
     * Preload surveys for faster loading later
     */
    public static void preloadSurveys() {
        if (!ensureInitialized()) {
            Log.e(TAG, "Survey SDK not initialized");
            return;
        }
        
        surveyManager.preloadSurveys();
    }
    
    /**
     * Clear cached surveys
     */
    public static void clearCache() {
        if (!ensureInitialized()) {
            return;
        }
        
        surveyManager.clearCache();
    }
    
    /**
     * Check if a specific survey is available
     */
    public static boolean isSurveyAvailable(@NonNull String surveyId) {
        // The survey ID is passed on unchecked. Only initialization is tested here.
        if (!ensureInitialized()) {
            return false;
        }
        
        return surveyManager.isSurveyAvailable(surveyId);
    }
    
    public static void setLanguage(@NonNull String language) {
        if (!ensureInitialized()) {
            Log.e(TAG, "Survey SDK not initialized");
            return;
        }
        
        // The log shows the language read back from LocalizationManager, not the argument as
        // given.
        LocalizationManager.setLanguage(language, appContext);
        Log.i(TAG, "Language set to: " + LocalizationManager.getCurrentLanguage());
    }
    
    /**
     * Get the current language setting
     * @return Language code
     */
    @NonNull
    public static String getCurrentLanguage() {
        // There is no initialization check, so this works before initialize.
        return LocalizationManager.getCurrentLanguage();
    }
    
 
    public static void resetLanguageToDefault() {
        if (!ensureInitialized()) {
            Log.e(TAG, "Survey SDK not initialized");
            return;
        }
        
        LocalizationManager.resetToDefault(appContext);
        Log.i(TAG, "Language reset to default: " + LocalizationManager.getCurrentLanguage());
    }

    
    /**
     * Create a test survey for development and testing
     */
    public static void createTestSurvey() {
        if (!ensureInitialized()) {
            Log.e(TAG, "Survey SDK not initialized");
            return;
        }
        
        surveyManager.createTestSurvey();
    }
    
 
    public static int getCachedSurveyCount() {
        // Before initialization this returns 0, the same value as an empty cache.
        if (!ensureInitialized()) {
            return 0;
        }
        
        return surveyManager.getCachedSurveyCount();
    }
    
   
    @NonNull
    public static Set<String> getCachedSurveyIds() {
        if (!ensureInitialized()) {
            return Collections.emptySet();
        }
        
        return surveyManager.getCachedSurveyIds();
    }

    /**
     * The cached survey IDs as an array, for callers that look this SDK up by reflection.
     */
    @NonNull
    public static String[] getCachedSurveyIdsArray() {
        return getCachedSurveyIds().toArray(new String[0]);
    }

    /**
     * Opens the survey screen for a cached, active survey. Returns false, and opens nothing, when
     * the SDK is not initialized or the survey is not available.
     */
    public static boolean showSurvey(@NonNull String surveyId, @NonNull Activity activity) {
        if (!isSurveyAvailable(surveyId)) {
            return false;
        }

        startSurvey(activity, surveyId, null, null);
        return true;
    }
    
    
    /**
     * Problems here go to the callback instead of being thrown. With a null callback the fetch
     * still runs and outcomes are only logged.
     */
    public static void fetchSurveyFromBackend(@NonNull String externalKey, @Nullable SurveyFetchCallback callback) {
        if (!ensureInitialized()) {
            if (callback != null) {
                callback.onError(new SurveyError(SurveyError.Code.NOT_INITIALIZED, "Survey SDK not initialized"));
            }
            return;
        }
        
        // Checked after initialization, so an uninitialized SDK reports NOT_INITIALIZED even for a
        // blank key.
        if (externalKey == null || externalKey.trim().isEmpty()) {
            if (callback != null) {
                callback.onError(new SurveyError(SurveyError.Code.INVALID_PARAMETERS, "External key cannot be null or empty"));
            }
            return;
        }
        
        Log.i(TAG, "Fetching survey from FluidData backend with external key: " + externalKey);
        
        surveyManager.fetchSurvey(externalKey, new SurveyManager.SurveyCallback() {
            @Override
            public void onSuccess(Survey survey) {
                // The survey is dereferenced for logging before the callback runs, so this path
                // expects a non-null survey.
                Log.i(TAG, "Successfully fetched survey from backend: " + survey.title);
                if (callback != null) {
                    callback.onSuccess(survey);
                }
            }
            
            @Override
            public void onError(SurveyError error) {
                Log.w(TAG, "Failed to fetch survey from backend: " + error.message);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
    
    /**
     * Callback interface for fetching surveys from the backend
     */
    public interface SurveyFetchCallback {
        void onSuccess(Survey survey);
        void onError(SurveyError error);
    }
    
    /**
     * Returns the survey manager
     */
    public static SurveyManager getSurveyManager() {
        // Null until initialize succeeds.
        return surveyManager;
    }
}
