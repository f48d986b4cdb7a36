/*
 * When run, delivers one close notification, choosing both the target's type and the static method
 * from the kind fixed at construction.
 */
package com.bellaren.sdk.rating;

public final class DialogRunnable implements Runnable {

    public final int kind;

    public final Object target;

    public DialogRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 cast target to RatingGateDialog and any other kind casts it to
        // BetaFeedbackDialog.Callback, so a target of the wrong type throws ClassCastException
        // only when run.
        switch (kind) {
            case 0:
                RatingGateDialog.notifyClosedAfterFeedback((RatingGateDialog) target);
                return;
            case 1:
                RatingGateDialog.notifyClosedFromFeedbackPane((RatingGateDialog) target);
                return;
            case 2:
                RatingGateDialog.notifyClosedOnBack((RatingGateDialog) target);
                return;
            default:
                ((BetaFeedbackDialog.Callback) target).onDismissed();
                return;
        }
    }
}
