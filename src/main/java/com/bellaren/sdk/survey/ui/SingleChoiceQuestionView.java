/*
 * Shows a single-choice question as radio buttons in a RadioGroup, ordered by ascending sortOrder.
 * currentAnswer holds the checked button's tag as a String, or null when nothing is checked. The
 * group's change listener is where both user and programmatic changes update the answer and
 * notify. updateUI only checks or clears buttons and lets that listener do the rest.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.survey.model.Option;
import com.bellaren.sdk.survey.model.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SingleChoiceQuestionView extends QuestionView {

    private TextView questionText;
    private RadioGroup radioGroup;

    public SingleChoiceQuestionView(Context context, Question question) {
        super(context, question);
    }

    @Override
    public void createQuestionSpecificViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.question_single_choice, this, true);

        questionText = findViewById(R.id.tv_question_text);
        radioGroup = findViewById(R.id.rg_options);

        questionText.setText(question.body);

        if (question.options != null) {
            // A copy is sorted so question.options keeps its order, and ties in sortOrder keep
            // their list order.
            List<Option> sortedOptions = new ArrayList<>(question.options);
            Collections.sort(sortedOptions, new Comparator<Option>() {
                @Override
                public int compare(Option o1, Option o2) {
                    return Integer.compare(o1.sortOrder, o2.sortOrder);
                }
            });

            for (Option option : sortedOptions) {
                // A null parent drops the layout's own layout parameters, so they are set below,
                // with the margin in pixels.
                RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext())
                        .inflate(R.layout.survey_radio_button, null);
                radioButton.setText(option.label);
                radioButton.setTag(option.value);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.bottomMargin = 8;
                radioButton.setLayoutParams(params);

                radioGroup.addView(radioButton);
            }
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // NO_ID arrives when the group is cleared, for example by clearCheck in updateUI.
            if (checkedId == View.NO_ID) {
                currentAnswer = null;
            } else {
                // The tag goes through toString, so the stored answer is a String whatever type
                // option.value has.
                RadioButton selectedButton = findViewById(checkedId);
                if (selectedButton != null) {
                    currentAnswer = selectedButton.getTag().toString();
                }
            }
            validateAndNotify();
        });
    }

    @Override
    public void updateUI() {
        if (radioGroup != null) {
            if (currentAnswer != null) {
                String answerValue = currentAnswer.toString();
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                    // Matches only when the tag itself equals the answer string, so a non-String
                    // tag never matches here. Checking a button fires the group listener, which
                    // sets currentAnswer and notifies.
                    if (answerValue.equals(radioButton.getTag())) {
                        radioButton.setChecked(true);
                        break;
                    }
                }
            } else {
                radioGroup.clearCheck();
            }
        }
    }
}
