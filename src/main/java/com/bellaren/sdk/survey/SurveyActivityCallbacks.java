package com.bellaren.sdk.survey;

import O.v_2;
import O.x0_2;

import android.view.View;

import com.bellaren.sdk.survey.model.Question;
import com.bellaren.sdk.survey.ui.QuestionView;

/**
 * One object serves as both the v_2 implementation and the answer listener. Each call is forwarded
 * to a static dispatcher on SurveyActivity.
 */
public final class SurveyActivityCallbacks implements v_2, QuestionView.OnAnswerChangedListener {
    public final SurveyActivity activity;
    public SurveyActivityCallbacks(SurveyActivity activity) {
        this.activity = activity;
    }

    @Override
    public x0_2 c(View view, x0_2 insets) {
        // Whatever the activity's dispatcher returns is passed back unchanged.
        return SurveyActivity.dispatchWindowInsets(activity, view, insets);
    }

    @Override
    public void onAnswerChanged(Question question, Object answer, boolean isValid) {
        // Arguments, including isValid, are forwarded exactly as received.
        SurveyActivity.dispatchAnswerChanged(activity, question, answer, isValid);
    }
}
