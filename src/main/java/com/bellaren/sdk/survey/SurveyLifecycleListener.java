package com.bellaren.sdk.survey;

/**
 * Interface for receiving survey lifecycle callbacks.
 */
@SuppressWarnings("unused")
public interface SurveyLifecycleListener {

    /**
     * Called when a survey has been started.
     *
     * @param summary The survey summary
     */
    void onSurveyStarted(SurveySummary summary);

    /**
     * Called when an individual question has been answered.
     *
     * @param summary The survey summary
     * @param state The current answer state
     */
    void onSurveyStepAnswered(SurveySummary summary, AnswerState state);

    /**
     * Called when a survey has been completed successfully.
     *
     * @param summary The survey summary
     * @param earnedPoints The number of points earned
     * @param state The final answer state
     */
    void onSurveyCompleted(SurveySummary summary, int earnedPoints, AnswerState state);

    /**
     * Called when a survey has been cancelled.
     *
     * @param summary The survey summary
     * @param state The final answer state
     */
    void onSurveyCancelled(SurveySummary summary, AnswerState state);

    /**
     * Called when an error occurs during the survey.
     *
     * @param summary The survey summary
     * @param error The error details
     * @param state The current answer state
     */
    void onSurveyFailed(SurveySummary summary, SurveyError error, AnswerState state);
}
