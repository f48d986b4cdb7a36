package com.bellaren.sdk.survey.model;

import java.util.List;

/**
 * Individual question model for Android SDK
 * 
 * Supported question types:
 * - text: Text input questions
 * - single_choice: Single selection questions  
 * - multi_choice: Multiple selection questions
 * - rating: Rating questions
 * - scale: Numeric scale questions
 */
public class Question {
    
    /**
     * Question type enumeration
     */
    public enum Type {
        TEXT("text"),
        SINGLE_CHOICE("single_choice"), 
        MULTI_CHOICE("multi_choice"),
        RATING("rating"),
        SCALE("scale");
        
        private final String value;
        
        Type(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Get question type from string value
         */
        public static Type fromString(String value) {
            for (Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            // Any value that matches no constant, including null, falls back to TEXT, so unknown
            // types are then validated as text.
            return TEXT; // Default fallback
        }
    }
    
    public int id;
    
    public Integer sectionId;
    
    public String code;
    
    public String body; // Question text
    
    public String type; // Question type string
    
    public boolean isRequired;
    
    public int sortOrder;
    
    public List<Option> options; // For choice questions
    
    // Scale question properties
    public Integer scaleStart;
    
    public Integer scaleEnd;
    
    // Validation properties
    public Integer minValue; // For numeric validation
    
    public Integer maxValue; // For numeric validation
    
    /**
     * Get question type enum
     */
    public Type getQuestionType() {
        // Parsed again from the type string on every call, so changing type takes effect at once.
        return Type.fromString(type);
    }
    
    /**
     * Check if this is a choice-based question
     */
    public boolean isChoiceQuestion() {
        Type questionType = getQuestionType();
        return questionType == Type.SINGLE_CHOICE || questionType == Type.MULTI_CHOICE;
    }
    
    /**
     * Check if this is a scale-based question
     */
    public boolean isScaleQuestion() {
        Type questionType = getQuestionType();
        return questionType == Type.RATING || questionType == Type.SCALE;
    }
    
    /**
     * Get option by ID
     */
    public Option getOptionById(int optionId) {
        if (options == null) return null;
        
        for (Option option : options) {
            if (option.id == optionId) {
                return option;
            }
        }
        return null;
    }
    
    /**
     * Get option by value
     */
    public Option getOptionByValue(String optionValue) {
        if (options == null || optionValue == null) return null;
        
        for (Option option : options) {
            // Calling equals on the argument lets options with a null value simply not match.
            if (optionValue.equals(option.value)) {
                return option;
            }
        }
        return null;
    }
    
    /**
     * Get scale start value (with default)
     */
    public int getScaleStart() {
        // scaleStart takes precedence over minValue, and 1 is used only when both are null.
        if (scaleStart != null) return scaleStart;
        if (minValue != null) return minValue;
        return 1; // Default
    }
    
    /**
     * Get scale end value (with defaults)
     */
    public int getScaleEnd() {
        // Falls back to maxValue, then 10 for rating and scale or 5 otherwise, so a rating with no
        // bounds set accepts 1..10.
        if (scaleEnd != null) return scaleEnd;
        if (maxValue != null) return maxValue;
        
        // Apply appropriate defaults based on question type
        if (isScaleQuestion()) {
            return 10; // Default for rating and scale questions
        }
        return 5; // Default for other question types
    }
    
    /**
     * Validate if answer is valid for this question
     */
    public boolean isValidAnswer(Object answer) {
        // A null answer fails only when required; otherwise it passes before any type check.
        if (isRequired && (answer == null)) {
            return false;
        }
        
        if (answer == null) return true; // Optional questions can be null
        
        Type questionType = getQuestionType();
        
        switch (questionType) {
            case TEXT:
                // Even an optional text answer must have non-blank content, so "   " is rejected.
                return answer instanceof String && !((String) answer).trim().isEmpty();
                
            case SINGLE_CHOICE:
                // Matches the option value, not the option id.
                return answer instanceof String && getOptionByValue((String) answer) != null;
                
            case MULTI_CHOICE:
                if (!(answer instanceof List)) return false;
                List<String> selectedValues = (List<String>) answer;
                // An empty selection passes only when the question is optional, and every selected
                // value must match an option value.
                if (isRequired && selectedValues.isEmpty()) return false;
                
                // Validate each selected value
                for (String value : selectedValues) {
                    if (getOptionByValue(value) == null) return false;
                }
                return true;
                
            case RATING:
            case SCALE:
                if (!(answer instanceof Number)) return false;
                // Fractions are truncated before the inclusive range check, so 10.9 becomes 10 and
                // passes a 1..10 scale.
                int value = ((Number) answer).intValue();
                return value >= getScaleStart() && value <= getScaleEnd();
                
            default:
                return true; // Unknown types pass validation
        }
    }
    
    @Override
    public String toString() {
        return "Question{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", body='" + body + '\'' +
                ", type='" + type + '\'' +
                ", isRequired=" + isRequired +
                ", sortOrder=" + sortOrder +
                '}';
    }
}
