package com.bellaren.sdk.survey.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Survey model class for Android SDK
 * Represents a survey with all its metadata and questions
 */
public class Survey {
    
    public int id;
    
    public String externalKey;
    
    public String title;
    
    public String description;
    
    public String status;
    
    public int rewardPoints;
    
    public int version;
    
    // Language fields
    public String servedLanguage; // Language actually served
    
    public String requestedLanguage; // Language that was requested
    
    public String languageCode; // For translated surveys, the specific language code
    
    // Sections with grouped questions
    public List<Section> sections;
    
    // Direct questions list, used when there are no sections
    public List<Question> questions;
    
    public String closeConfirmationMessage; // Custom message for closing the survey
    
    /**
     * Get all questions from this survey (flattened from sections or direct questions)
     * Prioritizes sections over direct questions
     */
    public List<Question> getAllQuestions() {
        // A fresh list is built on every call, so changing it leaves the survey unchanged, but the
        // Question objects are shared.
        List<Question> allQuestions = new ArrayList<>();
        
        // First, try to get questions from sections
        if (sections != null && !sections.isEmpty()) {
            for (Section section : sections) {
                if (section.questions != null) {
                    allQuestions.addAll(section.questions);
                }
            }
        } 
        // Fall back to direct questions
        else if (questions != null) {
            allQuestions.addAll(questions);
        }
        
        return allQuestions;
    }
    
    /**
     * Get question by ID from all questions
     */
    public Question getQuestionById(int questionId) {
        // The whole list is rebuilt for each lookup, and the first match in section order wins.
        for (Question question : getAllQuestions()) {
            if (question.id == questionId) {
                return question;
            }
        }
        return null;
    }
    
    /**
     * Get question by code from all questions
     */
    public Question getQuestionByCode(String questionCode) {
        for (Question question : getAllQuestions()) {
            // questionCode must not be null, and questions with a null code never match.
            if (questionCode.equals(question.code)) {
                return question;
            }
        }
        return null;
    }
    
    /**
     * Get total question count
     */
    public int getTotalQuestionCount() {
        return getAllQuestions().size();
    }
    
    /**
     * Check if survey is active
     */
    public boolean isActive() {
        // Only these two exact, case-sensitive strings count as active, and a null status is
        // inactive.
        return "active".equals(status) || "published".equals(status);
    }
    
    @Override
    public String toString() {
        // Builds the full question list just to report its count.
        return "Survey{" +
                "id=" + id +
                ", externalKey='" + externalKey + '\'' +
                ", title='" + title + '\'' +
                ", status='" + status + '\'' +
                ", rewardPoints=" + rewardPoints +
                ", version=" + version +
                ", questionCount=" + getTotalQuestionCount() +
                '}';
    }
}
