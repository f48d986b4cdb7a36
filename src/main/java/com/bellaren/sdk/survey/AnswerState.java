/*
 * Holds a survey's answers keyed by question ID, plus answered and total counts, and derives a
 * completion fraction from the counts and lookups from the map. The map is kept as passed in, so
 * lookups see whatever that map holds.
 */
package com.bellaren.sdk.survey;

import java.util.Map;

/**
 * Represents the current answer state for a survey.
 * Passed to the SurveyLifecycleListener callbacks.
 */
@SuppressWarnings("unused")
public final class AnswerState {

    public final String surveyId;
    public final Map<String, Object> answered;
    public final int answeredCount;
    public final int totalCount;

    public AnswerState(String surveyId,
                       Map<String, Object> answered,
                       int answeredCount,
                       int totalCount) {
        this.surveyId = surveyId;
        this.answered = answered;
        this.answeredCount = answeredCount;
        this.totalCount = totalCount;
    }

    /**
     * Returns a fraction rather than a percent, e.g. 3 answered of 4 gives 0.75; a survey with
     * zero questions counts as fully complete, 1.0.
     */
    public double getCompletionPercentage() {
        if (totalCount == 0) return 1.0;
        return (double) answeredCount / totalCount;
    }

    /**
     * A key mapped to null still counts as answered here, while getAnswer returns null for it just
     * as for a missing key.
     */
    public boolean isQuestionAnswered(String questionId) {
        return answered.containsKey(questionId);
    }

    public Object getAnswer(String questionId) {
        return answered.get(questionId);
    }

    @Override
    public String toString() {
        // Completion is printed as a percent with one decimal, e.g. 0.75 becomes "75.0%";
        // String.format uses the default locale, so the decimal separator can vary.
        return "AnswerState{" +
                "surveyId='" + surveyId + '\'' +
                ", answeredCount=" + answeredCount +
                ", totalCount=" + totalCount +
                ", completion=" + String.format("%.1f%%", getCompletionPercentage() * 100) +
                '}';
    }
}
