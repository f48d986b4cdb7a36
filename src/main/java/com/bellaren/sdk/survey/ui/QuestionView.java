/*
 * Base for the question views: a vertical LinearLayout holding one question and its currentAnswer.
 * Subclasses build their widgets and mirror the answer on screen, and validateAndNotify reports
 * each change, with its validity, to a single listener.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.bellaren.sdk.survey.model.Question;

public abstract class QuestionView extends LinearLayout {

    protected final Question question;
    protected Object currentAnswer;
    protected OnAnswerChangedListener answerListener;

    public interface OnAnswerChangedListener {
        void onAnswerChanged(Question question, Object answer, boolean isValid);
    }

    public QuestionView(Context context, Question question) {
        super(context);
        this.question = question;
        setOrientation(VERTICAL);
        // Runs before the subclass constructor body and field initializers, so subclass fields
        // assigned here must have no initializer.
        createQuestionSpecificViews();
    }

    public Question getQuestion() {
        return question;
    }

    public Object getAnswer() {
        return currentAnswer;
    }

    public void setOnAnswerChangedListener(OnAnswerChangedListener answerListener) {
        this.answerListener = answerListener;
    }

    public boolean isValid() {
        return question.isValidAnswer(currentAnswer);
    }

    public void setAnswer(Object answer) {
        // A subclass updateUI may fire widget listeners that overwrite currentAnswer and notify,
        // so one call can notify more than once.
        this.currentAnswer = answer;
        updateUI();
        validateAndNotify();
    }

    public void clearAnswer() {
        setAnswer(null);
    }

    public abstract void createQuestionSpecificViews();
    public abstract void updateUI();

    public void validateAndNotify() {
        boolean valid = isValid();
        if (answerListener != null) {
            answerListener.onAnswerChanged(question, currentAnswer, valid);
        }
    }
}
