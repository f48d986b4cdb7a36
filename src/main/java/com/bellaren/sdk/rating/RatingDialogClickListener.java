package com.bellaren.sdk.rating;

import android.app.Dialog;
import android.view.View;

public final class RatingDialogClickListener implements View.OnClickListener {

    /** Selects which dialog the star click is forwarded to. */
    public final int kind;

    public final Dialog dialog;

    public final int argument;

    public RatingDialogClickListener(Dialog dialog, int argument, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        // kind must match the dialog's real type: 0 needs a BetaFeedbackDialog and anything else a
        // RatingGateDialog. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                BetaFeedbackDialog.handleStarClick((BetaFeedbackDialog) dialog, argument, v);
                return;
            default:
                RatingGateDialog.onStarClick((RatingGateDialog) dialog, argument, v);
                return;
        }
    }
}
