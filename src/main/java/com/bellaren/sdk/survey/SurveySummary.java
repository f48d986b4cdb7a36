/*
 * Holds a survey's display details, reward points and start and end times as long values, and
 * treats two summaries as equal when their survey IDs match.
 */
package com.bellaren.sdk.survey;

/**
 * Type-safe survey summary for public API and lifecycle callbacks.
 */
@SuppressWarnings("unused")
public final class SurveySummary {
    
    public final String surveyId;
    public final String externalKey;
    public final String title;
    public final String description;
    public final int rewardPoints;
    public final long startAt;
    public final long endAt;
    
    public SurveySummary(String surveyId,
                        String externalKey,
                        String title,
                        String description,
                        int rewardPoints,
                        long startAt,
                        long endAt) {
        this.surveyId = surveyId;
        this.externalKey = externalKey;
        this.title = title;
        this.description = description;
        this.rewardPoints = rewardPoints;
        this.startAt = startAt;
        this.endAt = endAt;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SurveySummary that = (SurveySummary) o;
        // Only surveyId is compared, so summaries differing in title, reward or dates are equal;
        // two null IDs also count as equal.
        return surveyId != null ? surveyId.equals(that.surveyId) : that.surveyId == null;
    }
    
    @Override
    public int hashCode() {
        // Hashes the ID alone to agree with equals; a null ID hashes to 0.
        return surveyId != null ? surveyId.hashCode() : 0;
    }
    
    @Override
    public String toString() {
        // Description, startAt and endAt are left out of the text.
        return "SurveySummary{" +
                "surveyId='" + surveyId + '\'' +
                ", externalKey='" + externalKey + '\'' +
                ", title='" + title + '\'' +
                ", rewardPoints=" + rewardPoints +
                '}';
    }
}
