/*
 * Shows a dialog built in code where the user taps one of five stars and submits, and, for ratings
 * below 5, can then write an optional message. The finished flag lets at most one closing outcome
 * reach the Callback: finishWith, submitRating's 5-star branch and onStop each set it before
 * reporting. For a rating under 5 the Callback sees onRatingSubmitted first and later either
 * onFeedbackSubmitted or onClosed with the same rating; a 5-star rating produces only
 * onRatingSubmitted. Views are built once in onCreate and kept in fields that the click handlers
 * switch between the two panes.
 */
package com.bellaren.sdk.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bellaren.sdk.R;
import com.bellaren.sdk.support.SupportLocalizationManager;

/**
 * Modal star-rating dialog. Two stages: the 1-5 star picker, then — only when the rating is below
 * 5 — a free-text feedback step. A 5-star rating closes the dialog immediately.
 */
final class RatingGateDialog extends Dialog {

    public interface Callback {
        /** A rating was submitted; below 5 stars the feedback step follows. */
        void onRatingSubmitted(int rating);

        /** The dialog closed without feedback being sent. */
        void onClosed(int rating);

        /** Feedback text was sent. */
        void onFeedbackSubmitted(int rating, String message);
    }

    private final String appName;
    private final boolean reAsk;
    private final Callback callback;

    /**
     * One view per star value, index 0 holding the 1-star view; selectStars repaints all five from
     * this array.
     */
    private final ImageView[] stars = new ImageView[5];
    private LinearLayout ratingPane;
    private LinearLayout feedbackPane;
    private TextView titleView;
    private Button submitButton;
    private EditText feedbackInput;

    /**
     * Stays 0 until a star is tapped, so back, skip or an outside touch before that report
     * onClosed(0).
     */
    private int selectedStars = 0;
    /**
     * Once a closing path sets this, later submit, skip, back or onStop calls do nothing, so the
     * Callback never receives two closing calls.
     */
    private boolean finished = false;

