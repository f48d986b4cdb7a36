/*
 * Routes a button click on the rating gate dialog to one of three static handlers, chosen by the
 * kind fixed at construction.
 */
package com.bellaren.sdk.rating;

import android.view.View;

public final class RatingGateClickListener implements View.OnClickListener {

    /** Selects which dialog action this listener runs. */
    public final int kind;

    public final RatingGateDialog dialog;

    public RatingGateClickListener(RatingGateDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 submits the rating, 1 skips feedback, and any other value submits feedback.
        switch (kind) {
            case 0:
                RatingGateDialog.onSubmitRatingClick(dialog, v);
                return;
            case 1:
                RatingGateDialog.onSkipFeedbackClick(dialog, v);
                return;
            default:
                RatingGateDialog.onSubmitFeedbackClick(dialog, v);
                return;
        }
    }
}
