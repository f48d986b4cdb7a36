/*
 * Shows a free-text question in an EditText and keeps currentAnswer as the trimmed text, or null
 * when it is blank, notifying on every edit. The input's background switches between a focused and
 * an unfocused drawable, set both on focus changes and on each edit.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.survey.model.Question;

public class TextQuestionView extends QuestionView {

    private TextView questionText;
    private EditText editText;

    public TextQuestionView(Context context, Question question) {
        super(context, question);
    }

    @Override
    public void createQuestionSpecificViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.question_text_input, this, true);

        questionText = findViewById(R.id.tv_question_text);
        editText = findViewById(R.id.edit_text_answer);

        questionText.setText(question.body);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes whitespace-only input count as no answer: "  " gives null and "
                // hi " gives "hi".
                String text = s.toString().trim();
                currentAnswer = text.isEmpty() ? null : text;
                validateAndNotify();

                if (editText.hasFocus()) {
                    editText.setBackgroundResource(R.drawable.survey_text_input_focused);
                } else {
                    editText.setBackgroundResource(R.drawable.survey_text_input_background);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editText.setOnFocusChangeListener(
                (v, hasFocus) -> updateFocusBackground(v, hasFocus));
    }

    private void updateFocusBackground(View v, boolean hasFocus) {
        if (hasFocus) {
            editText.setBackgroundResource(R.drawable.survey_text_input_focused);
        } else {
            editText.setBackgroundResource(R.drawable.survey_text_input_background);
        }
    }

    @Override
    public void updateUI() {
        if (editText != null) {
            // A null answer shows as an empty field.
            String text = currentAnswer != null ? currentAnswer.toString() : "";
            // Skipping equal text avoids resetting the input. When setText does run, the watcher
            // fires and stores the trimmed text, so setAnswer(" hi ") leaves currentAnswer as
            // "hi".
            if (!text.equals(editText.getText().toString())) {
                editText.setText(text);
            }
        }
    }
}
