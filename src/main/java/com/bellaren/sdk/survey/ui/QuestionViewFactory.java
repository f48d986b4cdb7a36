/*
 * Picks the QuestionView subclass for a question's type. isQuestionTypeSupported names the same
 * five types, so callers can tell when a question would fall back to the text view.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;

import com.bellaren.sdk.survey.model.Question;

public class QuestionViewFactory {

    public static QuestionView createQuestionView(Context context, Question question) {
        if (question == null) {
            throw new IllegalArgumentException("Question cannot be null");
        }

        // A null type throws NullPointerException at the switch below.
        Question.Type type = question.getQuestionType();

        switch (type) {
            case TEXT:
                return new TextQuestionView(context, question);
            case SINGLE_CHOICE:
                return new SingleChoiceQuestionView(context, question);
            case MULTI_CHOICE:
                return new MultiChoiceQuestionView(context, question);
            case RATING:
                return new RatingQuestionView(context, question);
            case SCALE:
                return new ScaleQuestionView(context, question);
            // Any other type gets a free-text view instead of an error.
            default:
                return new TextQuestionView(context, question);
        }
    }

    public static boolean isQuestionTypeSupported(Question question) {
        if (question == null) {
            return false;
        }

        Question.Type type = question.getQuestionType();
        return type == Question.Type.TEXT
                || type == Question.Type.SINGLE_CHOICE
                || type == Question.Type.MULTI_CHOICE
                || type == Question.Type.RATING
                || type == Question.Type.SCALE;
    }
}