    public RatingGateDialog(final Activity activity,
                            final String appName,
                            final boolean reAsk,
                            final Callback callback) {
        super(activity);
        this.appName = appName;
        this.reAsk = reAsk;
        this.callback = callback;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        if (window != null) {
            // Makes the window background transparent so only the root's own background drawable
            // is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(buildContent());
        // An outside touch cancels and dismisses the dialog without going through finishWith, so
        // onStop is what reports onClosed for it.
        setCanceledOnTouchOutside(true);
    }

    /** Back press counts as a dismissal; back mid-feedback abandons without a submit. */
    @Override
    public void onBackPressed() {
        finishWith(new DialogRunnable(this, 2));
    }

    /** Safety net for window destruction paths that skip the back handler. */
    @Override
    public void onStop() {
        super.onStop();
        // finishWith and the 5-star branch set finished before calling dismiss, so the onStop
        // their own dismissal causes adds no onClosed.
        if (!finished) {
            finished = true;
            callback.onClosed(selectedStars);
        }
    }

    private View buildContent() {
        final Context ctx = getContext();

        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.support_dialog_background);
        root.setPadding(dp(24), dp(24), dp(24), dp(18));

        titleView = new TextView(ctx);
        // A re-ask uses its own title without the app name; a first ask passes appName to
        // rating_title.
        titleView.setText(reAsk
                ? SupportLocalizationManager.localizedString("rating_reask_title")
                : SupportLocalizationManager.localizedString("rating_title", appName));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_primary));
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView);

        root.addView(buildRatingPane(ctx));
        // Both panes are added up front, with the feedback pane starting GONE; showFeedbackPane
        // swaps their visibility instead of rebuilding views.
        root.addView(buildFeedbackPane(ctx));

        return root;
    }

    private View buildRatingPane(final Context ctx) {
        ratingPane = new LinearLayout(ctx);
        ratingPane.setOrientation(LinearLayout.VERTICAL);
        ratingPane.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final LinearLayout starRow = new LinearLayout(ctx);
        starRow.setOrientation(LinearLayout.HORIZONTAL);
        starRow.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(20);
        starRow.setLayoutParams(rowParams);
        for (int i = 0; i < stars.length; i++) {
            final ImageView star = new ImageView(ctx);
            star.setImageResource(R.drawable.support_ic_star_empty);
            final LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(dp(46), dp(46));
            starParams.leftMargin = dp(3);
            starParams.rightMargin = dp(3);
            star.setLayoutParams(starParams);
            // The description is the star's value, 1 to 5, which accessibility services read out.
            star.setContentDescription(String.valueOf(i + 1));
            star.setOnClickListener(new RatingDialogClickListener(this, i + 1, 1));
            stars[i] = star;
            starRow.addView(star);
        }
        ratingPane.addView(starRow);

        submitButton = new Button(ctx);
        submitButton.setText(SupportLocalizationManager.localizedString("rating_submit"));
        submitButton.setAllCaps(false);
        submitButton.setTextColor(ContextCompat.getColor(ctx, R.color.support_button_text));
        submitButton.setBackgroundResource(R.drawable.support_button_primary);
        final LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        submitParams.topMargin = dp(20);
        submitButton.setLayoutParams(submitParams);
        // Stays disabled until a star is picked; selectStars enables it.
        setEnabledLook(submitButton, false);
        submitButton.setOnClickListener(new RatingGateClickListener(this, 0));
        ratingPane.addView(submitButton);

        return ratingPane;
    }

    private View buildFeedbackPane(final Context ctx) {
        feedbackPane = new LinearLayout(ctx);
        feedbackPane.setOrientation(LinearLayout.VERTICAL);
        feedbackPane.setVisibility(View.GONE);
        feedbackPane.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        feedbackInput = new EditText(ctx);
        feedbackInput.setHint(SupportLocalizationManager.localizedString("rating_feedback_hint"));
        feedbackInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        feedbackInput.setGravity(Gravity.TOP | Gravity.START);
        feedbackInput.setMinLines(3);
        feedbackInput.setMaxLines(6);
        feedbackInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        feedbackInput.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_primary));
        feedbackInput.setHintTextColor(ContextCompat.getColor(ctx, R.color.support_text_hint));
        feedbackInput.setBackgroundResource(R.drawable.support_input_background);
        feedbackInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        final LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = dp(18);
        feedbackInput.setLayoutParams(inputParams);
        feedbackPane.addView(feedbackInput);

        final LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams btnRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnRowParams.topMargin = dp(14);
        buttons.setLayoutParams(btnRowParams);

        final Button skip = new Button(ctx);
        skip.setText(SupportLocalizationManager.localizedString("rating_skip"));
        skip.setAllCaps(false);
        skip.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_secondary));
        skip.setBackgroundResource(R.drawable.support_card_background);
        final LinearLayout.LayoutParams skipParams = new LinearLayout.LayoutParams(
                0, dp(46), 1f);
        skipParams.rightMargin = dp(8);
        skip.setLayoutParams(skipParams);
        // Skip reports the same outcome as back: onClosed with the rating already chosen.
        skip.setOnClickListener(new RatingGateClickListener(this, 1));
        buttons.addView(skip);

        final Button send = new Button(ctx);
        send.setText(SupportLocalizationManager.localizedString("send"));
        send.setAllCaps(false);
        send.setTextColor(ContextCompat.getColor(ctx, R.color.support_button_text));
        send.setBackgroundResource(R.drawable.support_button_primary);
        send.setLayoutParams(new LinearLayout.LayoutParams(0, dp(46), 1f));
        send.setOnClickListener(new RatingGateClickListener(this, 2));
        buttons.addView(send);
        feedbackPane.addView(buttons);

        return feedbackPane;
    }

    private void selectStars(final int value) {
        selectedStars = value;
        for (int i = 0; i < stars.length; i++) {
            // Fills the stars whose index is below the value: 3 fills indexes 0 to 2 and empties 3
            // and 4. Tapping again can raise or lower the choice before submit.
            stars[i].setImageResource(i < value
                    ? R.drawable.support_ic_star_filled
                    : R.drawable.support_ic_star_empty);
        }
        setEnabledLook(submitButton, true);
    }

    private void setEnabledLook(final Button button, final boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    private void submitRating() {
        // The star check stops a submit before any selection; finished stops a submit after the
        // dialog has closed.
        if (selectedStars <= 0 || finished) {
            return;
        }
        if (selectedStars == 5) {
            // finished is set before dismiss so the onStop that dismiss causes stays silent, which
            // leaves onRatingSubmitted as the only callback for a 5-star rating.
            finished = true;
            dismiss();
            callback.onRatingSubmitted(selectedStars);
            return;
        }
        // Below 5 the dialog stays open and unfinished: the rating is reported now, and the
        // closing callback comes later from send, skip, back or dismissal.
        callback.onRatingSubmitted(selectedStars);
        showFeedbackPane();
    }

    private void showFeedbackPane() {
        titleView.setText(SupportLocalizationManager.localizedString("rating_feedback_title"));
        ratingPane.setVisibility(View.GONE);
        feedbackPane.setVisibility(View.VISIBLE);
        feedbackInput.requestFocus();
    }

    private void submitFeedback() {
        if (finished) {
            return;
        }
        // Trimmed before the emptiness test, so text made only of whitespace counts as nothing
        // typed.
        final String text = feedbackInput.getText().toString().trim();
        if (text.isEmpty()) {
            // Nothing typed counts as a skip.
            finishWith(new DialogRunnable(this, 0));
            return;
        }
        // Copied into a final local for the Runnable; the star row is hidden by now, so this
        // matches the rating onRatingSubmitted reported.
        final int rated = selectedStars;
        finishWith(new Runnable() { public void run() { callback.onFeedbackSubmitted(rated, text); } });
    }

    private void finishWith(final Runnable action) {
        if (finished) {
            return;
        }
        // The flag is set before the action and before dismiss, so a repeated click or the onStop
        // that dismiss causes returns early.
        finished = true;
        action.run();
        dismiss();
    }

    /** Star tap, through RatingDialogClickListener. */
    static void onStarClick(final RatingGateDialog dialog, final int value, final View v) {
        dialog.selectStars(value);
    }

    /** Submit of the star pane, through RatingGateClickListener kind 0. */
    static void onSubmitRatingClick(final RatingGateDialog dialog, final View v) {
        dialog.submitRating();
    }

    /** Skip of the feedback pane, through RatingGateClickListener kind 1. */
    static void onSkipFeedbackClick(final RatingGateDialog dialog, final View v) {
        dialog.finishWith(new DialogRunnable(dialog, 1));
    }

    /** Send of the feedback pane, through RatingGateClickListener kind 2. */
    static void onSubmitFeedbackClick(final RatingGateDialog dialog, final View v) {
        dialog.submitFeedback();
    }

    /** Send with nothing typed, through DialogRunnable kind 0. */
    static void notifyClosedAfterFeedback(final RatingGateDialog dialog) {
        dialog.callback.onClosed(dialog.selectedStars);
    }

    /** Skip, through DialogRunnable kind 1. */
    static void notifyClosedFromFeedbackPane(final RatingGateDialog dialog) {
        dialog.callback.onClosed(dialog.selectedStars);
    }

    /** Back press, through DialogRunnable kind 2. */
    static void notifyClosedOnBack(final RatingGateDialog dialog) {
        dialog.callback.onClosed(dialog.selectedStars);
    }

    private int dp(final int value) {
        // Rounds to the nearest pixel: 46 at density 2.75 gives 126.5, plus 0.5 is 127.0, cast to
        // 127.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
