/*
 * Describes the payload for submitting a finished or partial survey: an outer object with a
 * request type and token wraps a ResponseData record, which carries survey identity, session and
 * timing details and a list of Answer entries. Completion status is kept as a string in
 * ResponseData, so CompletionStatus values are meant to be passed in through getValue. Each Answer
 * works out its skipped flag and timestamp from its value when built through the full constructor.
 */
package com.bellaren.sdk.survey.model;

import java.util.List;

/**
 * Survey response model for Android SDK
 */
public class SurveyResponse {
    
    /**
     * Response completion status enumeration
     */
    public enum CompletionStatus {
        /**
         * These lowercase strings, not the enum names, are what belong in
         * ResponseData.completionStatus.
         */
        COMPLETED("completed"),
        PARTIAL("partial"),
        ABANDONED("abandoned");
        
        private final String value;
        
        CompletionStatus(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Inner class for response data structure
     */
    public static class ResponseData {
        public int surveyId;
        
        public String surveyExternalKey;
        
        public String surveyTitle;
        
        public int surveyVersion;
        
        public String reportingKey;
        
        public String appId;
        
        public String userId;
        
        public String sessionId;
        
        public String startTime;
        
        public String endTime;
        
        public String completionStatus;
        
        /**
         * The sum over all questions, while each Answer holds its own timeSpentSeconds; nothing
         * here keeps the two consistent.
         */
        public Integer totalTimeSeconds; // Total time spent across all questions in seconds
        
        public List<Answer> answers;
        
        // Reward override
        public Integer customReward;
        
        // Optional metadata
        public String userAgent;
        
        public String ipAddress;
        
        public String deviceType;
    }
    
    /**
     * Inner class for individual answer
     */
    public static class Answer {
        public int questionId;
        
        public String questionCode;
        
        public String questionType;
        
        public String questionText;
        
        public Integer sectionId;
        
        public String sectionTitle;
        
        public int sortOrder; // Question order in survey
        
        /**
         * Following Question.isValidAnswer, this is a String for text and single-choice questions,
         * a List of option value strings for multi-choice, and a Number for rating and scale
         * questions.
         */
        public Object answerValue; // Type varies by question type
        
        public boolean isRequired;
        
        public boolean skipped;
        
        /**
         * Stored as a decimal string of milliseconds, not as a number.
         */
        public String timestamp; // Milliseconds since epoch when answered
        
        // Time spent on this specific question in seconds
        public Integer timeSpentSeconds;
        
        public Answer() {}
        
        public Answer(int questionId, String questionCode, String questionType, 
                      String questionText, int sortOrder, boolean isRequired, Object answerValue) {
            this.questionId = questionId;
            this.questionCode = questionCode;
            this.questionType = questionType;
            this.questionText = questionText;
            this.sortOrder = sortOrder;
            this.isRequired = isRequired;
            this.answerValue = answerValue;
            // A null value marks the answer as skipped; assigning answerValue later through the
            // field does not update skipped or timestamp.
            this.skipped = (answerValue == null);
            // The time is read once, at construction, so it records when the Answer object was
            // built; skipped answers get no timestamp.
            this.timestamp = answerValue != null ? 
                String.valueOf(System.currentTimeMillis()) : null;
        }
    }
    
    /**
     * Every instance starts with this request type, including those made by either constructor.
     */
    public String type = "submit_response";
    
    public String apitoken;
    
    public ResponseData responseData;
    
    public SurveyResponse() {}
    
    public SurveyResponse(String apitoken, ResponseData responseData) {
        this.apitoken = apitoken;
        this.responseData = responseData;
    }
    
    @Override
    public String toString() {
        // Each part checks for null first, so a response without data prints surveyId=null,
        // answerCount=0, status=null.
        return "SurveyResponse{" +
                "surveyId=" + (responseData != null ? responseData.surveyId : "null") +
                ", answerCount=" + (responseData != null && responseData.answers != null ? responseData.answers.size() : 0) +
                ", status=" + (responseData != null ? responseData.completionStatus : "null") +
                '}';
    }
}
