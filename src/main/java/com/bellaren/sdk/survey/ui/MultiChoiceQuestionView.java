/*
 * Shows a multi-select question as one checkbox per option in ascending sortOrder, and keeps
 * currentAnswer as the list of checked option values, or null when none is checked. Each check
 * change rebuilds the answer from every box and notifies through validateAndNotify. updateUI
 * pushes a stored answer back onto the boxes, which fires those same listeners.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.survey.model.Option;
import com.bellaren.sdk.survey.model.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultiChoiceQuestionView extends QuestionView {

    private TextView questionText;
    private LinearLayout checkboxContainer;
    /**
     * Set during the superclass constructor's call to createQuestionSpecificViews. It has no
     * initializer because one would run after that call and wipe the list.
     */
    private List<CheckBox> checkboxes;

    public MultiChoiceQuestionView(Context context, Question question) {
        super(context, question);
    }

    @Override
    public void createQuestionSpecificViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.question_multi_choice, this, true);

        questionText = findViewById(R.id.tv_question_text);
        checkboxContainer = findViewById(R.id.ll_checkbox_container);

        questionText.setText(question.body);

        checkboxes = new ArrayList<>();

        if (question.options != null) {
            // A copy is sorted so question.options keeps its order; Collections.sort is stable, so
            // options with equal sortOrder keep their list order.
            List<Option> sortedOptions = new ArrayList<>(question.options);
            Collections.sort(sortedOptions, new Comparator<Option>() {
                @Override
                public int compare(Option o1, Option o2) {
                    return Integer.compare(o1.sortOrder, o2.sortOrder);
                }
            });

            for (Option option : sortedOptions) {
                // A null parent drops the layout's own layout parameters, so they are set by hand
                // below, with the margin in pixels.
                CheckBox checkBox = (CheckBox) LayoutInflater.from(getContext())
                        .inflate(R.layout.survey_checkbox, null);
                checkBox.setText(option.label);
                checkBox.setTag(option.value);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.bottomMargin = 8;
                checkBox.setLayoutParams(params);

                checkBox.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));

                checkboxes.add(checkBox);
                checkboxContainer.addView(checkBox);
            }
        }
    }

    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateAnswer();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateUI() {
        if (checkboxes == null) return;

        // Unchecking fires the check listeners, which overwrite currentAnswer
        Object answer = currentAnswer;

        for (CheckBox checkbox : checkboxes) {
            checkbox.setChecked(false);
        }

        // Matching uses equals against each tag's string, so a list of non-String values checks
        // nothing; answer ["b"] over boxes a, b, c checks only b.
        if (answer instanceof List) {
            List<String> selectedValues = (List<String>) answer;
            for (CheckBox checkbox : checkboxes) {
                String value = checkbox.getTag().toString();
                // Each box that turns on fires its listener, which rebuilds currentAnswer and
                // notifies.
                checkbox.setChecked(selectedValues.contains(value));
            }
        }
        // Rebuilt from the boxes even when no listener fired, so values that match no box are
        // dropped from the final answer.
        updateAnswer();
    }

    /**
     * Reads every box rather than the one that changed, so the list follows box order, not click
     * order: with boxes c then a, checking a and then c gives [c, a].
     */
    private void updateAnswer() {
        List<String> selectedValues = new ArrayList<>();

        for (CheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                String value = checkbox.getTag().toString();
                selectedValues.add(value);
            }
        }

        // An empty selection is stored as null, so validation and the listener see null rather
        // than an empty list.
        currentAnswer = selectedValues.isEmpty() ? null : selectedValues;
        validateAndNotify();
    }
}
