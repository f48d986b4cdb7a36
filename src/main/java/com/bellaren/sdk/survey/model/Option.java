package com.bellaren.sdk.survey.model;

/**
 * Answer option of a choice question
 */
public class Option {
    
    public int id;
    
    public int questionId;
    
    public String label; // Text shown to the user
    
    public String value; // Value sent as the answer
    
    public int sortOrder;
    
    /**
     * Constructor
     */
    public Option() {}
    
    @Override
    public String toString() {
        return "Option{" +
                "id=" + id +
                ", label='" + label + '\'' +
                ", value='" + value + '\'' +
                ", sortOrder=" + sortOrder +
                '}';
    }
}
