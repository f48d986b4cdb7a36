/*
 * The periodic "how's the beta" prompt, built in code like RatingGateDialog: optional 1-5 stars,
 * the reason chips of BetaFeedbackWire.TAGS, a comment and the Not now / Send buttons. The finished
 * flag lets exactly one outcome reach the Callback: onSubmitted for a Send with something in it,
 * onDismissed for Not now, back, an outside touch or a Send with nothing chosen or typed.
 */
package com.bellaren.sdk.rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Modal beta feedback dialog. Stars are optional (0 = none); chips toggle; Send with nothing in it
 * counts as Not now.
 */
final class BetaFeedbackDialog extends Dialog {

    /**
     * onSubmitted runs from finishWith before the dialog is dismissed; onDismissed runs either
     * there or from onStop after a dismissal that bypassed the buttons.
     */
    public interface Callback {
        /** The dialog closed without anything sent. */
        void onDismissed();

        /** Send with at least stars, a tag or a comment. */
        void onSubmitted(int stars, List<String> tags, String comment);
    }

    /**
     * Used only as the argument of the localized subtitle.
     */
    private final String appName;
    private final Callback callback;

    /**
     * Index i holds the star worth i + 1.
     */
    private final ImageView[] stars = new ImageView[5];
    /**
     * chips[i] shows BetaFeedbackWire.TAGS[i]; the two arrays share length and order.
     */
    private final Button[] chips = new Button[BetaFeedbackWire.TAGS.length];
    /** Selected tags in tap order. */
    private final List<String> selectedTags = new ArrayList<>();
    /**
     * Created in buildContent during onCreate and null before then; the Send button that reads it
     * exists only after the same build.
     */
    private EditText commentInput;

    /**
     * 0 means no stars. A star tap sets a value from 1 to 5, and no control resets it to 0.
     */
    private int selectedStars = 0;
    /**
     * Set by finishWith or onStop before any callback runs, and never cleared, so only the first
     * outcome is reported.
     */
    private boolean finished = false;

