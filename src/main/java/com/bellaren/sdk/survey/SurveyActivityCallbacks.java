package com.bellaren.sdk.survey;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

import com.bellaren.sdk.survey.model.Question;
import com.bellaren.sdk.survey.ui.QuestionView;

/**
 * One object serves as both the window-insets listener and the answer listener. Each call is forwarded
 * to a static dispatcher on SurveyActivity.
 */
public final class SurveyActivityCallbacks implements OnApplyWindowInsetsListener, QuestionView.OnAnswerChangedListener {
    public final SurveyActivity activity;
    public SurveyActivityCallbacks(SurveyActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Whatever the activity's dispatcher returns is passed back unchanged.
        return SurveyActivity.dispatchWindowInsets(activity, view, insets);
    }

    @Override
    public void onAnswerChanged(Question question, Object answer, boolean isValid) {
        // Arguments, including isValid, are forwarded exactly as received.
        SurveyActivity.dispatchAnswerChanged(activity, question, answer, isValid);
    }
}
