/*
 * Routes a click on the beta feedback dialog to one of its static handlers, chosen by the kind
 * fixed at construction.
 */
package com.bellaren.sdk.rating;

import android.view.View;

public final class BetaFeedbackClickListener implements View.OnClickListener {

    /** Selects which dialog action this listener runs. */
    public final int kind;

    public final BetaFeedbackDialog dialog;

    public BetaFeedbackClickListener(BetaFeedbackDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 runs the not-now handler, and every other value, not just 1, runs the send
        // handler.
        switch (kind) {
            case 0:
                BetaFeedbackDialog.handleNotNowClick(dialog, v);
                return;
            default:
                BetaFeedbackDialog.handleSendClick(dialog, v);
                return;
        }
    }
}