    public BetaFeedbackDialog(final Activity activity, final String appName, final Callback callback) {
        super(activity);
        this.appName = appName;
        this.callback = callback;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which would otherwise
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        if (window != null) {
            // A transparent window lets the root's own background drawable define the visible
            // shape.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(buildContent());
        // An outside touch cancels and dismisses the dialog, which reaches onStop and its
        // onDismissed.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onBackPressed() {
        // Uses the same runnable as Not now; super is not called because finishWith dismisses the
        // dialog itself.
        finishWith(new DialogRunnable(callback, 3));
    }

    /** Covers an outside touch and other dismissals that skip the buttons. */
    @Override
    public void onStop() {
        super.onStop();
        // After a button or back, finishWith has already set the flag before calling dismiss, so
        // this reports nothing more.
        if (!finished) {
            finished = true;
            callback.onDismissed();
        }
    }

    private View buildContent() {
        final Context ctx = getContext();

        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.support_dialog_background);
        // dp converts each value to pixels for the screen density.
        root.setPadding(dp(24), dp(24), dp(24), dp(18));

        final TextView title = new TextView(ctx);
        title.setText(SupportLocalizationManager.localizedString("beta_title"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_primary));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        final TextView subtitle = new TextView(ctx);
        subtitle.setText(SupportLocalizationManager.localizedString("beta_subtitle", appName));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_secondary));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(6), 0, 0);
        root.addView(subtitle);

        final LinearLayout starRow = new LinearLayout(ctx);
        starRow.setOrientation(LinearLayout.HORIZONTAL);
        starRow.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(16);
        starRow.setLayoutParams(rowParams);
        // Each listener carries the star's value i + 1, and the content description reads the same
        // number for accessibility services.
        for (int i = 0; i < stars.length; i++) {
            final ImageView star = new ImageView(ctx);
            star.setImageResource(R.drawable.support_ic_star_empty);
            final LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            starParams.leftMargin = dp(3);
            starParams.rightMargin = dp(3);
            star.setLayoutParams(starParams);
            star.setContentDescription(String.valueOf(i + 1));
            star.setOnClickListener(new RatingDialogClickListener(this, i + 1, 0));
            stars[i] = star;
            starRow.addView(star);
        }
        root.addView(starRow);

        // Chips in rows of three.
        LinearLayout chipRow = null;
        // A new row starts at each index divisible by three, so seven tags give rows of 3, 3 and
        // 1. Each chip has width 0 and weight 1, so a lone chip spans its whole row. Index 0
        // always starts a row, so chipRow is set before its first use.
        for (int i = 0; i < chips.length; i++) {
            if (i % 3 == 0) {
                chipRow = new LinearLayout(ctx);
                chipRow.setOrientation(LinearLayout.HORIZONTAL);
                final LinearLayout.LayoutParams chipRowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                chipRowParams.topMargin = dp(8);
                chipRow.setLayoutParams(chipRowParams);
                root.addView(chipRow);
            }
            final String tag = BetaFeedbackWire.TAGS[i];
            final Button chip = new Button(ctx);
            // The resource key swaps hyphens for underscores, so a tag a-b looks up beta_tag_a_b.
            chip.setText(SupportLocalizationManager.localizedString("beta_tag_" + tag.replace('-', '_')));
            chip.setAllCaps(false);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            final LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(0, dp(40), 1f);
            chipParams.leftMargin = dp(3);
            chipParams.rightMargin = dp(3);
            chip.setLayoutParams(chipParams);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The listener captures this chip's tag and button, so a toggle needs no index
                    // lookup.
                    toggleTag(tag, chip);
                }
            });
            // Every chip starts unselected, matching the empty selectedTags list.
            paintChip(chip, false);
            chips[i] = chip;
            chipRow.addView(chip);
        }

        commentInput = new EditText(ctx);
        commentInput.setHint(SupportLocalizationManager.localizedString("beta_hint"));
        // The multi-line flag lets Enter insert a line break, and sentence caps capitalises the
        // start of each sentence.
        commentInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Caps both typed and pasted text at BetaFeedbackWire.MAX_COMMENT_CHARS characters.
        commentInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(BetaFeedbackWire.MAX_COMMENT_CHARS) });
        commentInput.setGravity(Gravity.TOP | Gravity.START);
        commentInput.setMinLines(3);
        commentInput.setMaxLines(6);
        commentInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        commentInput.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_primary));
        commentInput.setHintTextColor(ContextCompat.getColor(ctx, R.color.support_text_hint));
        commentInput.setBackgroundResource(R.drawable.support_input_background);
        commentInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        final LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = dp(14);
        commentInput.setLayoutParams(inputParams);
        root.addView(commentInput);

        final LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams btnRowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnRowParams.topMargin = dp(14);
        buttons.setLayoutParams(btnRowParams);

        final Button notNow = new Button(ctx);
        notNow.setText(SupportLocalizationManager.localizedString("beta_not_now"));
        notNow.setAllCaps(false);
        notNow.setTextColor(ContextCompat.getColor(ctx, R.color.support_text_secondary));
        notNow.setBackgroundResource(R.drawable.support_card_background);
        // Zero width with weight 1 splits the row equally between the two buttons, and the margin
        // leaves a gap between them.
        final LinearLayout.LayoutParams notNowParams = new LinearLayout.LayoutParams(0, dp(46), 1f);
        notNowParams.rightMargin = dp(8);
        notNow.setLayoutParams(notNowParams);
        notNow.setOnClickListener(new BetaFeedbackClickListener(this, 0));
        buttons.addView(notNow);

        final Button send = new Button(ctx);
        send.setText(SupportLocalizationManager.localizedString("send"));
        send.setAllCaps(false);
        send.setTextColor(ContextCompat.getColor(ctx, R.color.support_button_text));
        send.setBackgroundResource(R.drawable.support_button_primary);
        send.setLayoutParams(new LinearLayout.LayoutParams(0, dp(46), 1f));
        send.setOnClickListener(new BetaFeedbackClickListener(this, 1));
        buttons.addView(send);
        root.addView(buttons);

        return root;
    }

    /** Star tap, through RatingDialogClickListener kind 0. */
    static void handleStarClick(final BetaFeedbackDialog dialog, final int value, final View v) {
        // Fills the first value stars and empties the rest: value 3 fills indices 0 to 2 and
        // empties 3 and 4. Tapping the same star again changes nothing.
        dialog.selectedStars = value;
        for (int i = 0; i < dialog.stars.length; i++) {
            dialog.stars[i].setImageResource(i < value
                    ? R.drawable.support_ic_star_filled
                    : R.drawable.support_ic_star_empty);
        }
    }

    /** Not now, through BetaFeedbackClickListener kind 0. */
    static void handleNotNowClick(final BetaFeedbackDialog dialog, final View v) {
        // finishWith ignores this once the dialog has finished.
        dialog.finishWith(new DialogRunnable(dialog.callback, 3));
    }

    /** Send, through BetaFeedbackClickListener kind 1. */
    static void handleSendClick(final BetaFeedbackDialog dialog, final View v) {
        // A Send after the outcome is decided does nothing.
        if (dialog.finished) {
            return;
        }
        final int rated = dialog.selectedStars;
        // A copy, so the list handed to onSubmitted is separate from the dialog's own list.
        final List<String> tags = new ArrayList<>(dialog.selectedTags);
        final String comment = dialog.commentInput.getText().toString();
        // Only this emptiness test uses the sanitized tags and comment; onSubmitted receives the
        // raw stars, the tag copy and the unsanitized comment text.
        if (BetaFeedbackWire.eventFor(rated, BetaFeedbackWire.sanitizeTags(tags),
                BetaFeedbackWire.sanitizeComment(comment)) == null) {
            // Nothing chosen or typed counts as Not now.
            handleNotNowClick(dialog, v);
            return;
        }
        // The callback runs before dismiss, and because the finished flag is set first, onStop
        // does not add an onDismissed.
        dialog.finishWith(new Runnable() { public void run() { dialog.callback.onSubmitted(rated, tags, comment); } });
    }

    private void toggleTag(final String tag, final Button chip) {
        // remove returns true when the tag was present, so a tap on a selected tag deselects it
        // and otherwise appends it, which keeps tap order with no duplicates.
        final boolean selected = !selectedTags.remove(tag);
        if (selected) {
            selectedTags.add(tag);
        }
        paintChip(chip, selected);
    }

    /** Selected chips take the primary button look, unselected ones the card look. */
    private void paintChip(final Button chip, final boolean selected) {
        final Context ctx = getContext();
        chip.setSelected(selected);
        chip.setBackgroundResource(selected ? R.drawable.support_button_primary : R.drawable.support_card_background);
        chip.setTextColor(ContextCompat.getColor(ctx,
                selected ? R.color.support_button_text : R.color.support_text_primary));
    }

    private void finishWith(final Runnable action) {
        // Repeated calls return here, so at most one action ever runs.
        if (finished) {
            return;
        }
        // Set before the action and dismiss, so the onStop that dismiss triggers sees it and
        // reports nothing.
        finished = true;
        action.run();
        dismiss();
    }

    private int dp(final int value) {
        // Multiplies by the screen density and adds 0.5 before truncating, which rounds: 3 at
        // density 1.5 gives 4.5 + 0.5 = 5 pixels.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
