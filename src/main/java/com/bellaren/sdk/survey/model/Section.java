/*
 * Holds one titled group of questions with a sort position, and offers lookups over its question
 * list that tolerate a null list: a question count, a check for a non-blank description and a
 * search by question id.
 */
package com.bellaren.sdk.survey.model;

import java.util.List;

/**
 * Section model for grouping related questions
 */
public class Section {
    
    public int id;
    
    public String title;
    
    public String description;
    
    public int sortOrder;
    
    public List<Question> questions;
    
    /**
     * Constructor
     */
    public Section() {}
    
    public Section(int id, String title, String description, int sortOrder, List<Question> questions) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.sortOrder = sortOrder;
        this.questions = questions;
    }
    
    /**
     * Get question count in this section
     */
    public int getQuestionCount() {
        return questions != null ? questions.size() : 0;
    }
    
    /**
     * Check if section has description
     */
    public boolean hasDescription() {
        // A description of only whitespace counts as absent, so "   " gives false.
        return description != null && !description.trim().isEmpty();
    }
    
    /**
     * Get question by ID within this section
     */
    public Question getQuestionById(int questionId) {
        if (questions == null) return null;
        
        // Returns the first match in list order, so with duplicate ids later questions are never
        // reached; a null list gives null rather than throwing.
        for (Question question : questions) {
            if (question.id == questionId) {
                return question;
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        // The count comes from getQuestionCount, so a null question list prints as 0.
        return "Section{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", sortOrder=" + sortOrder +
                ", questionCount=" + getQuestionCount() +
                '}';
    }
}
