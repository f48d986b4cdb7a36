/*
 * Shows a rating question as a row of star buttons, one per integer from scaleStart to scaleEnd,
 * each with its number beneath. Tapping a star stores its value as currentAnswer, restyles the row
 * and notifies. updateUI only restyles from currentAnswer. Styling fills every star at or below
 * the chosen value, so the row reads as a filled bar.
 */
package com.bellaren.sdk.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.survey.model.Question;

public class RatingQuestionView extends QuestionView {

    private TextView questionText;
    private LinearLayout ratingContainer;
    private Button[] ratingButtons;

    private int scaleStart;
    private int scaleEnd;

    public RatingQuestionView(Context context, Question question) {
        super(context, question);
    }

    @Override
    public void createQuestionSpecificViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.question_rating, this, true);

        questionText = findViewById(R.id.tv_question_text);
        ratingContainer = findViewById(R.id.ll_rating_container);

        questionText.setText(question.body);

        scaleStart = question.getScaleStart();
        scaleEnd = question.getScaleEnd();

        // Counts both ends, so a scale of 1 to 5 gives 5 buttons. An end below scaleStart - 1
        // makes the size negative, and the array allocation throws.
        int numButtons = scaleEnd - scaleStart + 1;
        ratingButtons = new Button[numButtons];

        for (int i = 0; i < numButtons; i++) {
            final int value = scaleStart + i;

            // Container for each rating item (star + label)
            LinearLayout itemLayout = new LinearLayout(getContext());
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setGravity(android.view.Gravity.CENTER);
            // Converts 12 dp, and below 36 dp for the star, to pixels by screen density; at
            // density 2.0 these become 24 and 72 px.
            int itemMargin = (int) (12 * getContext().getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            itemParams.setMargins(itemMargin, 0, itemMargin, 0);
            itemLayout.setLayoutParams(itemParams);

            // Star button
            Button starButton = new Button(getContext());
            starButton.setText("");
            // The Integer tag is what updateButtonStyles compares against the selected value.
            starButton.setTag(Integer.valueOf(value));
            int starSize = (int) (36 * getContext().getResources().getDisplayMetrics().density);
            starButton.setLayoutParams(new LinearLayout.LayoutParams(starSize, starSize));
            starButton.setPadding(0, 0, 0, 0);
            setButtonUnselected(starButton);

            // Number label beneath star
            TextView numberLabel = new TextView(getContext());
            numberLabel.setText(String.valueOf(value));
            numberLabel.setTextSize(17);
            numberLabel.setTextColor(0xFF666666);
            numberLabel.setGravity(android.view.Gravity.CENTER);
            numberLabel.setTypeface(numberLabel.getTypeface(), android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            labelParams.topMargin = 0;
            numberLabel.setLayoutParams(labelParams);

            itemLayout.addView(starButton);
            itemLayout.addView(numberLabel);

            // value is captured per iteration, so each star stores its own rating directly instead
            // of reading its tag.
            starButton.setOnClickListener(v -> {
                currentAnswer = value;
                updateButtonStyles();
                validateAndNotify();
            });

            ratingButtons[i] = starButton;
            ratingContainer.addView(itemLayout);
        }
    }

    private void setButtonSelected(Button btn) {
        btn.setBackgroundResource(R.drawable.rating_star_selected);
        btn.setTextColor(android.graphics.Color.WHITE);
    }

    private void setButtonUnselected(Button btn) {
        btn.setBackgroundResource(R.drawable.rating_star_unselected);
        btn.setTextColor(0xFF1A1A1A);
    }

    /**
     * Requires currentAnswer to be an Integer or null. Any other type, such as a String passed to
     * setAnswer, throws ClassCastException at the cast.
     */
    private void updateButtonStyles() {
        if (ratingButtons == null) return;

        Integer selectedValue = (Integer) currentAnswer;

        for (Button button : ratingButtons) {
            Integer buttonValue = (Integer) button.getTag();
            // With a scale of 1 to 5 and a selection of 3, stars 1, 2 and 3 get the selected look
            // and 4 and 5 the unselected one. A null answer leaves all of them unselected.
            if (selectedValue != null && buttonValue <= selectedValue) {
                setButtonSelected(button);
            } else {
                setButtonUnselected(button);
            }
        }
    }

    @Override
    public void updateUI() {
        // Only restyles and leaves currentAnswer alone, so the validateAndNotify in setAnswer is
        // the one notification.
        updateButtonStyles();
    }
}
