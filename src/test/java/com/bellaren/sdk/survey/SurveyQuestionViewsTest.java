/*
 * Builds question models in memory, turns them into views through QuestionViewFactory and works
 * the inflated child views as a user would. getAnswer and isValid are then read back, covering
 * trimming, blank text, option sort order, toggling boxes, star taps and the scale's offset from
 * its start value. No SDK setup or server is needed; only the application context is used.
 */
package com.bellaren.sdk.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellaren.sdk.R;
import com.bellaren.sdk.survey.model.Option;
import com.bellaren.sdk.survey.model.Question;
import com.bellaren.sdk.survey.ui.QuestionView;
import com.bellaren.sdk.survey.ui.QuestionViewFactory;
import com.bellaren.sdk.survey.ui.TextQuestionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The five question views, inflated from res/, answered as a user does and read back. */
@RunWith(RobolectricTestRunner.class)
public class SurveyQuestionViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void textAnswerIsTrimmedAndBlankIsNoAnswer() {
        // The question is marked required, which is why a blank answer is also invalid below.
        QuestionView view = QuestionViewFactory.createQuestionView(context, question("text", 1, 5));
        EditText input = view.findViewById(R.id.edit_text_answer);
        input.setText("  hello ");
        // Leading and trailing spaces are trimmed from the answer.
        assertEquals("hello", view.getAnswer());
        input.setText("   ");
        // All-space input counts as no answer, so getAnswer returns null rather than an empty
        // string.
        assertNull(view.getAnswer());
        assertFalse(view.isValid());
        // An unrecognized type such as "slider" still yields a text view.
        assertTrue(QuestionViewFactory.createQuestionView(context, question("slider", 1, 5)) instanceof TextQuestionView);
    }

    @Test
    public void choiceViewsAnswerWithTheTappedOptionValues() {
        QuestionView single = QuestionViewFactory.createQuestionView(context, question("single_choice", 1, 5));
        ViewGroup radios = single.findViewById(R.id.rg_options);
        // The options are given as c, a, b with sortOrder 3, 1, 2, so they show as A, B, C and
        // child 2 is "c".
        assertEquals("A", ((TextView) radios.getChildAt(0)).getText().toString()); // sorted by sortOrder
        radios.getChildAt(2).performClick();
        assertEquals("c", single.getAnswer());
        radios.getChildAt(1).performClick();
        // A second tap replaces the single choice.
        assertEquals("b", single.getAnswer());

        QuestionView multi = QuestionViewFactory.createQuestionView(context, question("multi_choice", 1, 5));
        ViewGroup boxes = multi.findViewById(R.id.ll_checkbox_container);
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        // Ticked values come back in display order.
        assertEquals(Arrays.asList("a", "c"), multi.getAnswer());
        boxes.getChildAt(0).performClick();
        boxes.getChildAt(2).performClick();
        // Unticking every box gives null, not an empty list.
        assertNull(multi.getAnswer());
    }

    @Test
    public void ratingAndScaleAnswerWithTheChosenNumber() {
        QuestionView rating = QuestionViewFactory.createQuestionView(context, question("rating", 1, 5));
        ViewGroup stars = rating.findViewById(R.id.ll_rating_container);
        assertEquals(5, stars.getChildCount());
        ((ViewGroup) stars.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(2, rating.getAnswer());
        assertTrue(rating.isValid());

        QuestionView scale = QuestionViewFactory.createQuestionView(context, question("scale", 1, 7));
        TextView value = scale.findViewById(R.id.tv_scale_value);
        // Until the user moves the bar, the label shows the no-selection text.
        assertEquals(context.getString(R.string.survey_scale_no_selection), value.getText().toString());
        SeekBar seekBar = scale.findViewById(R.id.seekbar_scale);
        // A range of 1 to 7 maps to bar positions 0 to 6, so max is end minus start.
        assertEquals(6, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it; position 2
        // plus the start of 1 gives answer 3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        assertEquals(3, scale.getAnswer());
        assertEquals("3", value.getText().toString());
    }

    /**
     * Every question gets id 7, is required and has three options whose list order differs from
     * their sortOrder, so the views' sorting is tested.
     */
    private static Question question(String type, int start, int end) {
        Question q = new Question();
        q.id = 7;
        q.body = "Q?";
        q.type = type;
        q.isRequired = true;
        q.scaleStart = start;
        q.scaleEnd = end;
        q.options = new ArrayList<>();
        String[] values = {"c", "a", "b"};
        int[] order = {3, 1, 2};
        for (int i = 0; i < values.length; i++) {
            Option o = new Option();
            o.id = i + 1;
            o.value = values[i];
            o.label = values[i].toUpperCase();
            o.sortOrder = order[i];
            q.options.add(o);
        }
        return q;
    }
}
