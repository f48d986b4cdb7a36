/*
 * Forwards a star tap, with its star count fixed at construction, to either the beta feedback
 * dialog or the rating gate dialog.
 */
package com.bellaren.sdk.rating;

import android.app.Dialog;
import android.view.View;

public final class RatingDialogClickListener implements View.OnClickListener {

    /** Selects which dialog the star click is forwarded to. */
    public final int kind;

    public final Dialog dialog;

    public final int stars;

    public RatingDialogClickListener(Dialog dialog, int stars, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.stars = stars;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 casts dialog to BetaFeedbackDialog and any other kind casts it to
        // RatingGateDialog, so a mismatched dialog throws at click time.
        switch (kind) {
            case 0:
                BetaFeedbackDialog.handleStarClick((BetaFeedbackDialog) dialog, stars, v);
                return;
            default:
                RatingGateDialog.onStarClick((RatingGateDialog) dialog, stars, v);
                return;
        }
    }
}
