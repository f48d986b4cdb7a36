/*
 * Shows a scale question as a SeekBar whose progress 0..(scaleEnd - scaleStart) maps to the values
 * scaleStart..scaleEnd, with the end values as labels and the current value shown above. Only
 * user-driven progress changes set currentAnswer. updateUI moves the thumb from the stored answer
 * without touching it.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.survey.model.Question;

public class ScaleQuestionView extends QuestionView {

    private TextView questionText;
    private TextView valueLabel;
    private SeekBar seekBar;
    private TextView minLabel;
    private TextView maxLabel;

    private int scaleStart;
    private int scaleEnd;

    public ScaleQuestionView(Context context, Question question) {
        super(context, question);
    }

    @Override
    public void createQuestionSpecificViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.question_scale, this, true);

        questionText = findViewById(R.id.tv_question_text);
        valueLabel = findViewById(R.id.tv_scale_value);
        seekBar = findViewById(R.id.seekbar_scale);
        minLabel = findViewById(R.id.tv_scale_min);
        maxLabel = findViewById(R.id.tv_scale_max);

        questionText.setText(question.body);

        scaleStart = question.getScaleStart();
        scaleEnd = question.getScaleEnd();
        int range = scaleEnd - scaleStart;

        minLabel.setText(String.valueOf(scaleStart));
        maxLabel.setText(String.valueOf(scaleEnd));

        // A scale of 1 to 5 gives max 4, and progress 3 then means value 4.
        seekBar.setMax(range);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from updateUI arrive with fromUser false and are ignored, so
                // restoring an answer neither overwrites nor re-notifies it.
                if (fromUser) {
                    int value = scaleStart + progress;
                    currentAnswer = value;
                    updateValueLabel();
                    validateAndNotify();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A tap on the mid-scale thumb changes no progress, yet picks that value.
                if (currentAnswer == null) onProgressChanged(seekBar, seekBar.getProgress(), true);
            }
        });

        // currentAnswer is still null here, so the label starts on the no-selection text.
        updateValueLabel();
    }

    private void updateValueLabel() {
        if (currentAnswer != null) {
            valueLabel.setText(String.valueOf(currentAnswer));
        } else {
            valueLabel.setText(getContext().getString(R.string.survey_scale_no_selection));
        }
    }

    @Override
    public void updateUI() {
        if (seekBar != null) {
            if (currentAnswer instanceof Integer) {
                int value = (Integer) currentAnswer;
                // Assumes the value lies in scaleStart..scaleEnd; SeekBar clamps any progress
                // outside 0..max.
                int progress = value - scaleStart;
                seekBar.setProgress(progress);
            } else {
                // With no answer the thumb rests mid-scale while currentAnswer stays null. A scale
                // of 1 to 5 puts progress at 2, the position of value 3, and 1 to 6 also gives 2
                // by integer division.
                int midPoint = (scaleEnd - scaleStart) / 2;
                seekBar.setProgress(midPoint);
            }
        }
        updateValueLabel();
    }
}
